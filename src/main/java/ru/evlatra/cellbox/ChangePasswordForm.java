/*
 * Changes the store password. The form first proves the old password by opening the store with it
 * and checking the header that record 1 decodes to. It then requires a new password of at least
 * six characters that matches its confirmation. Finally it reopens the store with the old password
 * and calls `changePassword`, which re-keys the store and makes a record list its home screen.
 * Wrong old passwords are counted, and the fourth one quits the application. Without a current
 * store pair the form offers only Exit.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.CellBoxStore;
import unnamed.IndexEntry;

public final class ChangePasswordForm extends BaseForm 
implements CommandListener {
    
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmPasswordField;
    /**
     * Counts wrong old passwords over the lifetime of this form; nothing resets it.
     */
    private int nAttempts; 
    
    public ChangePasswordForm() {
        super();
	// Each field holds at most 16 masked characters with predictive input off.
	oldPasswordField = new TextField("", "", 16,
	                       TextField.PASSWORD | TextField.NON_PREDICTIVE);
	newPasswordField = new TextField("", "", 16,
	                       TextField.PASSWORD | TextField.NON_PREDICTIVE);
	confirmPasswordField = new TextField("", "", 16,
	                       TextField.PASSWORD | TextField.NON_PREDICTIVE);
	nAttempts = 0;
	setCommandListener(this);
        addCommand(new Command(Messages.getMessage("EXIT"), Command.EXIT, 1));
        // When this is false, no fields and no Confirm command are added, so only Exit can fire.
        if (CellBoxStore.hasCurrentStorePair()) {
            oldPasswordField.setLabel(
                                Messages.getMessage("ENTER_OLD_PASSWORD"));
            oldPasswordField.setPreferredSize(170, -1);
            append(oldPasswordField);
            newPasswordField.setLabel(
                                Messages.getMessage("SET_NEW_PASSWORD"));
            newPasswordField.setPreferredSize(170, -1);
            append(newPasswordField);
            confirmPasswordField.setLabel(
                                Messages.getMessage("CONFIRM_NEW_PASSWORD"));
            confirmPasswordField.setPreferredSize(170, -1);
            append(confirmPasswordField);
            addCommand(new Command(Messages.getMessage("CONFIRM"),
                                   Command.OK, 1));
            setTitle(Messages.getMessage("CHANGE_PASSWORD"));
        }
    }
    
    public final void commandAction(Command c, Displayable s) {
        final int commandType = c.getCommandType();
        final DisplayManager dispMan = CellBox.getDisplayManager();
        
        switch (commandType) {
            case Command.EXIT: {
                // The quit flag is set, so Yes on this confirmation quits the application and No
                // only closes the alert.
                dispMan.pushScreen(new MessageAlert(
                                        Messages.getMessage("ARE_YOU_SURE"),
                                        true, false, null));
                break;
            }
            case Command.OK: {
                try {
                    // `checkPassword` replaces `CellBox.cs` as a side effect, whether the password
                    // turns out right or wrong.
                    if (!checkPassword(oldPasswordField.getString())) {
                        clearFields();
                        dispMan.pushScreen(
                            new MessageAlert(AlertType.WARNING,
                                            Messages.getMessage("INVALID_PASSWORD")));
                        nAttempts += 1;
                        // Attempts one to three only warn. The fourth wrong password (`nAttempts`
                        // = 4) pushes the limit alert and quits.
                        if (nAttempts > 3) {
                            dispMan.pushScreen(
                                new MessageAlert(AlertType.WARNING,
                                    Messages.getMessage("EXCEEDS_NUMBER_OF_TRIES")));
                            CellBox.quitApp();
                        }
                        clearFields();
                        break;
                    }
                } catch (AppException e) {
                    clearFields();
                    dispMan.pushScreen(new MessageAlert(AlertType.ERROR, e));
                    break;
                }
                // The checks run in order and stop at the first failure, so only one message is
                // shown. For example, a 5-character new password reports TOO_SHORT even if the
                // confirmation differs.
                if (newPasswordField.getString() == null &&
                    confirmPasswordField.getString() == null) {
                    clearFields();
                    dispMan.pushScreen(new MessageAlert(AlertType.WARNING,
                        Messages.getMessage("YOU_HAVE_TO_SET_PASSWORDS")));
                        break;
                }
                if (newPasswordField.getString() == null ||
                    newPasswordField.getString().length() < 6) {
                    clearFields();
                    dispMan.pushScreen(new MessageAlert(AlertType.WARNING,
                        Messages.getMessage("TOO_SHORT_PASSWORD")));
                        break;
                }
                if (confirmPasswordField.getString() == null ||
                    newPasswordField.getString().compareTo(
                        confirmPasswordField.getString()) != 0) {
                    clearFields();
                    dispMan.pushScreen(new MessageAlert(AlertType.WARNING,
                        Messages.getMessage("PASSWORDS_DO_NOT_MATCH")));
                    break;
                }
                try {
                    // Both values are read before `clearFields` empties the fields.
                    final String oldpwd = oldPasswordField.getString();
                    final String newpwd = newPasswordField.getString();
                    
                    clearFields();
                    // The store is opened afresh with the verified old password, so
                    // `changePassword` starts from a store keyed with it.
                    CellBox.cs = new CellBoxStore(oldpwd);

                    final RecordListForm nextList = 
                                        new RecordListForm();

                    
                    // changePassword shows the list form under its progress alert, as the home
                    // screen after re-keying; this method does not switch screens itself.
                    CellBox.cs.changePassword(newpwd, nextList);
                    break;
                } catch (AppException e) {
                    clearFields();
                    dispMan.pushScreen(new MessageAlert(
                                                AlertType.ERROR, e));
                    break;
                }
            }
        }
        // end of switch (comandType) {}
        return;
    }

    /**
     * Opens the store with the candidate password and accepts it only if record 1 decodes to the
     * expected header: a non-negative numeric label, the positive id of the config data record
     * and kind -1. Any exception,
     * including a failed number parse, counts as a wrong password.
     */
    private static boolean checkPassword(final String pwd) {
        boolean result = false;

        // `cs` stays keyed with this candidate even when the check fails, until the next
        // assignment replaces it.
        CellBox.cs = new CellBoxStore(pwd);
        
        try {
            final IndexEntry entry = IndexEntry.loadRecord(1);
            final String valStr = entry.getLabel();
            // A label that is not a number throws `NumberFormatException`, which the catch below
            // turns into false.
            final long value = Long.parseLong(valStr);
            if (value < 0)
                return false;
            if (entry.getNumber() <= 0) {
                return false;
            }
            if (entry.getKind() != -1) {
                return false;
            }
            result = true;
        } catch (Exception e) {
            return false;
            }
        return result;
    }    
}// end of class ChangePasswordForm
