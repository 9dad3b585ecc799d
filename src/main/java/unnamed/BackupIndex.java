/*
 * Reads one encrypted index block, type 1, from a backup stream and turns it into an IndexEntry
 * with a position. Non-matching type or a non-positive size yields null instead of an exception;
 * I/O failures become AppException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import ru.evlatra.cellbox.AppException;

abstract class BackupIndex {
    
    protected IndexEntry item;
    /**
     * Value read from the block; BackupTask writes 1 for every entry.
     */
    protected int position;


    public final IndexEntry getItem() {
        return item;
    }

    /**
     * The decrypted layout is an unchecked int, kind byte, label, number and position; IndexEntry
     * takes kind, number and label in that order.
     */
    public static BackupIndex readFrom(DataInputStream input, KeyedCipher cipher) throws AppException {
        DataInputStream source;
        try {
            int blockType = input.readInt();
            // The type int is already consumed when null is returned, so the stream no longer sits
            // at the block start.
            if (blockType != 1) {
                return null;
            }
            int blockSize = input.readInt();
            if (blockSize <= 0) {
                return null;
            }
            byte[] blockData = readBlock(input, blockSize);
            cipher.decrypt(blockData);
            source = new DataInputStream(new ByteArrayInputStream(blockData));
            // Unlike the file header's check value, this leading int is skipped without a check.
            source.readInt();
            byte kind = source.readByte();
            String label = source.readUTF();
            int number = source.readInt();
            int position = source.readInt();
            IndexEntry item = new IndexEntry(kind, number, label);
            return new IndexBackupEntry(item, position);
        }
        catch (IOException e) {
            throw new AppException(e, "Error reading backup index");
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
