/*
 * Wraps a byte array as a type 2 block of the backup stream. writeTo encrypts the bytes with the
 * shared cipher and writes type, length and ciphertext; readFrom checks type and length, reads
 * exactly that many bytes and decrypts them in place with the given cipher.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

/**
* Бинарный блок резервной копии (данные).
* <pre>
* --------------------------------------------------
* | int blockType                            | 2
* --------------------------------------------------
* | int blockSize                            | размер блока в байтах
* --------------------------------------------------
* | byte[] binaryBlock                       | бинарный блок
* | encrypted(data)                          |
* --------------------------------------------------
* </pre>
*/
final class DataBlock {
    
    /**
     * In a backup made by BackupTask, the record bytes exactly as they sit in the data store.
     */
    private byte[] data;


    public DataBlock(byte[] data) {
        this.data = data;
    }


    public final byte[] getData() {
        return data;
    }


    public final void writeTo(DataOutputStream output) throws AppException {
        KeyedCipher cipher = CellBox.cs.getCipher();
        try {
            byte[] block = cipher.encrypt(data);
            // Type 2 tells data blocks apart from index blocks, which use type 1.
            output.writeInt(2);
            output.writeInt(block.length);
            output.write(block, 0, block.length);
        }
        catch (IOException e) {
            throw new AppException(e, "Error writing backup data");
        }
    }

    /**
     * Returns null for a wrong type or a non-positive size, after the ints read so far have been
     * consumed; I/O errors become AppException.
     */
    public static DataBlock readFrom(DataInputStream input, KeyedCipher cipher) throws AppException {
        try {
            int blockType = input.readInt();
            if (blockType != 2) {
                return null;
            }
            int blockSize = input.readInt();
            if (blockSize <= 0) {
                return null;
            }
            byte[] blockData = readBlock(input, blockSize);
            // Decrypted in place, so the block holds the bytes that were passed to writeTo.
            cipher.decrypt(blockData);
            return new DataBlock(blockData);
        }
        catch (IOException e) {
            throw new AppException(e, "Error reading backup data");
        }
    }

    /**
     * Reads exactly size bytes in chunks of at most 4096, throwing EOFException if the stream ends
     * first.
     */
    private static byte[] readBlock(DataInputStream input, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(size, 4096)];
        int remaining = size;
        while (remaining > 0) {
            int count = input.read(buffer, 0, Math.min(remaining, buffer.length));
            if (count < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }
}
