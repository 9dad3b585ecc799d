/*
 * Restores data from a backup file. The user enters the backup's password; OK opens the file at
 * the given path, checks the password with `BackupFile.isValidBackup`, and then hands the
 * connection and a `KeyedCipher` built from the password to `BackupFile.restore`. Wrong passwords
 * are counted, and once four have failed, any command sends the user home.
 */
package ru.evlatra.cellbox;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.BackupFile;
import unnamed.KeyedCipher;

public final class RestoreForm extends BaseForm 
implements CommandListener {
    
    private TextField passwordField;
    private String filePath;
    /**
     * Counts wrong passwords; nothing resets it while the form lives.
     */
    private int nAttempts; 
    
    public RestoreForm(final String path) {
        super();
	nAttempts = 0;
        passwordField = new TextField("", "", 16,
                            TextField.PASSWORD | TextField.NON_PREDICTIVE);
	setCommandListener(this);
        addCommand(new Command(Messages.getMessage("BACK"), Command.BACK, 1));
        addCommand(new Command(Messages.getMessage("CANCEL"),
                               Command.CANCEL, 2));
        filePath = path;
	passwordField.setLabel(
                                Messages.getMessage("ENTER_PASSWORD"));
	passwordField.setPreferredSize(170, -1);
	append(passwordField);
	addCommand(new Command(Messages.getMessage("CONFIRM"),
	                       Command.OK, 1));
	setTitle(Messages.getMessage("RESTORE"));
    }
    
    public final void commandAction(Command c, Displayable s) {
        final DisplayManager dispMan = CellBox.getDisplayManager();
        final int commandType = c.getCommandType();
        
        // After the fourth wrong password (`nAttempts` = 4), Back, Cancel and OK all go home.
        if (nAttempts > 3) { 
            CellBox.getDisplayManager().goHome();
            return;
        }
        switch (commandType) {
        case Command.BACK: 
            dispMan.popScreen();
            return;

        case Command.CANCEL: 
            dispMan.goHome();
            return;
            
        case Command.OK: 
          FileConnection fCon = null;
	  try {
            fCon = (FileConnection)Connector.open(filePath,
                                                                 Connector.READ_WRITE);
	    // A missing or unreadable file shows a warning, and the `finally` block still closes the
	    // connection.
	    if (!fCon.exists() || !fCon.canRead()) {
		 dispMan.pushScreen(new MessageAlert(AlertType.WARNING,
		         Messages.getMessage("CANT_READ FILE")));
		 return;
	    }
            if (!BackupFile.isValidBackup(fCon, passwordField.getString())) {
		 dispMan.pushScreen(new MessageAlert(AlertType.WARNING,
			Messages.getMessage("INVALID_PASSWORD")));
		 // The field is emptied so the next try starts blank.
		 passwordField.setString("");
		 nAttempts += 1;
		 if (nAttempts > 3) {
		    // On the fourth failure, this limit alert is pushed on top of the invalid-password
		    // alert.
		    dispMan.pushScreen(new MessageAlert(AlertType.WARNING,
		    Messages.getMessage("EXCEEDS_NUMBER_OF_TRIES")));
		 }
		 return;
	    }
	    KeyedCipher kCipher = 
                          new KeyedCipher(passwordField.getString());

            // The form stays under the restore's progress alert; no screen switch follows here.
            BackupFile.restore(fCon, kCipher, this);
            // RestoreTask closes the connection when it is done
            fCon = null;
            return;
	  } catch (AppException e) {
              dispMan.pushScreen(new MessageAlert(AlertType.ERROR, e));
              return;
	  } catch (Exception e) {
              // Any other exception is shown with its message only; the `break` leads to the final
              // `return`.
              dispMan.pushScreen(new MessageAlert(AlertType.ERROR,
                                                  e.getMessage()));
              break;
	  } finally {
              // fCon is null when the open failed or the restore took it over
              try {
                  if (fCon != null) fCon.close();
              } catch (Exception e) {
              }
	  }
        }
        return;
    }
    
}// end of class RestoreForm
