/*
 * Options form that shows credits, lets the user pick a UI language, and offers OK, change
 * password, backup and restore commands. OK applies the chosen language and then continues
 * according to the mode given at construction: mode 0 installs a new PasswordScreen as the main
 * screen, mode 1 opens the record list, and any other mode returns to the previous screen. The
 * ITEM commands are told apart by comparing their labels with the current localized strings, so
 * rebuildCommands recreates them after every language change. All screen changes go through the
 * shared DisplayManager.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;

/**
 * Help screen provides information about CellBox application
 */
public final class HelpScreen extends BaseForm implements CommandListener
{
    /**
     * Chooses where OK leads: 0, 1 or anything else, as handled in commandAction.
     */
    private int mode;
    private Command okCommand, changePasswordCommand, backupCommand, restoreCommand;
    private ChoiceGroup languageChoice;
    /**
     * Because this array is static, the labels are resolved once, in whatever locale is loaded
     * when the class is initialized, and do not change after a language switch. Their order is the
     * index that applyLanguage receives.
     */
    private static final String[] LANGUAGES = 
    {
        Messages.getMessage("DEFAULT"),
        Messages.getMessage("ENGLISH"),
        Messages.getMessage("RUSSIAN"),
        Messages.getMessage("GERMAN"),
        Messages.getMessage("CHINESE")
    };

    public HelpScreen(int displayMode)
    {
        super(Messages.getMessage("HELP_OPTIONS"));
        // Display mode, what WE shall do after confirmation
        mode = displayMode;
        // Any failure while building the form is wrapped in an AppException and pushed as an error
        // alert on top of the current screen.
        try
        {
            // Display instructions
            StringItem about = new StringItem("", 
                    " Email: author@mail.example\n" +
                    " Site: www.getjar.com\n" +
                    " Used Anumbis 320 bit cipher\n" +
                    " designed by Vincent Rijmen and Paulo S. L. M. Barreto");
            about.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            append(about);
            // Display available languages
            languageChoice = new ChoiceGroup(Messages.getMessage("LANGUAGE"), Choice.POPUP);
            for (int i = 0; i < LANGUAGES.length; i++)
            {
                languageChoice.append(LANGUAGES[i], null);
            }
            append(languageChoice);
            // Must run before the first commandAction, because it creates the command fields that
            // the label comparisons rely on.
            rebuildCommands();
            // Commands handlers
            setCommandListener(this);
        }
        catch (Exception e)
        {
            // Display resulting exception
            CellBox.getDisplayManager().pushScreen(new MessageAlert(AlertType.ERROR, new AppException(e, null)));
            return;
        }
    }

    public final void commandAction(Command c, Displayable s)
    {
        DisplayManager dm = CellBox.getDisplayManager();
        FolderList folderList;
        int cmd = c.getCommandType();
        String label = c.getLabel();
        switch (cmd)
        {
            case Command.OK:
                // Apply settings
                applyLanguage(languageChoice.getSelectedIndex());
                rebuildCommands();
                // In mode 0, popAndShow discards the saved entry for the screen below and shows
                // the new login screen in its place.
                if (mode == 0)
                {
                    // Create "Home" screen and hold its reference
                    PasswordScreen loginScreen = new PasswordScreen();
                    CellBox.cellbox.setMainScreen(loginScreen);
                    // Now show it
                    dm.popAndShow(loginScreen);
                    break;
                }
                else if (mode == 1)
                {
                    dm.popAndShow(new RecordListForm());
                    break;
                }
                else
                {
                    // Return to previous screen
                    dm.popScreen();
                    break;
                }
            // All ITEM commands share one type, so the label text decides which action runs; a
            // label matching none of the four falls through to default and returns.
            case Command.ITEM:
                // Create "Home" screen and hold its reference
                PasswordScreen loginScreen = new PasswordScreen();
                // This runs for every ITEM command before the label is examined, so a fresh
                // PasswordScreen becomes the main screen whichever item was chosen.
                CellBox.cellbox.setMainScreen(loginScreen);
                if (label.compareTo(Messages.getMessage("OK")) == 0)
                {
                    break;
                }
                else if (label.compareTo(Messages.getMessage("CHANGE_PASSWORD")) == 0)
                {
                    // Apply settings
                    applyLanguage(languageChoice.getSelectedIndex());
                    rebuildCommands();
                    // Replaces without pushing, so the password form takes this screen's place and
                    // a later pop returns to the screen below.
                    dm.replaceScreen(new ChangePasswordForm());
                    break;
                }
                else if (label.compareTo(Messages.getMessage("BACKUP")) == 0)
                {
                    try
                    {
                        // Display folders list form
                        folderList = new FolderList(0, null, 3);
                    }
                    catch (AppException appEx)
                    {
                        dm.pushScreen(new MessageAlert(AlertType.ERROR, appEx));
                        return;
                    }
                    // Reached only when the folder list was built; if construction fails, the
                    // method returns after pushing the alert and this screen stays up.
                    dm.replaceScreen(folderList);
                    break;
                }
                else if (label.compareTo(Messages.getMessage("RESTORE")) == 0)
                {
                    // Depth before this screen, passed to FolderList as its mode; selectOpenMode
                    // then sets the open mode.
                    int oldLevel = dm.getDepth() - 1;
                    try
                    {
                        // List initial folder
                        folderList = new FolderList(0, null, oldLevel);
                        FolderList.selectOpenMode(4);
                    }
                    catch (AppException appEx)
                    {
                        dm.pushScreen(new MessageAlert(AlertType.ERROR, appEx));
                        return;
                    }
                    // Unlike backup, restore pops the saved entry first, so the stack shrinks by
                    // one before the folder list is shown.
                    dm.popAndShow(folderList);
                    break;
                }
            default:
                return;
        }
    }
    
    /**
     * Set current application language
     */
    private static void applyLanguage(int langId)
    {
        // The index follows LANGUAGES order: 0 is the system locale, 1 English, 2 Russian, 3
        // German. Any other index returns without loading, leaving the current messages in place.
        switch (langId)
        {
            case 0:
                Messages.loadDefaultLocale();
                break;
            case 1:
                Messages.loadLocale("en");
                break;
            case 2:
                Messages.loadLocale("ru_RU");
                break;
            case 3:
                Messages.loadLocale("de_DE");
                break;
            default:
                return;
        }
    }
    
    /**
     * Rebuild commands with new Messages
     */
    private void rebuildCommands()
    {
        // Remove buttons, but do not cause any exceptions: MicroEmulator throws on a null command
        if (okCommand != null)
        {
            // The four commands are always created together, so checking okCommand alone tells
            // whether all of them exist.
            removeCommand(okCommand);
            removeCommand(changePasswordCommand);
            removeCommand(backupCommand);
            removeCommand(restoreCommand);
        }
        // And init them with localized strings
        okCommand = new Command(Messages.getMessage("OK"), Command.OK, 1);
        changePasswordCommand = new Command (Messages.getMessage("CHANGE_PASSWORD"), Command.ITEM, 2);
        backupCommand = new Command (Messages.getMessage("BACKUP"), Command.ITEM, 3);
        restoreCommand = new Command (Messages.getMessage("RESTORE"), Command.ITEM, 4);
        // Add them
        addCommand(okCommand);
        addCommand(changePasswordCommand);
        addCommand(backupCommand);
        addCommand(restoreCommand);
    }
}
