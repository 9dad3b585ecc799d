/*
 * Writes and reads the encrypted header that opens a backup stream, and starts backup and restore
 * work on background threads. writeTo builds a zero check value, format version, variant, store
 * key and entry count in memory, encrypts that buffer with the shared cipher, then emits the "CBK"
 * marker, the ciphertext length and the ciphertext. readFrom reverses those steps with a
 * caller-supplied cipher and rejects any mismatch. startBackup and restore hand the file
 * connection to BackupTask or RestoreTask threads, and isValidBackup tests a candidate key by
 * trying to read the header with it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;
import ru.evlatra.cellbox.ConfirmAlert;
import ru.evlatra.cellbox.Messages;

/**
* Файл с резервной копией данных (заголовок).
* <pre>
* --------------------------------------------------
* | String signature                  | "CBK"
* --------------------------------------------------
* | int headerSize                    | размер заголовка
* --------------------------------------------------
* | byte[] binaryHeader               | бинарный заголовок
* | encrypted(EncryptedHeader)        |
* --------------------------------------------------
* </pre>
*
* <pre>
* --------------------------------------------------
* | int checkDigit                    | всегда 0
* --------------------------------------------------
* | byte formatVersion                | версия формата файла
* --------------------------------------------------
* | byte variant                      | вариант (при записи 7)
* --------------------------------------------------
* | String storeKey                   | метка записи индекса с видом -1
* --------------------------------------------------
* | int entryCount                    | количество записей в индексе
* --------------------------------------------------
* </pre>
*/
public class BackupFile {

    /**
     * readFrom accepts only 1 or 2 here; BackupTask writes 1.
     */
    private byte formatVersion;

    /**
     * Written and read back, but this class applies no check to it.
     */
    private byte variant;

    /**
     * In BackupTask this is the label of the index entry of kind -1; readFrom parses it as a long
     * and yields null when it is negative.
     */
    private String storeKey;

    /**
     * As written by BackupTask, the number of index entries that follow the header, including kind
     * -1 entries.
     */
    private int entryCount;


    /**
     * Note the argument order: entryCount comes before storeKey, unlike the field and stream
     * order.
     */
    public BackupFile(byte formatVersion, byte variant, int entryCount, String storeKey) {
        this.formatVersion = formatVersion;
        this.variant = variant;
        this.storeKey = storeKey;
        this.entryCount = entryCount;
    }


    public final byte getFormatVersion() {
        return formatVersion;
    }

    public final int getEntryCount() {
        return entryCount;
    }


    /**
     * Write order must match readFrom. The plain header is built in memory first so its encrypted
     * length is known before anything reaches the output stream.
     */
    public final void writeTo(DataOutputStream output) throws AppException {
        KeyedCipher cipher = CellBox.cs.getCipher();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Check value: readFrom rejects a header that does not decrypt back to 0 here, so a
            // header decrypted with another key is normally refused.
            dos.writeInt(0);
            dos.writeByte(formatVersion);
            dos.writeByte(variant);
            dos.writeUTF(storeKey);
            dos.writeInt(entryCount);
            // encrypt returns a new array that is used; readFrom instead relies on decrypt
            // changing its array in place.
            byte[] header = cipher.encrypt(baos.toByteArray());
            // The outer framing stays plain: marker, ciphertext length, then exactly that many
            // bytes.
            output.writeUTF("CBK");
            output.writeInt(header.length);
            output.write(header, 0, header.length);
        }
        catch (IOException e) {
            throw new AppException(e, "Error writing backup header");
        }
    }

    /**
     * Throws AppException for a wrong marker, non-positive size, nonzero check value or
     * unsupported version, and wraps any IOException, including an early end of stream from
     * readBlock. Returns null when the store key parses to a negative number.
     */
    public static BackupFile readFrom(DataInputStream input, KeyedCipher cipher) throws AppException {
        DataInputStream source;
        
        try {
            // Any marker string other than exactly "CBK" is rejected.
            if ("CBK".compareTo(input.readUTF()) != 0) {
                throw new AppException("Invalid descriptor!");
            }
            int headerSize = input.readInt();
            if (headerSize <= 0) {
                throw new AppException("Invalid header!");
            }
            byte[] header = readBlock(input, headerSize);
            // Decrypts in place; the return value is not used.
            cipher.decrypt(header);
            source = new DataInputStream(new ByteArrayInputStream(header));
            int checkDigit = source.readInt();
            if (checkDigit != 0) {
                throw new AppException("Invalid header!");
            }
            byte formatVersion = source.readByte();
            byte variant = source.readByte();
            String storeKey = source.readUTF();
            // This runs before the version check, so a key such as "-5" returns null even when the
            // version is unsupported.
            if (Long.parseLong(storeKey) < 0) {
                return null;
            }
            int entryCount = source.readInt();
            // Only versions 1 and 2 are accepted, e.g. version 3 throws after the whole header has
            // been read.
            if (formatVersion != 1 && formatVersion != 2) {
                throw new AppException("Unsupported CellBox backup file format");
            }
            return new BackupFile(formatVersion, variant, entryCount, storeKey);
        }
        catch (IOException e) {
            throw new AppException(e, "Error reading backup header");
        }
    }

    /**
     * Leaves the numeric fields at 0 and storeKey null.
     */
    public BackupFile() {
    }

    /**
     * Reads exactly size bytes and loops because read may return fewer bytes than asked. The
     * buffer holds at most 4096 bytes, so for size 10000 a stream that fills each request is read
     * as 4096, 4096 and 1808. Callers ensure size is positive.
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

    /**
     * When the file already exists, a confirmation alert is shown and run on its own thread;
     * BackupTask then polls it for the answer. The index entries are loaded on the calling thread
     * before the task starts.
     */
    public static void startBackup(FileConnection backupFile, Displayable prevDisplay) {
        ConfirmAlert confirmAlert = null;
        if (backupFile.exists()) {
            confirmAlert = new ConfirmAlert(Messages.getMessage("CONFIRM_DELETION"));
            CellBox.getDisplayManager().pushScreen(confirmAlert);
            new Thread(confirmAlert).start();
        }
        IndexEntry[] items = CellBox.cs.loadAllIndices();
        BackupTask task = new BackupTask(items, backupFile, prevDisplay, confirmAlert);
        new Thread(task).start();
    }


    /**
     * Returns true only when readFrom finishes without AppException and does not return null. An
     * IOException from opening the stream is rethrown as AppException instead of yielding false.
     */
    public static boolean isValidBackup(FileConnection backupFile, String storeKey) {
        KeyedCipher cipher = new KeyedCipher(storeKey);
        BackupFile bf = null;
        DataInputStream dis = null;
        try {
            dis = backupFile.openDataInputStream();
            bf = readFrom(dis, cipher);
        }
        catch (IOException e) {
            throw new AppException(e, "Error reading header");
        }
        catch (AppException e) {
            bf = null;
        }
        finally {
            // Errors from closing are ignored so they cannot replace the result.
            try { dis.close(); } catch (Throwable t) { }
        }
        if (bf == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns at once; the restore itself runs on the new thread.
     */
    public static void restore(FileConnection backupFile, KeyedCipher cipher, Displayable prevDisplay) {
        RestoreTask task = new RestoreTask(backupFile, cipher, prevDisplay);
        new Thread(task).start();
    }
}
