/*
 * Drives the app's first start through the Phone helper: before each test it starts the app and
 * waits for the password prompt, then the tests type the password into both fields and press
 * Confirm, expecting either the empty record list or a warning that leads back to the prompt.
 */
package ru.evlatra.cellbox;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/** First start: the password is set twice, then the record list opens. */
public class StartTest {

    @Before
    public void start() {
        Phone.start();
        Phone.await("Set a password for CellBox");
    }

    @Test
    public void passwordTypedTwiceOpensTheRecordList() {
        Phone.type("secret1", "secret1");
        Phone.press("Confirm");
        Phone.await("0 record(s)");
    }

    @Test
    public void shortOrMismatchedPasswordWarnsAndStays() {
        // Five characters, one below the six the warning asks for.
        Phone.type("short", "short");
        Phone.press("Confirm");
        assertEquals("The password is too short: 6 characters at least",
                ((Alert) Phone.await("Warning")).getString());
        Phone.press("OK");
        Phone.await("Set a password for CellBox");

        Phone.type("secret1", "secret2");
        Phone.press("Confirm");
        assertEquals("Passwords do not match", ((Alert) Phone.await("Warning")).getString());
        Phone.press("OK");
        Phone.await("Set a password for CellBox");
        assertEquals("|", Phone.texts());
    }
}
