/*
 * Drives CellBox through the Phone harness to back up records to files under the emulator's file
 * system and restore them, also reading the files directly. Each test starts from an empty
 * c/backups/ folder, browses there from the About screen and waits for background tasks before
 * checking files or screens.
 */
package ru.evlatra.cellbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Backup to a file and restore from it, through the folder browser. */
public class BackupTest {

    /**
     * Root of MicroEmulator's file system in the user's home; the browser lists it as its only
     * root row, c/.
     */
    private static final File C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    private static final File BACKUPS = new File(C, "backups");

    /**
     * Runs before each test: deletes the whole root with all its files, then recreates backups/,
     * so c/ holds exactly that one folder.
     */
    @Before
    public void emptyFolders() throws IOException {
        delete(C);
        BACKUPS.mkdirs();
    }

    @Test
    public void browserListsRootsAndFoldersAndSortsNames() throws IOException {
        new File(C, "docs").mkdir();
        write(new File(C, "docs/b.txt"), "b");
        write(new File(C, "docs/a.txt"), "a");
        write(new File(C, "docs/c.txt"), "c");
        Phone.register();
        Phone.press("About CellBox");
        Phone.await("About CellBox");
        Phone.press("Backup");
        Phone.await("1 file(s)");
        assertEquals("c/", Phone.rows());
        Phone.open("c/");
        Phone.await("2 file(s)");
        Phone.press("Sort ascending");
        assertEquals("backups/, docs/", Phone.rows());
        Phone.open("docs/");
        Phone.await("3 file(s)");
        assertEquals("a.txt, b.txt, c.txt", Phone.rows());
        Phone.press("Sort descending");
        assertEquals("c.txt, b.txt, a.txt", Phone.rows());
        Phone.press("Unsorted");
        Phone.press("Sort ascending");
        assertEquals("a.txt, b.txt, c.txt", Phone.rows());
        Phone.press("Back");
        // Back returns to c/, where docs/, index 1 in the sorted list, is still the selected row.
        List parent = (List) Phone.await("2 file(s)");
        assertEquals(1, parent.getSelectedIndex());
        Phone.press("Cancel");
        Phone.await("0 record(s)");
    }

    @Test
    public void backupOfTwoKindsRestoresIntoAFreshStore() throws IOException {
        Phone.register();
        Phone.addContact("Ann", "123");
        Phone.add(2);
        Phone.await("Login");
        Phone.type("mail.example", "joe", "pa55", "work");
        Phone.press("Save");
        Phone.press("Back");
        Phone.await("2 record(s)");
        backup("two.cbk");
        Phone.awaitTasks();
        Phone.await("Backup");
        // the signature and header, then an index block for each entry (the config one too) and
        // a data block for each record
        DataInputStream file = new DataInputStream(new FileInputStream(new File(BACKUPS, "two.cbk")));
        assertEquals("CBK", file.readUTF());
        String blocks = "";
        // Each block is an int size and that many bytes, followed by an int that is appended to
        // blocks as text; the int after it, read only while bytes remain, is the next block's
        // size, and the loop ends at end of file.
        for (int size = file.readInt(); size > 0; size = file.available() > 0 ? file.readInt() : 0) {
            file.skipBytes(size);
            blocks += file.available() > 0 ? file.readInt() : "";
        }
        file.close();
        // Two records plus the config entry: the digit 1 must appear three times in the collected
        // ints and the digit 2 twice.
        assertEquals(3, blocks.replaceAll("[^1]", "").length());
        assertEquals(2, blocks.replaceAll("[^2]", "").length());

        // A second start gives empty record stores; an Ann with another number is added first, so
        // the restored Ann is listed as Ann(1) beside her and three records result.
        Phone.register();
        Phone.addContact("Ann", "999");
        restore("two.cbk", Phone.PASSWORD);
        Phone.awaitTasks();
        Phone.await("3 record(s)");
        Phone.open("Ann(1)");
        Phone.await("Contact");
        // Texts are name, number, email, address and comment; the number 123 shows this is the
        // restored record, not the one typed here.
        assertEquals("Ann|123|||", Phone.texts());
        Phone.press("Back");
        Phone.open("joe");
        Phone.await("Login");
        assertEquals("mail.example|joe|pa55|work", Phone.texts());
    }

    @Test
    public void existingFileIsReplacedOnlyAfterYes() throws IOException {
        Phone.register();
        Phone.addContact("Ann", "123");
        backup("same.cbk");
        Phone.awaitTasks();
        byte[] first = Files.readAllBytes(new File(BACKUPS, "same.cbk").toPath());
        Phone.press("Cancel");
        Phone.addContact("Bob", "456");
        backup("same.cbk");
        // The second backup to the same name asks first; No leaves the file byte for byte as it
        // was and returns to the two-record list.
        Phone.alert("Confirm deletion");
        Phone.press("No");
        Phone.awaitTasks();
        Phone.await("2 record(s)");
        assertArrayEquals(first, Files.readAllBytes(new File(BACKUPS, "same.cbk").toPath()));

        backup("same.cbk");
        Phone.alert("Confirm deletion");
        Phone.press("Yes");
        Phone.awaitTasks();
        Phone.await("Backup");
        assertTrue(new File(BACKUPS, "same.cbk").length() > first.length);
    }

    @Test
    public void wrongPasswordOtherFilesAndUnreadableFilesAreRefused() throws IOException {
        Phone.register();
        Phone.addContact("Ann", "123");
        backup("one.cbk");
        Phone.awaitTasks();
        Phone.press("Cancel");
        write(new File(BACKUPS, "junk.cbk"), "not a backup");
        // Neither file is one CellBox wrote; both must be refused with the same warning as a wrong
        // password.
        write(new File(BACKUPS, "short.cbk"), "\0\3CBK\0\0\0\20abc");
        write(new File(BACKUPS, "gone.cbk"), "");

        String[] refused = {"junk.cbk", "short.cbk"};
        for (int i = 0; i < refused.length; i++) {
            restore(refused[i], Phone.PASSWORD);
            assertEquals("Invalid password", Phone.alert("Warning"));
            Phone.press("OK");
            // texts() equals an empty string only if the form has one text field and it is empty,
            // so the typed password was cleared.
            assertEquals("", Phone.texts());
            Phone.press("Cancel");
        }

        browse("Restore");
        // gone.cbk is deleted after the folder was listed but before it is opened, so the read
        // itself fails.
        new File(BACKUPS, "gone.cbk").delete();
        Phone.open("gone.cbk");
        Phone.await("Restore");
        Phone.type(Phone.PASSWORD);
        Phone.press("Confirm");
        assertEquals("Can't read the file", Phone.alert("Warning"));
        Phone.press("OK");
        Phone.press("Cancel");

        restore("one.cbk", "wrong12");
        // The first try above plus three more in the loop: tries one to three each give Invalid
        // password, and the fourth gives Too many tries.
        for (int i = 1; i < 4; i++) {
            assertEquals("Invalid password", Phone.alert("Warning"));
            Phone.press("OK");
            Phone.type("wrong12");
            Phone.press("Confirm");
        }
        assertEquals("Too many tries", Phone.alert("Warning"));
        // the warning before it may be stacked under it, as the screen changes are queued
        while ("Warning".equals(Phone.current().getTitle())) {
            Phone.press("OK");
        }
        Phone.await("Restore");
        Phone.type(Phone.PASSWORD);
        Phone.press("Confirm");
        Phone.await("1 record(s)");
        assertEquals("Ann", Phone.rows());
    }

    /** From the record list: About, then Backup or Restore, c/, backups/. */
    private static void browse(String command) {
        Phone.press("About CellBox");
        Phone.await("About CellBox");
        Phone.press(command);
        Phone.open("c/");
        Phone.open("backups/");
    }

    /** Browses to c/backups/ for a backup: Save, the file name, Confirm. */
    private static void backup(String name) {
        browse("Backup");
        Phone.press("Save");
        Phone.await("Backup");
        Phone.type(name);
        Phone.press("Confirm");
    }

    /** Browses to c/backups/ for a restore: the file, the password, Confirm. */
    private static void restore(String name, String password) {
        browse("Restore");
        Phone.open(name);
        Phone.await("Restore");
        Phone.type(password);
        Phone.press("Confirm");
    }

    /**
     * ISO-8859-1 maps each character below 256 to one byte, so the strings set the exact file
     * bytes.
     */
    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty folder; listFiles gives null
     * for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
