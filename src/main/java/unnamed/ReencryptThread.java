package unnamed;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;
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
		ItemList r = new ItemList();

		for (int i = 0; i < indices.length; i++) {
			try {
				switch (indices[i].getKind()) {
					case -1:
						r.add(new RecordPair(indices[i], new ConfigItem(indices[i])));
						break;

					case 0:
						r.add(new RecordPair(indices[i], new ContactRecord(indices[i])));
						break;

					case 1:
						r.add(new RecordPair(indices[i], new LoginRecord(indices[i])));
						break;

					case 2:
						r.add(new RecordPair(indices[i], new NoteItem(indices[i])));
						break;

					case 3:
						r.add(new RecordPair(indices[i], new CardItem(indices[i])));
						break;

					default:
						throw new AppException("Unsupported storage type");
				}
				sleep(10);
			} catch (Exception e) {
				progressDialog.dismiss();
				return;
			}
		}

		CellBox.cs.replaceCipher(password);

		for (int i = 0; i < r.items.size(); i++) {
			try {
				RecordPair rp = (RecordPair)r.items.elementAt(i);
				IndexEntry e  = rp.entry;
				StorageItem si = rp.item;

				if (si != null) {
					// Save the storage only if it's there
					si.save(e);
				}
				e.saveRecord();
				sleep(10);
			} catch (Exception ex) {
				progressDialog.dismiss();
				return;
			}
		}

		progressDialog.dismiss();
	}
}
