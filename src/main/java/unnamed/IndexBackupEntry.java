/*
 * Writes one index entry into a backup stream as a block. The kind, label, record index and output
 * position are serialized after a leading zero int and encrypted as one buffer, then framed by a
 * type int and a length int.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

final class IndexBackupEntry extends BackupIndex {

	public IndexBackupEntry(IndexEntry inentry, int outindex) {
		this.item = inentry;
		this.position = outindex;
	}

	public void writeTo(DataOutputStream out) throws AppException {
		KeyedCipher codec = CellBox.cs.getCipher();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			dout.writeInt(0);
			dout.writeByte(this.item.getKind());
			dout.writeUTF(this.item.getLabel());
			dout.writeInt(this.item.getRecordIndex());
			dout.writeInt(this.position);
			byte [] buffer = bout.toByteArray();
			buffer = codec.encrypt(buffer);
			// block type 1: encrypted index entry
			out.writeInt(1);
			out.writeInt(buffer.length);
			out.write(buffer, 0, buffer.length);
		} catch (IOException ex) {
			throw new AppException(ex, "Error writing backup index");
		}
	}
}
