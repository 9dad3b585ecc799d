/*
 * Stores one Contact as an encrypted data-store record of five UTF strings in the order name,
 * number, email, address, comment. The IndexEntry constructor fetches, decrypts and parses a
 * record back into a Contact. addRecord appends a new record and then inserts an index entry of
 * kind 0 pointing at it, and save overwrites an existing record and its entry. All three use the
 * shared CellBox.cs cipher and data store, and wrap any failure in an AppException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

public final class ContactRecord extends StorageItem {
	private Contact contact;

	public ContactRecord(Contact incontact) {
		this.contact = incontact;
	}

	public ContactRecord(IndexEntry entry) throws AppException {
		try {
			byte[] rdata = CellBox.cs.getDataStore().getRecord(entry.getNumber());
			// The parse below reads rdata itself, so decryption has to happen in place on that
			// array.
			CellBox.cs.getCipher().decrypt(rdata);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rdata));
			// Fields are read in the same order addRecord and save write them; a truncated or
			// reordered record makes readUTF throw, which surfaces as an AppException.
			String name = in.readUTF();
			String number = in.readUTF();
			String email = in.readUTF();
			String address = in.readUTF();
			String comment = in.readUTF();
			this.contact = new Contact(name, number, email, address, comment);
		} catch (Exception ex) {
			throw new AppException(ex, "Error reading contact");
		}
	}

	public IndexEntry addRecord() throws AppException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			// writeUTF throws on a null field and on a string longer than 65535 encoded bytes;
			// both end in the catch below.
			dout.writeUTF(this.contact.getName());
			dout.writeUTF(this.contact.getNumber());
			dout.writeUTF(this.contact.getEmail());
			dout.writeUTF(this.contact.getAddress());
			dout.writeUTF(this.contact.getComment());
			byte[] payload = bout.toByteArray();
			byte[] encrypted = CellBox.cs.getCipher().encrypt(payload);
			// The record is appended before the index entry is built, because the entry needs the
			// record index the store returns.
			int rindex = CellBox.cs.getDataStore().addRecord(encrypted, 0, encrypted.length);
			// kind 0: contact entry
			IndexEntry entry = new IndexEntry((byte) 0, rindex, this.contact.getName());
			entry.insertRecord();
			return entry;
		} catch (Exception ex) {
			throw new AppException(ex, "Error adding contact");
		}
	}

	public Contact getContact() {
		return this.contact;
	}

	public String save(IndexEntry entry) throws AppException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			// Relabel first so the index entry follows the current name; that label is what gets
			// written as the first field and returned.
			entry.setLabel(this.contact.getName());
			dout.writeUTF(entry.getLabel());
			dout.writeUTF(this.contact.getNumber());
			dout.writeUTF(this.contact.getEmail());
			dout.writeUTF(this.contact.getAddress());
			dout.writeUTF(this.contact.getComment());
			byte[] payload = bout.toByteArray();
			byte[] encrypted = CellBox.cs.getCipher().encrypt(payload);
			CellBox.cs.getDataStore().setRecord(entry.getNumber(), encrypted, 0, encrypted.length);
			entry.saveRecord();
			return entry.getLabel();
		} catch (Exception ex) {
			throw new AppException(ex, "Error saving contact");
		}
	}
}
