/*
 * Implements a 128-bit block cipher that works on four 32-bit words, with a key of 4 to 10 words
 * and lookup tables built once in the static initializer. setKey expands the key into the
 * encryption round keys and derives the decryption keys from them. encrypt and decrypt both call
 * crypt and differ only in which key schedule they pass. The two key schedules are the only
 * per-object state and stay null until setKey runs, so setKey must be called before encrypt or
 * decrypt. The tables are static, filled when the class loads and only read afterwards.
 */
package unnamed;

public final class Anubis {

    /** User's round keys for encryption. */
    private int[][] roundKeysEnc = null;

    /** User's round keys for decryption. */
    private int[][] roundKeysDec = null;

    /**
     * Each entry packs four GF(2^8) multiples of u, the S-box byte of its index. The four tables
     * hold the same bytes (u, 2u, 4u, 6u) in different lane orders, so one lookup per input byte
     * does substitution and column mixing together.
     */
    private static int[]    encTable0 = new int[256];
    private static int[]    encTable1 = new int[256];
    private static int[]    encTable2 = new int[256];
    private static int[]    encTable3 = new int[256];

    /**
     * Repeats the substituted byte in all four lanes, so a mask can pick it in any lane without
     * shifting; sBox[x] & 0xFF is the plain substituted byte.
     */
    private static int[]    sBox = new int[256];
    /**
     * Holds multiples of the index itself, not of its substituted byte: the lanes hold x, 2x, 6x
     * and 8x from high to low, and the key schedule masks one lane per byte.
     */
    private static int[]    mixTable = new int[256];

    static {
        // Holds the 256 S-box bytes two per char, so 128 chars cover every index.
        final String sBoxChars =
            "\uBA54\u2F74\u53D3\uD24D\u50AC\u8DBF\u7052\u9A4C\uEAD5\u97D1\u3351\u5BA6\uDE48\uA899\uDB32\uB7FC" +
            "\uE39E\u919B\uE2BB\u416E\uA5CB\u6B95\uA1F3\uB102\uCCC4\u1D14\uC363\uDA5D\u5FDC\u7DCD\u7F5A\u6C5C" +
            "\uF726\uFFED\uE89D\u6F8E\u19A0\uF089\u0F07\uAFFB\u0815\u0D04\u0164\uDF76\u79DD\u3D16\u3F37\u6D38" +
            "\uB973\uE935\u5571\u7B8C\u7288\uF62A\u3E5E\u2746\u0C65\u6861\u03C1\u57D6\uD958\uD866\uD73A\uC83C" +
            "\uFA96\uA798\uECB8\uC7AE\u694B\uABA9\u670A\u47F2\uB522\uE5EE\uBE2B\u8112\u831B\u0E23\uF545\u21CE" +
            "\u492C\uF9E6\uB628\u1782\u1A8B\uFE8A\u09C9\u874E\uE12E\uE4E0\uEB90\uA41E\u8560\u0025\uF4F1\u940B" +
            "\uE775\uEF34\u31D4\uD086\u7EAD\uFD29\u303B\u9FF8\uC613\u0605\uC511\u777C\u7A78\u361C\u3959\u1856" +
            "\uB3B0\u2420\uB292\uA3C0\u4462\u10B4\u8443\u93C2\u4ABD\u8F2D\uBC9C\u6A40\uCFA2\u804F\u1FCA\uAA42";

        for (int i = 0; i < 256; i++) {
            char c = sBoxChars.charAt(i / 2);
            // An even i takes the char's high byte and an odd i its low byte; for i = 5 the char
            // at position 2 is read and its low byte is used.
            int u = (i & 1) == 0 ? (c >>> 8) : (c & 0xff);
            // Doubling in GF(2^8): shift left and, when the value reaches 256, XOR with 0x11D to
            // bring it back below 256. For u = 0x80 this gives 0x100 ^ 0x11D = 0x1D.
            int u2 = u << 1;
            if (u2 >= 256)
                u2 ^= 0x11D;
            int u4 = u2 << 1;
            if (u4 >= 256)
                u4 ^= 0x11D;
            // XOR is addition in this field, so 4u ^ 2u is 6u.
            int u6 = u4 ^ u2;

            int v2 = i << 1;
            if (v2 >= 256)
                v2 ^= 0x11D;
            int v4 = v2 << 1;
            if (v4 >= 256)
                v4 ^= 0x11D;
            int v6 = v2 ^ v4;
            // 8x comes from one more doubling of 4x.
            int v8 = v4 << 1;
            if (v8 >= 256)
                v8 ^= 0x11D;

            // The lane orders are (u,2u,4u,6u), (2u,u,6u,4u), (4u,6u,u,2u) and (6u,4u,2u,u). u
            // sits on the diagonal, table k in lane k, and the last round of crypt masks out
            // exactly that lane.
            encTable0[i] = (u << 24) | (u2 << 16) | (u4 <<  8) | u6;
            encTable1[i] = (u2 << 24) | (u << 16) | (u6 << 8) | u4;
            encTable2[i] = (u4 << 24) | (u6 << 16) | (u << 8) | u2;
            encTable3[i] = (u6 << 24) | (u4 << 16) | (u2 << 8) | u;
            sBox[i] = (u << 24) | (u << 16) | (u << 8) | u;
            mixTable[i] = (i << 24) | (v2 << 16) | (v6 << 8) | v8;
        }
    }

    /**
     * Initializes the <i>key-dependent</i> round keys of the cipher.
     *
     * @param k the external key.
     * @exception RuntimeException the key size is not supported.
     */
    public final void setKey(byte[] k) {
        // Bytes beyond a multiple of four are not read, so 17 bytes give N = 4. Accepted lengths
        // are 16 to 43 bytes; a 12-byte key is rejected with the message "96 bits".
        int N = k.length / 4;
        if (N < 4 || N > 10)
            throw new RuntimeException("Invalid Anubis key size: " + (N * 32) + " bits.");
        int[] G = new int[N];
        int[] G_ = new int[N];
        // N = 4 gives R = 12 and 13 round keys; N = 10 gives R = 18 and 19 round keys.
        int R = 8 + N;        // rounds
        roundKeysEnc = new int[R+1][4];
        roundKeysDec = new int[R+1][4];

        int kj = 0;
        for (int i = 0; i < N; i++) {
            int t = (k[kj++] & 0xFF);
            t = (t << 8) ^ (k[kj++] & 0xFF);
            t = (t << 8) ^ (k[kj++] & 0xFF);
            t = (t << 8) ^ (k[kj++] & 0xFF);
            G[i] = t;
        }
        int T0, T1, T2, T3;
        // Each pass first extracts round key r from the current state G and then advances G, so
        // round key 0 comes from the raw key words.
        for (int r = 0; r <= R; r++) {
            // This is a Horner-style evaluation across the key words. It starts from the
            // substituted bytes of the last word, then for each earlier word multiplies every lane
            // of T by its lane constant (1, 2, 6, 8 from high to low) and adds that word's
            // substituted byte. With N = 4 the inner loop runs for i = 2, 1 and 0.
            T0 = sBox[G[N-1] >>> 24];
            T1 = sBox[(G[N-1] >>> 16) & 0xFF];
            T2 = sBox[(G[N-1] >>>  8) & 0xFF];
            T3 = sBox[G[N-1] & 0xFF];
            for (int i = N - 2; i >= 0; i--)
            {
                // T0 draws only on the high bytes of the G words, T1 on the second bytes, and so
                // on, so each round-key word combines one byte position across all N words.
                T0 = ((sBox[(G[i] >>> 24)] ^
                        (mixTable[T0 >>> 24] & 0xFF000000) ^
                        (mixTable[(T0 >>> 16) & 0xFF] & 0x00FF0000) ^
                        (mixTable[(T0 >>> 8) & 0xFF] & 0x0000FF00) ^
                        (mixTable[T0 & 0xFF] & 0x000000FF) ));
                T1 = ((sBox[((G[i] >>> 16) & 0xFF)] ^
                        (mixTable[T1 >>> 24] & 0xFF000000) ^
                        (mixTable[(T1 >>> 16) & 0xFF] & 0x00FF0000) ^
                        (mixTable[(T1 >>> 8) & 0xFF] & 0x0000FF00) ^
                        (mixTable[T1 & 0xFF] & 0x000000FF) ));
                T2 = ((sBox[((G[i] >>> 8) & 0xFF)] ^
                        (mixTable[T2 >>> 24] & 0xFF000000) ^
                        (mixTable[(T2 >>> 16) & 0xFF] & 0x00FF0000) ^
                        (mixTable[(T2 >>> 8) & 0xFF] & 0x0000FF00) ^
                        (mixTable[T2 & 0xFF] & 0x000000FF) ));
                T3 = ((sBox[(G[i] & 0xFF)] ^
                        (mixTable[T3 >>> 24] & 0xFF000000) ^
                        (mixTable[(T3 >>> 16) & 0xFF] & 0x00FF0000) ^
                        (mixTable[(T3 >>> 8) & 0xFF] & 0x0000FF00) ^
                        (mixTable[T3 & 0xFF] & 0x000000FF) ));

            }

            roundKeysEnc[r][0] = T0;
            roundKeysEnc[r][1] = T1;
            roundKeysEnc[r][2] = T2;
            roundKeysEnc[r][3] = T3;

            // Each new word takes byte 0 from G[i], byte 1 from the word before, byte 2 from two
            // back and byte 3 from three back, wrapping mod N. Adding N keeps every index
            // non-negative when N >= 4. Results go to G_ because later iterations still read the
            // old G.
            for (int i = 0; i < N; i++) {
                G_[i] = encTable0[G[i] >>> 24] ^
                        encTable1[(G[(N+i-1) % N] >>> 16) & 0xFF] ^
                        encTable2[(G[(N+i-2) % N] >> 8) & 0xFF] ^
                        encTable3[G[(N+i-3) % N] & 0xFF];
            }

            // Each mask picks the u lane of its table, so the round constant is the S-box bytes at
            // indices 4r to 4r+3. With r at most 18 the largest index read is 75. The constant
            // enters G[0] only.
            G[0] = (encTable0[r << 2] & 0xFF000000) ^
                    (encTable1[(r << 2) + 1] & 0xFF0000) ^
                    (encTable2[(r << 2) + 2] & 0xFF00) ^
                    (encTable3[(r << 2) + 3] & 0xFF) ^ G_[0];
            for (int i = 1; i < N; i++) {
                G[i] = G_[i];
            }
        }

        // decryption keys: encryption keys in reverse order, inner ones transformed
        for (int i = 0; i < 4; i++) {
            // The outer keys swap ends: decryption starts with the last encryption key and
            // finishes with the first.
            roundKeysDec[0][i] = roundKeysEnc[R][i];
            roundKeysDec[R][i] = roundKeysEnc[0][i];
        }
        for (int r = 1; r < R; r++) {
            for (int c = 0; c < 4; c++) {
                // Inner keys are read from the opposite end, so r = 1 takes encryption key R-1.
                // Each byte passes through sBox and then indexes the encTables, so the word is the
                // column mix of bytes substituted twice.
                int a2 = roundKeysEnc[R-r][c];
                roundKeysDec[r][c] =
                        encTable0[sBox[(a2 >>> 24)] & 0xFF] ^
                                encTable1[sBox[(a2 >>> 16) & 0xFF] & 0xFF] ^
                                encTable2[sBox[(a2 >>> 8) & 0xFF] & 0xFF] ^
                                encTable3[sBox[a2 & 0xFF] & 0xFF];
            }
        }
    }

    /**
     * Transforms one 16-byte block in place with the given round keys.
     */
    private static void crypt(byte[] b, int[][] roundKeys) {
        int i = 0;

        int a0 = 0, a1 = 0, a2 = 0, a3 = 0;
        int t0 = 0, t1 = 0, t2 = 0, t3 = 0;
        // R comes from the key array, so one routine serves every key size. Row 0 is added first,
        // rows 1 to R-1 feed the full rounds, and row R feeds the last round.
        final int R = roundKeys.length - 1;

        // The first byte needs no mask, because its sign extension is shifted above bit 31 after
        // three 8-bit shifts. The later bytes need the mask, or a negative byte would set ones
        // over the bits already placed.
        t0 = b[i++];
        t0 = (t0 << 8) ^ (b[i++] & 0xFF);
        t0 = (t0 << 8) ^ (b[i++] & 0xFF);
        t0 = (t0 << 8) ^ (b[i++] & 0xFF);
        t0 = t0 ^ roundKeys[0][0];

        t1 = b[i++];
        t1 = (t1 << 8) ^ (b[i++] & 0xFF);
        t1 = (t1 << 8) ^ (b[i++] & 0xFF);
        t1 = (t1 << 8) ^ (b[i++] & 0xFF);
        t1 = t1 ^ roundKeys[0][1];

        t2 = b[i++];
        t2 = (t2 << 8) ^ (b[i++] & 0xFF);
        t2 = (t2 << 8) ^ (b[i++] & 0xFF);
        t2 = (t2 << 8) ^ (b[i++] & 0xFF);
        t2 = t2 ^ roundKeys[0][2];

        t3 = b[i++];
        t3 = (t3 << 8) ^ (b[i++] & 0xFF);
        t3 = (t3 << 8) ^ (b[i++] & 0xFF);
        t3 = (t3 << 8) ^ (b[i] & 0xFF);
        t3 = t3 ^ roundKeys[0][3];

        // apply round transforms
        for (int r = 1; r < R; r++) {
            // Output word j gathers byte j of every input word, so each round transposes the byte
            // state while the lookups substitute and mix; round key r is added last.
            a0 = encTable0[t0 >>> 24] ^ encTable1[t1 >>> 24] ^ encTable2[t2 >>> 24] ^ encTable3[t3 >>> 24] ^ roundKeys[r][0];
            a1 = encTable0[(t0 >>> 16) & 0xFF] ^ encTable1[(t1 >>> 16) & 0xFF] ^ encTable2[(t2 >>> 16) & 0xFF] ^ encTable3[(t3 >>> 16) & 0xFF] ^ roundKeys[r][1];
            a2 = encTable0[(t0 >>>  8) & 0xFF] ^ encTable1[(t1 >>>  8) & 0xFF] ^ encTable2[(t2 >>>  8) & 0xFF] ^ encTable3[(t3 >>>  8) & 0xFF] ^ roundKeys[r][2];
            a3 = encTable0[t0 & 0xFF] ^ encTable1[t1 & 0xFF] ^ encTable2[t2 & 0xFF] ^ encTable3[t3 & 0xFF] ^ roundKeys[r][3];
            t0 = a0;
            t1 = a1;
            t2 = a2;
            t3 = a3;
        }

        // last round
        a0 = (encTable0[t0 >>> 24] & 0xFF000000) ^
                (encTable1[t1 >>> 24] & 0x00FF0000) ^
                (encTable2[t2 >>> 24] & 0x0000FF00) ^
                (encTable3[t3 >>> 24] & 0x000000FF) ^
                roundKeys[R][0];
        // The last round, here and for a0 above, masks each table to its u lane. It therefore only
        // substitutes and transposes bytes, with no mixing, before adding round key R.
        a1 = (encTable0[(t0 >>> 16) & 0xFF] & 0xFF000000) ^
                (encTable1[(t1 >>> 16) & 0xFF] & 0x00FF0000) ^
                (encTable2[(t2 >>> 16) & 0xFF] & 0x0000FF00) ^
                (encTable3[(t3 >>> 16) & 0xFF] & 0x000000FF) ^
                roundKeys[R][1];
        a2 = (encTable0[(t0 >>> 8) & 0xFF] & 0xFF000000) ^
                (encTable1[(t1 >>> 8) & 0xFF] & 0x00FF0000) ^
                (encTable2[(t2 >>> 8) & 0xFF] & 0x0000FF00) ^
                (encTable3[(t3 >>> 8) & 0xFF] & 0x000000FF) ^
                roundKeys[R][2];
        a3 = (encTable0[t0 & 0xFF] & 0xFF000000) ^
                (encTable1[t1 & 0xFF] & 0x00FF0000) ^
                (encTable2[t2 & 0xFF] & 0x0000FF00) ^
                (encTable3[t3 & 0xFF] & 0x000000FF) ^
                roundKeys[R][3];

        // Writes the four words back big-endian into the same 16 bytes; each (byte) cast keeps the
        // low 8 bits of the shifted word.
        i = 0;
        int r = a0;
        b[i++] = (byte) (r >> 24);
        b[i++] = (byte) (r >> 16);
        b[i++] = (byte) (r >> 8);
        b[i++] = (byte) r;
        r = a1;
        b[i++] = (byte) (r >> 24);
        b[i++] = (byte) (r >> 16);
        b[i++] = (byte) (r >> 8);
        b[i++] = (byte) r;
        r = a2;
        b[i++] = (byte) (r >> 24);
        b[i++] = (byte) (r >> 16);
        b[i++] = (byte) (r >> 8);
        b[i++] = (byte) r;
        r = a3;
        b[i++] = (byte) (r >> 24);
        b[i++] = (byte) (r >> 16);
        b[i++] = (byte) (r >> 8);
        b[i] = (byte) r;
    }

    /**
     * Encrypt exactly one block of plaintext in place.
     *
     * @param plainText the plaintext block.
     */
    public final void encrypt(byte[] plainText) {
        // Only the first 16 bytes are read and overwritten, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        crypt(plainText, roundKeysEnc);
    }

    /**
     * Decrypt exactly one block of ciphertext in place.
     *
     * @param cipherText the ciphertext block.
     */
    public final void decrypt(byte[] cipherText) {
        // Runs the same routine as encrypt, only with the reversed key schedule whose inner keys
        // setKey transformed.
        crypt(cipherText, roundKeysDec);
    }
}
