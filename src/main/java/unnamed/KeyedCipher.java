/*
 * Derives a key by hashing a passphrase's Latin-1 bytes and uses it to key an Anubis instance,
 * then encrypts and decrypts byte arrays in 16-byte blocks. encrypt may return a new zero-padded
 * array, while decrypt rewrites its argument in place, so callers must keep what encrypt returns.
 */
package unnamed;

public final class KeyedCipher {
  private Anubis cipher;
  public KeyedCipher(String pass) { 
    final int digestSizeBytes = 40;
    Sha1Digest dig = new Sha1Digest(digestSizeBytes);
    byte[] b = CellBoxStore.toLatin1Bytes(pass);
    dig.update(b, 0, b.length);
    dig.finish();
    byte[] key = dig.getDigest();
    this.cipher = new Anubis();
    this.cipher.setKey(key);
  }

  // src is zero-padded to the cipher's block size if needed
  public final byte[] encrypt(byte[] src) {
    final int blockSizeBytes = 16;
    byte[] buf = new byte[blockSizeBytes];
    if (src.length % blockSizeBytes != 0) {
      // Rounds the length up to the next block, e.g. 20 bytes becomes 16*1+16 = 32; an array
      // already aligned is encrypted in the caller's own array.
      byte[] b = new byte[blockSizeBytes*(src.length/blockSizeBytes)+blockSizeBytes];
      System.arraycopy(src, 0, b, 0, src.length);
      for (int j = src.length; j < b.length; j++) {
        b[j] = 0;
      }
      src = b;
    }
    for (int i = 0; i < src.length; i = i + blockSizeBytes) {
      System.arraycopy(src, i, buf, 0, blockSizeBytes);
      this.cipher.encrypt(buf);
      System.arraycopy(buf, 0, src, i, blockSizeBytes);
    }
    return src;
  }

  // src length should be aligned to cipher's block size
  public final void decrypt(byte[] src) {
    final int blockSizeBytes = 16;
    byte[] buf = new byte[blockSizeBytes];
    for (int i = 0; i < src.length; i = i + blockSizeBytes) {
      System.arraycopy(src, i, buf, 0, blockSizeBytes);
      this.cipher.decrypt(buf);
      System.arraycopy(buf, 0, src, i, blockSizeBytes);
    }
  }

}
