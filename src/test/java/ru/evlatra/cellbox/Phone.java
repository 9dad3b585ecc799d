package ru.evlatra.cellbox;

import java.util.Iterator;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Test harness: runs CellBox in MicroEmulator headless inside the test JVM and works its screens
 * as a user does, through the current displayable and its commands.
 */
final class Phone {

    /**
     * Set by register and used by logIn and restore throughout the tests.
     */
    static final String PASSWORD = "secret1";

    private Phone() {
    }

    /** Starts MicroEmulator with CellBox from target/classes and empty record stores. */
    static void start() {
        // FileSystem gives the emulated c/ root that BackupTest fills; CellBox is loaded from the
        // compiled classes.
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
                "--appclasspath", "target/classes", "ru.evlatra.cellbox.CellBox"});
    }

    /** Starts the emulator and sets the first password; the empty record list is then shown. */
    static void register() {
        start();
        await("Set a password for CellBox");
        type(PASSWORD, PASSWORD);
        press("Confirm");
        await("0 record(s)");
    }

    /** Logs in on the password screen of a started CellBox. */
    static void logIn(String password) {
        await("Log in to CellBox");
        type(password);
        press("Log in");
    }

    /** Quits through the record list's Quit command and waits until CellBox has ended. */
    static void quit() {
        press("Quit");
        await("Please confirm");
        press("Yes");
        awaitEnd();
    }

    /** Waits until CellBox has ended and MicroEmulator shows its launcher instead. */
    static void awaitEnd() {
        long end = System.currentTimeMillis() + 10000;
        // MicroEmulator returns to its Launcher MIDlet once CellBox ends; each wait here gives up
        // after 10 s, polling every 20 ms.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("CellBox still runs, shown: " + describe(current()));
            }
            pause(20);
        }
    }

    /** Opens the editor for a new record: 0 contact, 1 card, 2 login, 3 note. */
    static void add(int type) {
        press("Add");
        ((ChoiceGroup) ((Form) await("New record")).get(0)).setSelectedIndex(type, true);
        press("OK");
    }

    /** Saves a new contact from the record list and returns to the list. */
    static void addContact(String name, String number) {
        add(0);
        await("Contact");
        type(name, number, "", "", "");
        press("Save");
        // Save leaves the editor open in view mode, so Back is needed to reach the list.
        press("Back");
    }

    /** Waits until the threads CellBox started (backup, restore, progress) have ended. */
    static void awaitTasks() {
        long end = System.currentTimeMillis() + 10000;
        while (threadsRun()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("task still runs, shown: " + describe(current()));
            }
            pause(20);
        }
        // The task's last screen change may still be queued after its thread ends.
        settle();
    }

    private static boolean threadsRun() {
        Iterator threads = Thread.getAllStackTraces().keySet().iterator();
        while (threads.hasNext()) {
            // The emulator names MIDlet threads MIDletThread-; any live one counts as a running
            // task.
            if (((Thread) threads.next()).getName().startsWith("MIDletThread-")) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the current list, comma separated. */
    static String rows() {
        List list = (List) current();
        String all = "";
        for (int i = 0; i < list.size(); i++) {
            all += (i == 0 ? "" : ", ") + list.getString(i);
        }
        return all;
    }

    /** Waits for the alert with this title and returns its text. */
    static String alert(String title) {
        return ((Alert) await(title)).getString();
    }

    /** Starts CellBox again in the same emulator, keeping its record stores. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the display has handled the screen changes asked for so far. */
    static void settle() {
        final Object done = new Object();
        // An array lets the runnable set the flag; it is checked under the lock so a run before
        // the wait is not missed.
        final boolean[] ran = new boolean[1];
        // The runnable is queued behind the display's pending events, so its running means earlier
        // screen changes were handled.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            try {
                if (!ran[0]) {
                    // A timeout returns without error; the next await then reports the screen
                    // shown.
                    done.wait(10000);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen with this title is shown, and returns it. */
    static Displayable await(String title) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Displayable screen = current();
            // A null current screen keeps the wait going.
            if (screen != null && title.equals(screen.getTitle())) {
                return screen;
            }
            pause(20);
        }
        throw new AssertionError("expected '" + title + "', shown: " + describe(current()));
    }

    /** The text of every text field on the current form, in order. */
    static String texts() {
        Form form = (Form) current();
        // Returns null when the form has no text field, and "" for a single empty one.
        String all = null;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                String text = ((TextField) form.get(i)).getString();
                all = all == null ? text : all + "|" + text;
            }
        }
        return all;
    }

    /** Fires the current screen's command with this label, as pressing its soft key does. */
    static void press(String label) {
        Displayable screen = current();
        Vector commands = display().getCurrentUI().getCommandsUI();
        // The labels are only for the failure message.
        String labels = "";
        for (int i = 0; i < commands.size(); i++) {
            labels += ((CommandUI) commands.elementAt(i)).getCommand().getLabel() + ";";
        }
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                // Fired through the display as a soft key would be, then settled so the next call
                // sees the new screen.
                display().commandAction(command, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(screen) + " " + labels);
    }

    /** Picks row index of the current list with the select key, as opening an entry does. */
    static void choose(int index) {
        ((List) current()).setSelectedIndex(index, true);
        // FIRE mapped to this device's key code runs the list's select command as the keypad does.
        display().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
        // the key is handled in the event queue, and the screen it shows is queued after it
        settle();
        settle();
    }

    /** Opens the list row with this text. */
    static void open(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + describe(list));
    }

    /** Types into the text fields of the current form, in their order. */
    static void type(String... values) {
        Form form = (Form) current();
        int next = 0;
        // Extra values are dropped, missing ones leave the later fields as they were, and non-text
        // items are skipped.
        for (int i = 0; i < form.size() && next < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[next++]);
            }
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting the wait short.
            throw new AssertionError(e);
        }
    }

    static String describe(Displayable screen) {
        return screen == null ? "null" : screen.getClass().getName() + " '" + screen.getTitle() + "'";
    }
}
