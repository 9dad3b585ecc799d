/*
 * Rewrites every index entry and its item under a new password in two passes. The first pass
 * builds an item for each entry according to its kind; a failure there shows an error and stops
 * before anything is saved. The second pass installs the new cipher on CellBox.cs and saves each
 * item and entry. On failure it puts the old cipher back and saves again what it had processed.
 * The progress dialog is dismissed on every exit.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;
import ru.evlatra.cellbox.MessageAlert;
import ru.evlatra.cellbox.ProgressDialog;

final class ReencryptThread
	extends Thread
{
	private ProgressDialog progressDialog;

	private IndexEntry[] indices;
	private String password;

	public ReencryptThread(IndexEntry[] indices, String password, ProgressDialog progressDialog)
	{
		this.indices        = indices;
		this.password       = password;
		this.progressDialog = progressDialog;
	}
	
	public final void run()
	{
		ItemList pairs = new ItemList();

		for (int i = 0; i < indices.length; i++) {
			try {
				// Kinds -1 to 3 map to ConfigItem, ContactRecord, LoginRecord, NoteItem and
				// CardItem; any other kind aborts the whole change.
				switch (indices[i].getKind()) {
					case -1:
						pairs.add(new RecordPair(indices[i], new ConfigItem(indices[i])));
						break;

					case 0:
						pairs.add(new RecordPair(indices[i], new ContactRecord(indices[i])));
						break;

					case 1:
						pairs.add(new RecordPair(indices[i], new LoginRecord(indices[i])));
						break;

					case 2:
						pairs.add(new RecordPair(indices[i], new NoteItem(indices[i])));
						break;

					case 3:
						pairs.add(new RecordPair(indices[i], new CardItem(indices[i])));
						break;

					default:
						throw new AppException("Unsupported storage type");
				}
				// An InterruptedException from the short pause is handled like any other failure.
				sleep(10);
			} catch (Exception e) {
				progressDialog.dismiss();
				CellBox.getDisplayManager().pushScreen(new MessageAlert(AlertType.ERROR,
						new AppException(e, "Error changing password")));
				return;
			}
		}

		// The cipher is swapped only after every item has been built, so a first-pass failure
		// leaves the old cipher installed.
		KeyedCipher oldCipher = CellBox.cs.replaceCipher(password);

		for (int i = 0; i < pairs.items.size(); i++) {
			try {
				RecordPair rp = (RecordPair)pairs.items.elementAt(i);
				IndexEntry e  = rp.entry;
				StorageItem si = rp.item;

				if (si != null) {
					// Save the storage only if it's there
					si.save(e);
				}
				e.saveRecord();
				sleep(10);
			} catch (Exception ex) {
				// Put the old key back and save again what the new key has saved, so that no record
				// is left unreadable with the old password
				CellBox.cs.restoreCipher(oldCipher);
				// j runs up to and including i, because the failing record may already have been
				// partly saved with the new cipher.
				for (int j = 0; j <= i; j++) {
					try {
						RecordPair rp = (RecordPair)pairs.items.elementAt(j);
						if (rp.item != null) {
							rp.item.save(rp.entry);
						}
						rp.entry.saveRecord();
					} catch (Exception ignored) {
					}
				}
				progressDialog.dismiss();
				CellBox.getDisplayManager().pushScreen(new MessageAlert(AlertType.ERROR,
						new AppException(ex, "Error changing password")));
				return;
			}
		}

		progressDialog.dismiss();
	}
}
