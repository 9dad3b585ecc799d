/*
 * Checks the Anubis block cipher and the SHA-1 digest against fixed known answers: Anubis must
 * encrypt a zero block to the expected hex under a key with only its first bit set and decrypt it
 * back to zeros, and the digest of "abc" must match.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The record cipher: Anubis and the SHA-1 digest that turns the password into its key. */
public class CipherTest {

    @Test
    public void anubisKnownAnswer() {
        byte[] key = new byte[16];
        key[0] = (byte) 0x80;
        Anubis anubis = new Anubis();
        anubis.setKey(key);
        byte[] block = new byte[16];
        anubis.encrypt(block);
        assertEquals("B835BDC334829D8371BFA371E4B3C4FD", hex(block));
        anubis.decrypt(block);
        assertArrayEquals(new byte[16], block);
    }

    @Test
    public void sha1KnownAnswer() {
        Sha1Digest digest = new Sha1Digest(40);
        byte[] message = "abc".getBytes();
        digest.update(message, 0, message.length);
        digest.finish();
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", digest.toString().substring(0, 40));
    }

    private static String hex(byte[] bytes) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // OR-ing in 0x100 keeps a leading zero: byte 0x0a becomes "10a", and substring(1)
            // leaves "0A".
            out.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1).toUpperCase());
        }
        return out.toString();
    }
}
