/*
 * Restores a backup file into the data store on a worker thread while a progress dialog runs on a
 * second thread. After the header is read and its format version checked, each entry is read as an
 * index block. Unless the entry is of kind -1, a data block follows, which is appended to the data
 * store and linked to the entry. Success shows a fresh record list; any exception shows an error
 * alert instead, and the stream and file are closed either way.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;
import ru.evlatra.cellbox.MessageAlert;
import ru.evlatra.cellbox.Messages;
import ru.evlatra.cellbox.ProgressDialog;
import ru.evlatra.cellbox.RecordListForm;

final class RestoreTask implements Runnable {

	RestoreTask(FileConnection infile, KeyedCipher incodec, Displayable inscreen) {
		this.file = infile;
		this.codec = incodec;
		this.screen = inscreen;
	}

	public void run() {
		DataInputStream in = null;
		ProgressDialog progress = new ProgressDialog(Messages.getMessage("RESTORING"));
		Thread th = new Thread(progress);
		th.start();
		CellBox.getDisplayManager().showAlert(progress, this.screen);
		try {
			// Each short sleep gives up the CPU so the progress thread can run.
			Thread.sleep(10);
			in = this.file.openDataInputStream();
			BackupFile bf = BackupFile.readFrom(in, this.codec);
			if (bf.getFormatVersion() != 1) {
				throw new AppException("Incompatible version! Expected 1.x");
			}
			int rcount = bf.getEntryCount();
			for (int i = 0; i < rcount; i++) {
				Thread.sleep(10);
				BackupIndex bi = BackupIndex.readFrom(in, this.codec);
				IndexEntry entry = bi.getItem();
				if (entry.getKind() == -1) {
					// entries of kind -1 have no data block
					continue;
				}
				// Kind 5 entries skip insertRecord but still receive a data block and saveRecord.
				if (entry.getKind() != 5) {
					entry.setLabel(entry.getLabel());
					entry.insertRecord();
				}
				Thread.sleep(10);
				DataBlock block = DataBlock.readFrom(in, this.codec);
				byte[] data = block.getData();
				int rindex = CellBox.cs.getDataStore().addRecord(data, 0, data.length);
				// The entry takes the index the store just assigned before it is saved.
				entry.setNumber(rindex);
				entry.saveRecord();
			}
		} catch (Exception ex) {
			// Records restored before the failure stay in the store; only the dialog is torn down
			// here.
			try {
				progress.stop();
				th.join();
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			AppException ae = new AppException(ex, "Error during restore");
			CellBox.getDisplayManager().goHome();
			CellBox.getDisplayManager().pushScreen(new MessageAlert(AlertType.ERROR, ae));
			return;
		} finally {
			try {
				// in is still null if opening failed; catching Throwable absorbs that
				// NullPointerException.
				in.close();
			} catch (Throwable ignore) {
			}
			try {
				this.file.close();
			} catch (Throwable ignore) {
			}
		}
		progress.stop();
		RecordListForm form = new RecordListForm();
		CellBox.getDisplayManager().replaceScreen(form);
		CellBox.getDisplayManager().goHome();
	}

	private FileConnection file;
	private KeyedCipher codec;
	private Displayable screen;
}
