/*
 * Stores a payment card as one encrypted record of ten fields in fixed order. The constructor
 * taking an IndexEntry loads, decrypts and parses that record; create encrypts a new record, adds
 * it to the data store and inserts an index entry of kind 3; save rewrites an existing record and
 * updates the entry's label. Every failure is wrapped in AppException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

public final class CardItem
extends StorageItem {
    private CardData card;


    public CardItem(CardData card) {
        this.card = card;
    }

    /**
     * A missing record or too few bytes ends in AppException "Error reading card".
     */
    public CardItem(IndexEntry item) {
        try {
            byte[] data = CellBox.cs.getDataStore().getRecord(item.getNumber());
            // Decrypts the record array in place before parsing.
            CellBox.cs.getCipher().decrypt(data);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            String name = dis.readUTF();
            String type = dis.readUTF();
            String holderName = dis.readUTF();
            String number = dis.readUTF();
            String pin = dis.readUTF();
            // Month and year are ints; every other field is a UTF string.
            int month = dis.readInt();
            int year = dis.readInt();
            String cvv = dis.readUTF();
            String address = dis.readUTF();
            String comment = dis.readUTF();
            card = new CardData(name, type, holderName, number, pin, month, year, cvv, address, comment);
        }
        catch (Exception e) {
            throw new AppException(e, "Error reading card");
        }
    }


    /**
     * Field order must match the reading constructor. Strings are written with writeUTF, so each
     * encoded string is limited to 65535 bytes. The new index entry has kind 3 and the name as its
     * label.
     */
    public final IndexEntry create() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(card.getName());
            dos.writeUTF(card.getType());
            dos.writeUTF(card.getHolderName());
            dos.writeUTF(card.getNumber());
            dos.writeUTF(card.getPin());
            dos.writeInt(card.getMonth());
            dos.writeInt(card.getYear());
            dos.writeUTF(card.getCvv());
            dos.writeUTF(card.getAddress());
            dos.writeUTF(card.getComment());
            byte[] data = baos.toByteArray();
            data = CellBox.cs.getCipher().encrypt(data);
            // The returned record number becomes the index entry's number.
            int number = CellBox.cs.getDataStore().addRecord(data, 0, data.length);
            IndexEntry item = new IndexEntry((byte) 3, number, card.getName());
            // The index entry is inserted only after its data record is stored, so a failing
            // addRecord leaves no index entry behind.
            item.insertRecord();
            return item;
        }
        catch (Exception e) {
            throw new AppException(e, "Error adding card");
        }
    }

    public final CardData getCard() {
        return card;
    }


    /**
     * Returns the new label; the entry's number must refer to an existing record, which is
     * overwritten in place.
     */
    public final String save(IndexEntry entry) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The index label is kept equal to the name and is also written as the first field of
            // the record.
            entry.setLabel(card.getName());

            dos.writeUTF(entry.getLabel());
            dos.writeUTF(card.getType());
            dos.writeUTF(card.getHolderName());
            dos.writeUTF(card.getNumber());
            dos.writeUTF(card.getPin());
            dos.writeInt(card.getMonth());
            dos.writeInt(card.getYear());
            dos.writeUTF(card.getCvv());
            dos.writeUTF(card.getAddress());
            dos.writeUTF(card.getComment());
            byte[] data = baos.toByteArray();
            data = CellBox.cs.getCipher().encrypt(data);
            CellBox.cs.getDataStore().setRecord(entry.getNumber(), data, 0, data.length);
            // The index entry is saved after the data record, so its new label is persisted too.
            entry.saveRecord();
            return entry.getLabel();
        }
        catch (Exception e) {
            throw new AppException(e, "Error saving card");
        }
    }
}
