/*
 * Form that asks for a backup file name, joins it to the folder path given at construction, and
 * opens that path through the Generic Connection Framework as a read-write FileConnection. It then
 * hands the connection, together with this screen, to BackupFile.startBackup. Navigation goes
 * through the shared DisplayManager: Back returns to the screen below on its stack, and Cancel
 * returns home. Any failure is shown as an error alert pushed over this form.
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

public final class BackupScreen extends BaseForm implements CommandListener
{
    private TextField fileNameField;
    private String folderPath;

    public BackupScreen(String currentFolder)
    {
        super();
        // Input is capped at 16 characters, and NON_PREDICTIVE keeps predictive text from altering
        // file names.
        fileNameField = new TextField("", "", 16, TextField.NON_PREDICTIVE);
        // Commands handlers
        setCommandListener(this);
        // Return to previous screen or cancel operation
        addCommand(new Command(Messages.getMessage("BACK"), Command.BACK, 1));
        addCommand(new Command(Messages.getMessage("CANCEL"), Command.EXIT, 2));
        // Current folder we navigate now
        folderPath = currentFolder;
        // Create fields
        fileNameField.setLabel(Messages.getMessage("ENTER_FILENAME"));
        fileNameField.setPreferredSize(170, -1);
        append(fileNameField);
        addCommand(new Command(Messages.getMessage("CONFIRM"), Command.OK, 1));
        // Set title
        setTitle(Messages.getMessage("BACKUP"));
    }

    public final void commandAction(Command c, Displayable s)
    {
        // Handle selection
        int cmd = c.getCommandType();
        DisplayManager dm = CellBox.getDisplayManager();
        switch(cmd)
        {
            case Command.BACK:
                // Return to previous screen
                dm.popScreen();
                break;
            case Command.OK:
                try
                {
                    String backupFileName = folderPath + fileNameField.getString();
                    // Open file connection
                    FileConnection fileConn = (FileConnection)Connector.open(backupFileName, Connector.READ_WRITE);
                    // Perform backup
                    BackupFile.startBackup(fileConn, this);
                    return;
                }
                catch (AppException appEx)
                {
                    // AppException is caught before the general Exception so that the alert is
                    // built from the exception object itself rather than only its message text.
                    dm.pushScreen(new MessageAlert(AlertType.ERROR, appEx));
                    return;
                }
                catch (Exception e)
                {
                    dm.pushScreen(new MessageAlert(AlertType.ERROR, e.getMessage()));
                    return;
                }
            case Command.EXIT:
                // Back home
                dm.goHome();
                return;
            default:
                return;
        }
    }
}
