/*
 * Moves Login values between memory and the shared CellBox.cs data store. The IndexEntry
 * constructor fetches, decrypts and parses a stored record. addRecord serializes, encrypts and
 * appends a new record, then inserts an index entry of kind 1 labeled with the user name, and save
 * rewrites the record that an existing entry points to. Any failure reaches callers only as an
 * AppException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

/**
 * Persists one Login as an encrypted record holding four UTF strings in the fixed order user,
 * password, resource, comment.
 */
public final class LoginRecord extends StorageItem {
	private Login login;

	public LoginRecord(Login inlogin) {
		this.login = inlogin;
	}

	public LoginRecord(IndexEntry entry) throws AppException {
		try {
			byte[] rdata = CellBox.cs.getDataStore().getRecord(entry.getNumber());
			// decrypt's return value is ignored, so the parse below depends on rdata being
			// decrypted in place.
			CellBox.cs.getCipher().decrypt(rdata);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rdata));
			String user = in.readUTF();
			String password = in.readUTF();
			String resource = in.readUTF();
			String comment = in.readUTF();
			this.login = new Login(user, password, resource, comment);
		} catch (Exception ex) {
			throw new AppException(ex, "Error reading login");
		}
	}

	public IndexEntry addRecord() throws AppException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			// A null field or a string over 65535 encoded bytes makes writeUTF throw, which the
			// catch turns into an AppException.
			dout.writeUTF(this.login.getUser());
			dout.writeUTF(this.login.getPassword());
			dout.writeUTF(this.login.getResource());
			dout.writeUTF(this.login.getComment());
			byte[] payload = bout.toByteArray();
			byte[] encrypted = CellBox.cs.getCipher().encrypt(payload);
			// Appending first yields the record index that the new entry must point at.
			int rindex = CellBox.cs.getDataStore().addRecord(encrypted, 0, encrypted.length);
			// kind 1: login entry
			IndexEntry entry = new IndexEntry((byte) 1, rindex, this.login.getUser());
			entry.insertRecord();
			return entry;
		} catch (Exception ex) {
			throw new AppException(ex, "Error adding login");
		}
	}

	public Login getLogin() {
		return this.login;
	}

	public String save(IndexEntry entry) throws AppException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			// Relabel first so the index entry tracks the current user name; that label is written
			// as the first field and returned to the caller.
			entry.setLabel(this.login.getUser());
			dout.writeUTF(entry.getLabel());
			dout.writeUTF(this.login.getPassword());
			dout.writeUTF(this.login.getResource());
			dout.writeUTF(this.login.getComment());
			byte[] payload = bout.toByteArray();
			byte[] encrypted = CellBox.cs.getCipher().encrypt(payload);
			CellBox.cs.getDataStore().setRecord(entry.getNumber(),encrypted, 0, encrypted.length);
			entry.saveRecord();
			return entry.getLabel();
		} catch (Exception ex) {
			throw new AppException(ex, "Error saving login");
		}
	}
}
