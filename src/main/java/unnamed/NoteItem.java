/*
 * Stores a note as two UTF strings in one encrypted record. The reading constructor loads and
 * decrypts it; create adds a new record and an index entry of kind 2 labelled with the first
 * string; save rewrites the record and keeps the label equal to the first string. Every failure
 * becomes AppException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

public final class NoteItem
extends StorageItem {
    private StringPair note;

    public NoteItem(StringPair note) {
        this.note = note;
    }

    /**
     * A missing record or too few bytes ends in AppException "Error reading note".
     */
    public NoteItem(IndexEntry item) {
        try {
            byte[] data = CellBox.cs.getDataStore().getRecord(item.getNumber());
            CellBox.cs.getCipher().decrypt(data);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            String label = dis.readUTF();
            String content = dis.readUTF();
            note = new StringPair(label, content);
        }
        catch (Exception e) {
            throw new AppException(e, "Error reading note");
        }
    }


    public final IndexEntry create() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The two strings must be written in the order the reading constructor reads them.
            dos.writeUTF(note.getFirst());
            dos.writeUTF(note.getSecond());
            byte[] data = baos.toByteArray();
            data = CellBox.cs.getCipher().encrypt(data);
            // The record number returned here becomes the index entry's number; the entry is
            // inserted only after the record is stored.
            int number = CellBox.cs.getDataStore().addRecord(data, 0, data.length);
            IndexEntry item = new IndexEntry((byte) 2, number, note.getFirst());
            item.insertRecord();
            return item;
        }
        catch (Exception e) {
            throw new AppException(e, "Error adding note");
        }
    }

    public final StringPair getNote() {
        return note;
    }


    public final String save(IndexEntry entry) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The label is set from the first string before writing, so the index label and the
            // record's first field stay equal.
            entry.setLabel(note.getFirst());
            dos.writeUTF(entry.getLabel());
            dos.writeUTF(note.getSecond());
            byte[] data = baos.toByteArray();
            data = CellBox.cs.getCipher().encrypt(data);
            CellBox.cs.getDataStore().setRecord(entry.getNumber(), data, 0, data.length);
            entry.saveRecord();
            return entry.getLabel();
        }
        catch (Exception e) {
            throw new AppException(e, "Error saving note");
        }
    }
}
