/*
 * Runs a full backup on its own thread. If a confirmation alert was supplied, it waits for the
 * answer, then deletes and reopens the file. It then creates the file, shows a progress dialog and
 * writes a header followed by one index block per entry and, for each entry whose kind is not -1,
 * a data block with its stored record. A failure in either phase closes the connection and shows
 * an error alert.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;
import ru.evlatra.cellbox.ConfirmAlert;
import ru.evlatra.cellbox.Messages;
import ru.evlatra.cellbox.MessageAlert;
import ru.evlatra.cellbox.ProgressDialog;

final class BackupTask implements Runnable {
    /**
     * Replaced by a fresh connection after the existing file is deleted.
     */
    private FileConnection connection;
    private Displayable prevDisplay;
    private IndexEntry[] items;
    /**
     * Null when the file did not exist, so no confirmation is awaited.
     */
    private ConfirmAlert dialog;

    BackupTask(IndexEntry[] items, FileConnection file, Displayable prevDisplay, ConfirmAlert confirmAlert) {
        connection = file;
        this.prevDisplay = prevDisplay;
        this.items = items;
        dialog = confirmAlert;
    }

    public final void run() {
        DataOutputStream dos;
        int index;
        try {
            // Polls every 10 ms until the alert reports a nonzero result.
            if (dialog != null) {
                // ожидание ответа пользователя
                while (dialog.getResult() == 0) {
                    Thread.sleep(10L);
                }
                // Any answer other than Command.OK cancels the backup and returns to the home
                // screen.
                if (dialog.getResult() != Command.OK) {
                    connection.close();
                    CellBox.getDisplayManager().goHome();
                    return;
                }
                dialog.dismiss();
                // The URL is kept before delete and close so a new read-write connection can be
                // opened on the same file.
                String url = connection.getURL();
                connection.delete();
                connection.close();
                connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            }
            // Runs on both paths, after any existing file has been deleted.
            connection.create();
        }
        catch (Exception e) {
            try {
                connection.close();
            } catch (Throwable t) {}
            AppException error = new AppException(e, "Error during backup");
            CellBox.getDisplayManager().pushScreen(new MessageAlert(AlertType.ERROR, error));
            return;
        }
        // The progress dialog runs on its own thread and is shown over prevDisplay.
        ProgressDialog progress = new ProgressDialog(Messages.getMessage("BACKUPING"));
        new Thread(progress).start();
        CellBox.getDisplayManager().showAlert(progress, prevDisplay);
        dos = null;
        String storeKey = null;
        try {
            Thread.sleep(10L);
            // Takes the label of the first kind -1 entry as the store key; it stays null if there
            // is none.
            for (index = 0; index < items.length; ++index) {
                if (items[index].getKind() != -1) continue;
                storeKey = items[index].getLabel();
                break;
            }
            dos = connection.openDataOutputStream();
            // Format version 1, variant 7; the entry count covers all items, kind -1 ones
            // included.
            BackupFile backupFile = new BackupFile((byte)1, (byte)7, items.length, storeKey);
            backupFile.writeTo(dos);
            for (index = 0; index < items.length; ++index) {
                Thread.sleep(10L);
                IndexBackupEntry indexBackupEntry = new IndexBackupEntry(items[index], 1);
                indexBackupEntry.writeTo(dos);
                Thread.sleep(10L);
                // Kind -1 entries get only an index block, so a reader finds a data block only
                // after other index blocks.
                if (items[index].getKind() == -1) continue;
                // Record bytes go out as stored (notes and cards are already encrypted), and
                // DataBlock.writeTo encrypts them again.
                byte[] data = CellBox.cs.getDataStore().getRecord(items[index].getNumber());
                DataBlock dataBlock = new DataBlock(data);
                dataBlock.writeTo(dos);
            }
        }
        catch (Exception e) {
            // On failure the progress is stopped, the previous screen restored and the error alert
            // pushed over it; finally still closes the streams.
            progress.stop();
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException e2) {
            }
            AppException error = new AppException(e, "Error during backup");
            CellBox.getDisplayManager().replaceScreen(prevDisplay);
            CellBox.getDisplayManager().pushScreen(new MessageAlert(AlertType.ERROR, error));
            return;
        }
        finally {
            try {
                dos.close();
            } catch (Throwable t) {}
            try {
                connection.close();
            } catch (Throwable t) {}
        }
        progress.stop();
        CellBox.getDisplayManager().replaceScreen(prevDisplay);
    }
}
