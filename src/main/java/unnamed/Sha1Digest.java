/*
 * Computes a SHA-1 digest incrementally. update feeds bytes one at a time into a 64-byte block
 * held as sixteen ints in schedule. Each full block runs eighty rounds over a copy of the five
 * chaining words in state and adds the result back. finish appends the padding and the message bit
 * length, then writes the chaining words big-endian into digestBytes, which getDigest copies out
 * and toString prints as hex.
 */
package unnamed;

/**
 * Implementation of the SHA-1 algorithm.
 * 
 */
public final class Sha1Digest {

	/**
	 * Sets the five chaining words to their fixed starting values and clears both counters.
	 */
	public Sha1Digest(int b) {
		this.state[0] = 0x67452301;
		this.state[1] = 0xefcdab89;
		this.state[2] = 0x98badcfe;
		this.state[3] = 0x10325476;
		this.state[4] = 0xc3d2e1f0;
		this.byteCount = 0;
		this.bufferOffset = 0;
		this.digestLength = 40;
		this.digestBytes = new byte[this.digestLength];
	}

	/**
	 * The unsigned shift keeps the wrapped bits from sign-filling: rotateLeft(0x80000000, 1) gives
	 * 1.
	 */
	private static int rotateLeft(int value, int bits) {
		return (value << bits) | (value >>> (32 - bits));
	}

	/**
	 * Expands the schedule in a 16-word circular window. Slot r & 15 still holds the word from 16
	 * rounds earlier, and the offsets 13, 8 and 2 reach the words from 3, 8 and 14 rounds back.
	 * For r = 16 it XORs slots 13, 8, 2 and 0, rotates left by one and stores the result in slot
	 * 0.
	 */
	private int expandWord(int r) {
		this.schedule[r & 0xf] = rotateLeft(this.schedule[(r + 13) & 0xf] ^ this.schedule[(r + 8) & 0xf]
				^ this.schedule[(r + 2) & 0xf] ^ this.schedule[r & 0xf], 1);
		return this.schedule[r & 0xf];
	}

	/**
	 * Rounds 0 to 15 use the message words directly, writing the byte-swapped word back so later
	 * expandWord calls see big-endian words. The five indexes name which working slot plays each
	 * role, so callers rotate indexes instead of moving values: slot e receives the sum and
	 * becomes the next round's a, and slot b is rotated by 30. The choose function (b & (c ^ d)) ^
	 * d takes c's bit where b is one and d's bit elsewhere.
	 */
	private void roundChooseInit(int[] w, int a, int b, int c, int d, int e, int r) {
		int k = 1518500249;
		int f = (w[b] & (w[c] ^ w[d])) ^ w[d];
		f += k;
		f += rotateLeft(w[a], 5);
		// byte-swap the buffered little-endian word to big-endian
		f += (this.schedule[r] = (rotateLeft(this.schedule[r], 8) & 0xff00ff) | (rotateLeft(this.schedule[r], 24) & ~0xff00ff));
		w[e] += f;
		w[b] = rotateLeft(w[b], 30);
	}

	/**
	 * Rounds 16 to 19 use the same choose function and constant, but take their word from
	 * expandWord.
	 */
	private void roundChooseExpanded(int[] w, int a, int b, int c, int d, int e, int r) {
		int k = 1518500249;
		int f = (w[b] & (w[c] ^ w[d])) ^ w[d];
		f += k;
		f += rotateLeft(w[a], 5);
		f += expandWord(r);
		w[e] += f;
		w[b] = rotateLeft(w[b], 30);
	}

	/**
	 * Rounds 20 to 39 use the plain XOR parity of b, c and d.
	 */
	private void roundParity(int[] w, int a, int b, int c, int d, int e, int r) {
		int k = 1859775393;
		int f = (w[b] ^ w[c]) ^ w[d];
		f += k;
		f += rotateLeft(w[a], 5);
		f += expandWord(r);
		w[e] += f;
		w[b] = rotateLeft(w[b], 30);
	}

	/**
	 * Rounds 40 to 59 use majority: ((b | c) & d) | (b & c) is one wherever at least two of b, c
	 * and d are one.
	 */
	private void roundMajority(int[] w, int a, int b, int c, int d, int e, int r) {
		int k = -1894007588;
		int f = ((w[b] | w[c]) & w[d]) | (w[b] & w[c]);
		f += k;
		f += rotateLeft(w[a], 5);
		f += expandWord(r);
		w[e] += f;
		w[b] = rotateLeft(w[b], 30);
	}

	/**
	 * Rounds 60 to 79 repeat the parity function with their own constant.
	 */
	private void roundParityLate(int[] w, int a, int b, int c, int d, int e, int r) {
		int k = -899497514;
		int f = (w[b] ^ w[c]) ^ w[d];
		f += k;
		f += rotateLeft(w[a], 5);
		f += expandWord(r);
		w[e] += f;
		w[b] = rotateLeft(w[b], 30);
	}

	/**
	 * Bytes are packed little-endian inside each schedule word (offset 5 goes to bits 8 to 15 of
	 * word 1) and swapped later in roundChooseInit. byteCount grows by eight per byte, so it
	 * counts bits.
	 */
	private void updateByte(byte inb) {
		int shift = (this.bufferOffset & 0x3) << 3;
		this.byteCount += 8;
		// Clear the target byte first, because after a block the schedule still holds expanded
		// words and OR alone would mix their bits into the new block.
		this.schedule[this.bufferOffset >> 2] &= ~(0xff << shift);
		this.schedule[this.bufferOffset >> 2] |= (inb & 0xff) << shift;
		this.bufferOffset++;
		if (this.bufferOffset == 64) {
			// Each call shifts the slot roles by one position, so after five rounds the roles
			// return to 0, 1, 2, 3, 4 without copying any value.
			int[] working = { this.state[0], this.state[1], this.state[2], this.state[3], this.state[4] };
			roundChooseInit(working, 0, 1, 2, 3, 4, 0);
			roundChooseInit(working, 4, 0, 1, 2, 3, 1);
			roundChooseInit(working, 3, 4, 0, 1, 2, 2);
			roundChooseInit(working, 2, 3, 4, 0, 1, 3);
			roundChooseInit(working, 1, 2, 3, 4, 0, 4);
			roundChooseInit(working, 0, 1, 2, 3, 4, 5);
			roundChooseInit(working, 4, 0, 1, 2, 3, 6);
			roundChooseInit(working, 3, 4, 0, 1, 2, 7);
			roundChooseInit(working, 2, 3, 4, 0, 1, 8);
			roundChooseInit(working, 1, 2, 3, 4, 0, 9);
			roundChooseInit(working, 0, 1, 2, 3, 4, 10);
			roundChooseInit(working, 4, 0, 1, 2, 3, 11);
			roundChooseInit(working, 3, 4, 0, 1, 2, 12);
			roundChooseInit(working, 2, 3, 4, 0, 1, 13);
			roundChooseInit(working, 1, 2, 3, 4, 0, 14);
			roundChooseInit(working, 0, 1, 2, 3, 4, 15);
			roundChooseExpanded(working, 4, 0, 1, 2, 3, 16);
			roundChooseExpanded(working, 3, 4, 0, 1, 2, 17);
			roundChooseExpanded(working, 2, 3, 4, 0, 1, 18);
			roundChooseExpanded(working, 1, 2, 3, 4, 0, 19);
			roundParity(working, 0, 1, 2, 3, 4, 20);
			roundParity(working, 4, 0, 1, 2, 3, 21);
			roundParity(working, 3, 4, 0, 1, 2, 22);
			roundParity(working, 2, 3, 4, 0, 1, 23);
			roundParity(working, 1, 2, 3, 4, 0, 24);
			roundParity(working, 0, 1, 2, 3, 4, 25);
			roundParity(working, 4, 0, 1, 2, 3, 26);
			roundParity(working, 3, 4, 0, 1, 2, 27);
			roundParity(working, 2, 3, 4, 0, 1, 28);
			roundParity(working, 1, 2, 3, 4, 0, 29);
			roundParity(working, 0, 1, 2, 3, 4, 30);
			roundParity(working, 4, 0, 1, 2, 3, 31);
			roundParity(working, 3, 4, 0, 1, 2, 32);
			roundParity(working, 2, 3, 4, 0, 1, 33);
			roundParity(working, 1, 2, 3, 4, 0, 34);
			roundParity(working, 0, 1, 2, 3, 4, 35);
			roundParity(working, 4, 0, 1, 2, 3, 36);
			roundParity(working, 3, 4, 0, 1, 2, 37);
			roundParity(working, 2, 3, 4, 0, 1, 38);
			roundParity(working, 1, 2, 3, 4, 0, 39);
			roundMajority(working, 0, 1, 2, 3, 4, 40);
			roundMajority(working, 4, 0, 1, 2, 3, 41);
			roundMajority(working, 3, 4, 0, 1, 2, 42);
			roundMajority(working, 2, 3, 4, 0, 1, 43);
			roundMajority(working, 1, 2, 3, 4, 0, 44);
			roundMajority(working, 0, 1, 2, 3, 4, 45);
			roundMajority(working, 4, 0, 1, 2, 3, 46);
			roundMajority(working, 3, 4, 0, 1, 2, 47);
			roundMajority(working, 2, 3, 4, 0, 1, 48);
			roundMajority(working, 1, 2, 3, 4, 0, 49);
			roundMajority(working, 0, 1, 2, 3, 4, 50);
			roundMajority(working, 4, 0, 1, 2, 3, 51);
			roundMajority(working, 3, 4, 0, 1, 2, 52);
			roundMajority(working, 2, 3, 4, 0, 1, 53);
			roundMajority(working, 1, 2, 3, 4, 0, 54);
			roundMajority(working, 0, 1, 2, 3, 4, 55);
			roundMajority(working, 4, 0, 1, 2, 3, 56);
			roundMajority(working, 3, 4, 0, 1, 2, 57);
			roundMajority(working, 2, 3, 4, 0, 1, 58);
			roundMajority(working, 1, 2, 3, 4, 0, 59);
			roundParityLate(working, 0, 1, 2, 3, 4, 60);
			roundParityLate(working, 4, 0, 1, 2, 3, 61);
			roundParityLate(working, 3, 4, 0, 1, 2, 62);
			roundParityLate(working, 2, 3, 4, 0, 1, 63);
			roundParityLate(working, 1, 2, 3, 4, 0, 64);
			roundParityLate(working, 0, 1, 2, 3, 4, 65);
			roundParityLate(working, 4, 0, 1, 2, 3, 66);
			roundParityLate(working, 3, 4, 0, 1, 2, 67);
			roundParityLate(working, 2, 3, 4, 0, 1, 68);
			roundParityLate(working, 1, 2, 3, 4, 0, 69);
			roundParityLate(working, 0, 1, 2, 3, 4, 70);
			roundParityLate(working, 4, 0, 1, 2, 3, 71);
			roundParityLate(working, 3, 4, 0, 1, 2, 72);
			roundParityLate(working, 2, 3, 4, 0, 1, 73);
			roundParityLate(working, 1, 2, 3, 4, 0, 74);
			roundParityLate(working, 0, 1, 2, 3, 4, 75);
			roundParityLate(working, 4, 0, 1, 2, 3, 76);
			roundParityLate(working, 3, 4, 0, 1, 2, 77);
			roundParityLate(working, 2, 3, 4, 0, 1, 78);
			roundParityLate(working, 1, 2, 3, 4, 0, 79);
			this.state[0] += working[0];
			this.state[1] += working[1];
			this.state[2] += working[2];
			this.state[3] += working[3];
			this.state[4] += working[4];
			this.bufferOffset = 0;
		}
	}

	/**
	 * end is an exclusive index, not a length: update(buf, 2, 5) hashes buf[2], buf[3] and buf[4].
	 */
	public void update(byte[] src, int offset, int end) {
		for (int i = offset; i < end; i++) {
			updateByte(src[i]);
		}
	}

	public void finish() {
		// The bit length is captured before padding, because the padding bytes also pass through
		// updateByte and raise byteCount.
		byte[] bits = new byte[8];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = (byte) ((this.byteCount >>> ((7 - i) * 8)) & 0xffL);
		}
		updateByte((byte) 128);
		// Zero-fill until eight bytes remain in the block. If the 128 byte lands at offset 56 or
		// later, as after a 60-byte message, the fill wraps through one compression and stops at
		// 56 in the next block.
		while (this.bufferOffset != 56) {
			updateByte((byte) 0);
		}
		// The eight length bytes bring the offset to 64, so the last one triggers the final
		// compression.
		for (int i = 0; i < bits.length; i++) {
			updateByte(bits[i]);
		}
		for (int i = 0; i < 20; i++) {
			// i >> 2 picks the state word and the shift takes its bytes from high to low, so i = 5
			// gives bits 16 to 23 of state[1].
			this.digestBytes[i] = (byte) (this.state[i >> 2] >> ((3 - (i & 3)) * 8));
		}
	}

	public byte[] getDigest() {
		byte[] result = new byte[this.digestLength];
		System.arraycopy(this.digestBytes, 0, result, 0, this.digestLength);
		return result;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(this.digestLength << 1);
		final String lookUpTable = "0123456789abcdef";
		for (int i = 0; i < this.digestLength; i++) {
			// The & 0xf drops the sign bits that the byte-to-int promotion brings in, so a byte of
			// -1 still yields f and f.
			int t = (this.digestBytes[i] >>> 4) & 0xf;
			buffer.append(lookUpTable.charAt(t));
			t = this.digestBytes[i] & 0xf;
			buffer.append(lookUpTable.charAt(t));
		}
		return buffer.toString();
	}

	private byte[] digestBytes;
	private int digestLength;
	private int[] state = new int[5];
	private long byteCount;
	private int bufferOffset;
	private int[] schedule = new int[16];
}
