/*
 * Drives CellBox's record screens through the Phone harness and checks the results on screen and,
 * in places, in the record stores cb.index and cb.data directly. Most tests register a fresh
 * password first; quit and restart keep the stores, so a later log in shows what was saved. Some
 * tests change the stores from outside the app, by closing one, deleting a record or copying them
 * under older names, to check how CellBox copes.
 */
package ru.evlatra.cellbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The record screens: log in, add, view, edit, delete, sort, language, password, exit. */
public class RecordsTest {

    /**
     * Quit and restart keep the record stores; one wrong password only warns, and the right one
     * then shows the saved contact.
     */
    @Test
    public void logInShowsTheSavedRecordsAndRefusesAWrongPassword() {
        Phone.register();
        Phone.addContact("Ann", "123");
        Phone.quit();
        Phone.restart();
        Phone.logIn("wrong12");
        assertEquals("Invalid password", Phone.alert("Warning"));
        Phone.press("OK");
        Phone.logIn(Phone.PASSWORD);
        Phone.await("1 record(s)");
        assertEquals("Ann", Phone.rows());
    }

    /**
     * The first three wrong passwords each end in a warning; the fourth closes CellBox with no
     * warning awaited.
     */
    @Test
    public void fourthWrongPasswordQuits() {
        Phone.register();
        Phone.quit();
        Phone.restart();
        for (int i = 0; i < 3; i++) {
            Phone.logIn("wrong12");
            Phone.alert("Warning");
            Phone.press("OK");
        }
        Phone.logIn("wrong12");
        Phone.awaitEnd();
    }

    @Test
    public void listShowsIconsSortsAndKeepsModeAndSelection() {
        Phone.register();
        Phone.addContact("Bob", "1");
        Phone.add(2);
        Phone.await("Login");
        Phone.type("site", "Ann", "pw", "");
        Phone.press("Save");
        Phone.press("Back");
        Phone.add(1);
        Phone.await("Card");
        Phone.type("Cid");
        Phone.press("Save");
        Phone.press("Back");
        List list = (List) Phone.await("3 record(s)");
        // Unsorted, rows run newest first; a login is listed by its user and a card by its name.
        assertEquals("Cid, Ann, Bob", Phone.rows());

        // each row has the icon that the type choice shows for its kind
        Phone.press("Add");
        ChoiceGroup types = (ChoiceGroup) ((Form) Phone.await("New record")).get(0);
        // Type choice rows are 0 contact, 1 card, 2 login; each list row must use the very same
        // Image object as its kind's choice row: Cid card, Ann login, Bob contact.
        assertNotNull(types.getImage(0));
        assertSame(types.getImage(1), list.getImage(0));
        assertSame(types.getImage(2), list.getImage(1));
        assertSame(types.getImage(0), list.getImage(2));
        Phone.press("Back");

        Phone.press("Sort ascending");
        assertEquals("Ann, Bob, Cid", Phone.rows());
        Phone.press("Sort descending");
        assertEquals("Cid, Bob, Ann", Phone.rows());
        Phone.press("Unsorted");
        assertEquals("Cid, Ann, Bob", Phone.rows());
        // Ascending order and the selection at index 1 must both survive quitting, restarting and
        // logging in again.
        Phone.press("Sort ascending");
        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.quit();
        Phone.restart();
        Phone.logIn(Phone.PASSWORD);
        list = (List) Phone.await("3 record(s)");
        assertEquals("Ann, Bob, Cid", Phone.rows());
        assertEquals(1, list.getSelectedIndex());
    }

    @Test
    public void contactIsSavedEncryptedEditedAndRestoredOnCancel() throws Exception {
        Phone.register();
        Phone.add(0);
        Phone.await("Contact");
        Phone.type("Ann", "12345", "ann@mail", "Street 1", "friend");
        Phone.press("Save");
        Phone.press("Back");
        Phone.await("1 record(s)");
        RecordStore data = MIDletBridge.getRecordStoreManager().openRecordStore("cb.data", false);
        // Record 2 of cb.data is read as ISO-8859-1, one character per byte, and must not contain
        // the address in plain text.
        assertFalse(new String(data.getRecord(2), "ISO-8859-1").contains("Street 1"));

        Phone.open("Ann");
        Phone.await("Contact");
        assertEquals("Ann|12345|ann@mail|Street 1|friend", Phone.texts());
        Phone.press("Edit");
        // type fills only the first text field, the name; Cancel later brings back the last saved
        // values, not the ones typed.
        Phone.type("Anna");
        Phone.press("Save");
        Phone.press("Edit");
        Phone.type("Zed");
        Phone.press("Cancel");
        assertEquals("Anna|12345|ann@mail|Street 1|friend", Phone.texts());
        Phone.press("Edit");
        Phone.type("Zed");
        Phone.press("Back");
        // Back during an edit asks first; No keeps the form, Yes leaves without saving Zed.
        assertEquals("Data is not saved. Leave anyway?", Phone.alert("Please confirm"));
        Phone.press("No");
        Phone.await("Contact");
        Phone.press("Back");
        Phone.alert("Please confirm");
        Phone.press("Yes");
        Phone.await("1 record(s)");
        Phone.open("Anna");
        Phone.await("Contact");
        assertEquals("Anna|12345|ann@mail|Street 1|friend", Phone.texts());
    }

    @Test
    public void callHandsTheNumberToThePlatform() {
        final String[] request = new String[1];
        // The listener keeps the text of the emulator's next message and wakes the test thread.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                synchronized (request) {
                    request[0] = text;
                    request.notifyAll();
                }
            }
        });
        Phone.register();
        Phone.addContact("Ann", "+4912345");
        Phone.open("Ann");
        Phone.await("Contact");
        Phone.press("Call");
        synchronized (request) {
            try {
                // If the message came before this wait, the wait simply times out after 5 seconds
                // and the stored text is checked anyway.
                request.wait(5000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The message must end with a tel: URI built from the contact's number as typed, plus sign
        // included.
        assertTrue(request[0], request[0].endsWith(": tel:+4912345"));
    }

    @Test
    public void cardKeepsTypeMonthAndYearIncludingUnknown() {
        Phone.register();
        Phone.add(1);
        Form card = (Form) Phone.await("Card");
        // The seven text fields take these values in form order; the choice groups at items 1, 5
        // and 6 hold the type, month and year, set here to indices 2, 3 and 5.
        Phone.type("Gold", "Bob Doe", "4111", "1234", "321", "Main st", "blue");
        ((ChoiceGroup) card.get(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) card.get(5)).setSelectedIndex(3, true);
        ((ChoiceGroup) card.get(6)).setSelectedIndex(5, true);
        Phone.press("Save");
        Phone.press("Back");
        Phone.open("Gold");
        card = (Form) Phone.await("Card");
        assertEquals("Gold|Bob Doe|4111|1234|321|Main st|blue", Phone.texts());
        assertEquals("MasterCard 3 5", choices(card));

        // Index 0 in month and year, set next, must also come back as 0 after saving and
        // reopening.
        Phone.press("Edit");
        ((ChoiceGroup) card.get(5)).setSelectedIndex(0, true);
        ((ChoiceGroup) card.get(6)).setSelectedIndex(0, true);
        Phone.press("Save");
        Phone.press("Back");
        Phone.open("Gold");
        assertEquals("MasterCard 0 0", choices((Form) Phone.await("Card")));
    }

    /**
     * Gives the selected type's label and the selected indices of items 5 and 6, for example
     * "MasterCard 3 5".
     */
    private static String choices(Form card) {
        ChoiceGroup type = (ChoiceGroup) card.get(1);
        return type.getString(type.getSelectedIndex()) + " "
                + ((ChoiceGroup) card.get(5)).getSelectedIndex() + " "
                + ((ChoiceGroup) card.get(6)).getSelectedIndex();
    }

    @Test
    public void loginIsSavedAndListedByUser() throws Exception {
        Phone.register();
        Phone.add(2);
        Phone.await("Login");
        Phone.type("mail.example", "joe", "pa55", "work");
        Phone.press("Save");
        Phone.press("Back");
        Phone.await("1 record(s)");
        Phone.open("joe");
        Phone.await("Login");
        assertEquals("mail.example|joe|pa55|work", Phone.texts());

        // a save that fails keeps the stored login, and Cancel shows that again
        Phone.press("Edit");
        Phone.type("mail.example", "ann");
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        // Opening and closing cb.data from outside is what makes the next Save end in an Error
        // alert; the store is opened again afterwards so the app can read it.
        stores.openRecordStore("cb.data", false).closeRecordStore();
        Phone.press("Save");
        Phone.alert("Error");
        Phone.press("OK");
        stores.openRecordStore("cb.data", false);
        Phone.press("Edit");
        Phone.press("Cancel");
        // Cancel shows the stored joe, not the ann typed before the failed save.
        assertEquals("mail.example|joe|pa55|work", Phone.texts());
    }

    @Test
    public void noteGetsTimeStampSeparatorAndNewSubject() {
        Phone.register();
        Phone.add(3);
        TextBox note = (TextBox) Phone.current();
        // The new note's title is its creation time, as yyyy-MM-dd HH:mm.
        assertTrue(note.getTitle(), note.getTitle().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        note.setString("top");
        // Separator adds a line of dashes; the text read back later shows each line ending in a
        // carriage return.
        Phone.press("Separator");
        Phone.press("Save");
        Phone.press("Subject");
        // Subject opens a form whose title is empty; the name typed there becomes the note's title
        // and its row in the list.
        Phone.await("");
        Phone.type("Shopping");
        Phone.press("Save");
        Phone.press("Back");
        Phone.await("Shopping");
        Phone.press("Back");
        Phone.await("1 record(s)");
        assertEquals("Shopping", Phone.rows());
        Phone.open("Shopping");
        assertEquals("top\r---------\r", ((TextBox) Phone.await("Shopping")).getString());
    }

    @Test
    public void emptyNoteOpensAgain() {
        Phone.register();
        Phone.add(3);
        String title = Phone.current().getTitle();
        Phone.press("Save");
        Phone.press("Back");
        // An empty note is listed under its time title and opens again with empty text.
        Phone.open(title);
        assertEquals("", ((TextBox) Phone.await(title)).getString());
    }

    @Test
    public void sameLabelsGetSuffixes() {
        Phone.register();
        Phone.addContact("Ann", "1");
        Phone.addContact("Ann", "2");
        Phone.addContact("Ann", "3");
        Phone.await("3 record(s)");
        // Equal labels get (1), (2) in the order added, and the list shows the newest first.
        assertEquals("Ann(2), Ann(1), Ann", Phone.rows());
    }

    @Test
    public void deleteRemovesIndexAndDataRecords() throws Exception {
        Phone.register();
        Phone.addContact("Ann", "1");
        Phone.addContact("Bob", "2");
        Phone.await("2 record(s)");
        ((List) Phone.current()).setSelectedIndex(0, true);
        // Index 0 is Bob, the newest row, as the confirmation text shows.
        Phone.press("Delete");
        assertEquals("Confirm deletion: Bob", Phone.alert("Please confirm"));
        Phone.press("Yes");
        Phone.await("1 record(s)");
        assertEquals("Ann", Phone.rows());
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        // Both stores are down to two records, so deleting Bob removed his record from each.
        assertEquals(2, stores.openRecordStore("cb.index", false).getNumRecords());
        assertEquals(2, stores.openRecordStore("cb.data", false).getNumRecords());
    }

    @Test
    public void chosenLanguageIsUsedByTheScreensThatFollow() {
        Phone.register();
        Phone.press("About CellBox");
        Form about = (Form) Phone.await("About CellBox");
        ((ChoiceGroup) about.get(1)).setSelectedIndex(3, true);
        // Item 1 of the About form chooses the language: index 3 gives the German titles awaited
        // next, index 2 the Russian ones.
        Phone.press("OK");
        Phone.await("0 Eintrag/Eintr\u00e4ge");
        Phone.press("About CellBox");
        about = (Form) Phone.await("\u00dcber CellBox");
        ((ChoiceGroup) about.get(1)).setSelectedIndex(2, true);
        Phone.press("OK");
        Phone.await("0 \u0437\u0430\u043f\u0438\u0441\u044c(\u0435\u0439)");
        Phone.press("About CellBox");
        Phone.await("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435 CellBox");
        // OK on the About screen, with the choice left alone, brings back the English list title.
        Phone.press("OK");
        Phone.await("0 record(s)");
    }

    @Test
    public void changedPasswordKeepsRecordsAndReplacesTheOldOne() throws Exception {
        Phone.register();
        Phone.addContact("Ann", "123");
        Phone.add(2);
        Phone.await("Login");
        Phone.type("mail.example", "joe", "pa55", "work");
        Phone.press("Save");
        Phone.press("Back");
        // A wrong old password gives a warning and keeps the Change password form, where the right
        // one then succeeds.
        changePassword("wrong12", "newpass");
        assertEquals("Invalid password", Phone.alert("Warning"));
        Phone.press("OK");
        Phone.await("Change password");
        Phone.type(Phone.PASSWORD, "newpass", "newpass");
        Phone.press("Confirm");
        Phone.await("2 record(s)");
        Phone.open("Ann");
        Phone.await("Contact");
        assertEquals("Ann|123|||", Phone.texts());
        Phone.press("Back");
        Phone.open("joe");
        Phone.await("Login");
        assertEquals("mail.example|joe|pa55|work", Phone.texts());
        Phone.press("Back");
        Phone.quit();
        Phone.restart();
        Phone.logIn(Phone.PASSWORD);
        // After the restart the old password is refused and the new one opens the two records.
        Phone.alert("Warning");
        Phone.press("OK");
        Phone.logIn("newpass");
        Phone.await("2 record(s)");

        // the config record (MicroEmulator saves it last) is gone: the change fails, every record keeps
        // the old key
        MIDletBridge.getRecordStoreManager().openRecordStore("cb.data", false).deleteRecord(1);
        // The change must fail with Error, and newpass must still open and read Ann after a
        // restart.
        changePassword("newpass", "third12");
        Phone.alert("Error");
        Phone.press("OK");
        Phone.quit();
        Phone.restart();
        Phone.logIn("newpass");
        Phone.await("2 record(s)");
        Phone.open("Ann");
        Phone.await("Contact");
        assertEquals("Ann|123|||", Phone.texts());
    }

    /** From the record list: About, Change password, the old and the new password, Confirm. */
    private static void changePassword(String oldPassword, String newPassword) {
        Phone.press("About CellBox");
        Phone.await("About CellBox");
        Phone.press("Change password");
        Phone.await("Change password");
        Phone.type(oldPassword, newPassword, newPassword);
        Phone.press("Confirm");
    }

    @Test
    public void exitAsksFirst() {
        Phone.register();
        Phone.press("Quit");
        // Quit asks before ending and No returns to the list; Exit on the log-in screen asks the
        // same way.
        assertEquals("Are you sure?", Phone.alert("Please confirm"));
        Phone.press("No");
        Phone.await("0 record(s)");
        Phone.quit();
        Phone.restart();
        Phone.await("Log in to CellBox");
        Phone.press("Exit");
        Phone.alert("Please confirm");
        Phone.press("Yes");
        Phone.awaitEnd();
    }

    @Test
    public void oldStoresAreMovedIntoTheCurrentPair() throws Exception {
        Phone.register();
        Phone.addContact("Ann", "123");
        Phone.addContact("Bob", "456");
        ((List) Phone.current()).setSelectedIndex(0, true);
        // Deleting Bob, the newest row, leaves a gap in the record ids, which move keeps.
        Phone.press("Delete");
        Phone.press("Yes");
        Phone.addContact("Cid", "789");
        Phone.quit();
        // Each older pair of store names, the data store first, is filled from the current pair;
        // after a restart CellBox must show the same records and leave only cb.data and cb.index.
        String[][] oldPairs = {{"cellbox.db", "cellbox.index"}, {"cellboxdata", "cellboxindex"}};
        for (int i = 0; i < oldPairs.length; i++) {
            move("cb.data", oldPairs[i][0]);
            move("cb.index", oldPairs[i][1]);
            // The second pass moves the pair that the first pass's restart recreated.
            Phone.restart();
            Phone.logIn(Phone.PASSWORD);
            Phone.await("2 record(s)");
            assertEquals("Cid, Ann", Phone.rows());
            Phone.open("Cid");
            Phone.await("Contact");
            assertEquals("Cid|789|||", Phone.texts());
            Phone.press("Back");
            String[] stores = MIDletBridge.getRecordStoreManager().listRecordStores();
            Arrays.sort(stores);
            assertEquals("[cb.data, cb.index]", Arrays.asList(stores).toString());
            Phone.quit();
        }
    }

    /**
     * Copies every record of from into a new store named to, then deletes from.
     */
    private static void move(String from, String to) throws Exception {
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        RecordStore source = stores.openRecordStore(from, false);
        RecordStore target = stores.openRecordStore(to, true);
        // ids are kept, a deleted one included, as in a store an older version left
        for (int id = 1; id < source.getNextRecordID(); id++) {
            try {
                byte[] record = source.getRecord(id);
                target.addRecord(record, 0, record.length);
            } catch (InvalidRecordIDException deleted) {
                target.deleteRecord(target.addRecord(null, 0, 0));
            }
        }
        source.closeRecordStore();
        target.closeRecordStore();
        stores.deleteRecordStore(from);
    }
}
