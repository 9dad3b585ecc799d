/*
 * Keeps the application's data in a pair of MIDP record stores, data and index, and holds the
 * cipher used with them. On construction it checks two alternative store pairs. If one of them was
 * modified later than the current pair and than the other alternative, its records are copied into
 * the current pair and the alternative is deleted; then the current stores are opened. Callers
 * read index entries through loadIndices or loadAllIndices and reach the stores and cipher through
 * getters. A password change swaps the cipher with replaceCipher, can undo the swap with
 * restoreCipher, and hands the rewriting to a background thread.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;
import ru.evlatra.cellbox.Messages;
import ru.evlatra.cellbox.ProgressDialog;

public class CellBoxStore
{
    private RecordStore dataStore;
    private RecordStore indexStore;
    /**
     * Holds whichever cipher is installed at the moment, since replaceCipher and restoreCipher
     * swap it while a password change runs.
     */
    private KeyedCipher cipher;

    /**
     * Returns true as soon as any one of the three pairs is complete; a pair with only one of its
     * two stores does not count.
     */
    public static boolean storesExist()
    {
        boolean result = hasCurrentStorePair();
        if (result)
            return true;

        result = hasCellboxStorePair();
        if (result)
            return true;

        result = hasCellboxIndexPair();
        if (result)
            return true;

        return false;
    }

    public static boolean hasCurrentStorePair()
    {
        // MIDP returns null rather than an empty array when the suite owns no stores.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return false;

        int count = 0;

        for (int i = 0; i < stores.length; i++) {
            if (stores[i].compareTo("cb.data") == 0)
                count++;
            if (stores[i].compareTo("cb.index") == 0)
                count++;
        }

        // Record store names are unique within a suite, so count reaches 2 only when both stores
        // of the pair exist.
        if (count != 2)
            return false;

        return true;
    }

    private static boolean hasCellboxStorePair() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return false;

        int count = 0;

        for (int i = 0; i < stores.length; i++) {
            if (stores[i].compareTo("cellbox.db") == 0)
                count++;
            if (stores[i].compareTo("cellbox.index") == 0)
                count++;
        }

        if (count != 2)
            return false;

        return true;
    }

    private static boolean hasCellboxIndexPair() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return false;

        int count = 0;

        for (int i = 0; i < stores.length; i++) {
            if (stores[i].compareTo("cellboxdata") == 0)
                count++;
            if (stores[i].compareTo("cellboxindex") == 0)
                count++;
        }

        if (count != 2)
            return false;

        return true;
    }

    /**
     * Returns the later of the two timestamps, or 0 when either store cannot be opened, so an
     * absent pair never looks newer than an existing one.
     */
    private static long lastModifiedCellbox()
    {
        RecordStore store1 = null;
        try {
            store1 = RecordStore.openRecordStore("cellbox.db", false);
            RecordStore store2 = RecordStore.openRecordStore("cellbox.index", false);
            long t1 = store1.getLastModified();
            long t2 = store2.getLastModified();
            store1.closeRecordStore();
            store2.closeRecordStore();

            if (t2 > t1)
                return t2;
            else
                return t1;
        } catch (RecordStoreException ignored) {
            // close the first store, left open when the second one is missing
            try {
                // If the first open failed, store1 is still null and this call throws, which the
                // inner catch absorbs.
                store1.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }

        return 0;
    }

    private static long lastModifiedCellboxIndex()
    {
        RecordStore store1 = null;
        try {
            // The same scheme as lastModifiedCellbox, for the cellboxdata and cellboxindex pair.
            store1 = RecordStore.openRecordStore("cellboxdata", false);
            RecordStore store2 = RecordStore.openRecordStore("cellboxindex", false);
            long t1 = store1.getLastModified();
            long t2 = store2.getLastModified();

            store1.closeRecordStore();
            store2.closeRecordStore();

            if (t2 > t1)
                return t2;
            else
                return t1;
        } catch (RecordStoreException ignored) {
            // close the first store, left open when the second one is missing
            try {
                store1.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }

        return 0;
    }

    private static long lastModifiedCurrent()
    {
        RecordStore store1 = null;
        try {
            store1 = RecordStore.openRecordStore("cb.data", false);
            RecordStore store2 = RecordStore.openRecordStore("cb.index", false);
            long t1 = store1.getLastModified();
            long t2 = store2.getLastModified();

            store1.closeRecordStore();
            store2.closeRecordStore();

            if (t2 > t1)
                return t2;
            else
                return t1;
        } catch (RecordStoreException ignored) {
            // close the first store, left open when the second one is missing
            try {
                store1.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }

        return 0;
    }

    public CellBoxStore(String password)
    {
        try {
            cipher  = new KeyedCipher(password);

            // The migration is considered only when an alternative pair is complete. Any
            // RecordStoreException from here on is rethrown as AppException.
            if (hasCellboxIndexPair() || hasCellboxStorePair()) {
                long cellbox = lastModifiedCellbox();
                long cellboxIndex = lastModifiedCellboxIndex();
                long current = lastModifiedCurrent();

                // The comparisons are strict, so with equal timestamps neither branch runs. An
                // absent current pair reads as 0. Example: cellbox 500, cellboxIndex 0 and current
                // 300 move the cellbox.db pair.
                if (cellbox > current && cellbox > cellboxIndex) {
                    // the cellbox.db pair is the newest: move it into the current stores
                    try {
                        // An exception from a delete is swallowed, so that a current store that
                        // does not exist yet does not stop the move.
                        RecordStore.deleteRecordStore("cb.data");
                        RecordStore.deleteRecordStore("cb.index");
                    } catch (Exception ignored) {
                    }
                    // The destination is created here, and copyRecords relies on it starting empty
                    // to reproduce record ids one for one.
                    RecordStore store1 = RecordStore.openRecordStore("cb.data", true);
                    RecordStore store2 = RecordStore.openRecordStore("cellbox.db", false);

                    copyRecords(store2, store1);
                    store1.closeRecordStore();
                    store2.closeRecordStore();
                    // The source is deleted only after it is closed, because MIDP refuses to
                    // delete an open record store.
                    RecordStore.deleteRecordStore("cellbox.db");

                    store1 = RecordStore.openRecordStore("cb.index", true);
                    store2 = RecordStore.openRecordStore("cellbox.index", false);

                    copyRecords(store2, store1);
                    store1.closeRecordStore();
                    store2.closeRecordStore();
                    RecordStore.deleteRecordStore("cellbox.index");
                }

                // Both branches cannot run, since each needs its timestamp strictly greater than
                // the other's.
                if (cellboxIndex > current && cellboxIndex > cellbox) {
                    // the cellboxindex pair is the newest: move it into the current stores
                    try {
                        RecordStore.deleteRecordStore("cb.data");
                        RecordStore.deleteRecordStore("cb.index");
                    } catch (Exception ignored) {
                    }
                    RecordStore store1 = RecordStore.openRecordStore("cb.data", true);
                    RecordStore store2 = RecordStore.openRecordStore("cellboxdata", false);

                    copyRecords(store2, store1);
                    store1.closeRecordStore();
                    store2.closeRecordStore();
                    RecordStore.deleteRecordStore("cellboxdata");

                    store1 = RecordStore.openRecordStore("cb.index", true);
                    store2 = RecordStore.openRecordStore("cellboxindex", false);

                    copyRecords(store2, store1);
                    store1.closeRecordStore();
                    store2.closeRecordStore();
                    RecordStore.deleteRecordStore("cellboxindex");
                }
            }

            // Open the current storage
            dataStore  = RecordStore.openRecordStore("cb.data", true);
            // Both stores are created if absent, so after construction the object holds an open
            // pair.
            indexStore = RecordStore.openRecordStore("cb.index", true);
        } catch (RecordStoreException ex) {
            throw new AppException(ex, "Error creating record store");
        }
    }

    /**
     * Walks every id from 1 below the source's next id and copies the live records. For a deleted
     * id it adds an empty record and deletes it at once, so the destination skips the same id.
     * Example: source ids 1 and 3 live, 2 deleted, next id 4: the destination gets 1, a deleted 2,
     * and 3, and the method returns 2, the live count.
     */
    private static int copyRecords(RecordStore source, RecordStore destination)
        throws RecordStoreException
    {
        int n = source.getNumRecords();
        for (int i = 1; i < source.getNextRecordID(); i++) {
            try {
                byte[] buf = source.getRecord(i);

                destination.addRecord(buf, 0, buf.length);
            } catch (InvalidRecordIDException deleted) {
                // keep the gap, so that every id after it stays the same
                destination.deleteRecord(destination.addRecord(null, 0, 0));
            }
        }

        return n;
    }

    /**
     * No comparator is given, so MIDP does not fix the order. Entries failing isValid are dropped,
     * and the array sized for every record is trimmed to the idx kept; 5 records with 2 invalid
     * give length 3.
     */
    public final IndexEntry[] loadIndices()
    {
        try {
            RecordEnumeration en     = indexStore.enumerateRecords(null, null, false);
            IndexEntry[]      result = new IndexEntry[en.numRecords()];
            int               idx    = 0;

            while (en.hasNextElement()) {
                int nextRecord = en.nextRecordId();
                IndexEntry e = IndexEntry.loadRecord(nextRecord);
                if (e.isValid())
                    result[idx++] = e;
            }

            IndexEntry[] result2 = new IndexEntry[idx];
            int           k       = 0;

            for (int j = 0; j < idx; j++)
                if (result[j] != null)
                    result2[k++] = result[j];

            return result2;
        } catch (Exception ex) {
            // Any failure, including one from IndexEntry.loadRecord, is rethrown as AppException.
            throw new AppException(ex, "Error enumerating indices");
        }
    }

    /**
     * Keeps invalid entries too, in enumeration order, so changePassword rewrites every record.
     */
    public final IndexEntry[] loadAllIndices()
    {
        try {
            RecordEnumeration en      = indexStore.enumerateRecords(null, null, false);
            IndexEntry[]      result  = new IndexEntry[en.numRecords()];
            int               idx     = 0;

            while (en.hasNextElement()) {
                int nextRecord = en.nextRecordId();
                IndexEntry e   = IndexEntry.loadRecord(nextRecord);
                result[idx++] = e;
            }

            return result;
        } catch (Exception ex) {
            throw new AppException(ex, "Error enumerating indices");
        }
    }

    public final RecordStore getDataStore()
    {
        return dataStore;
    }

    public final RecordStore getIndexStore()
    {
        return indexStore;
    }

    public final KeyedCipher getCipher()
    {
        return cipher;
    }

    /**
     * Installs a cipher for the new password and returns the old one, which the caller keeps so
     * restoreCipher can undo the switch.
     */
    protected final KeyedCipher replaceCipher(String password)
    {
        KeyedCipher newCipher = new KeyedCipher(password);
        KeyedCipher oldCipher = cipher;
        cipher = newCipher;
        return oldCipher;
    }

    // puts back the cipher that replaceCipher returned
    final void restoreCipher(KeyedCipher oldCipher)
    {
        cipher = oldCipher;
    }

    /**
     * Returns right away. The dialog runs on its own thread, the indices load on the caller's
     * thread, and ReencryptThread does the rewriting and dismisses the dialog. An AppException
     * from loadAllIndices reaches the caller after the dialog is already shown.
     */
    public final void changePassword(String newPassword, Displayable nextScreen)
    {
        // create a progress box
        ProgressDialog p = new ProgressDialog(Messages.getMessage("CHANGING_PASSWORD"));

        (new Thread(p)).start();
        CellBox.getDisplay().setCurrent(p, nextScreen);

        IndexEntry[] indices = loadAllIndices();

        ReencryptThread reencrypt = new ReencryptThread(indices, newPassword, p);
        reencrypt.start();
    }

    /**
     * Leaves the stores and cipher null; only the password constructor opens them.
     */
    public CellBoxStore()
    {
    }

    /**
     * Returns null when the platform does not support ISO-8859-1.
     */
    public static byte[] toLatin1Bytes(String str)
    {
        try {
            return str.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
