package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.CellBoxStore;
import unnamed.ConfigItem;
import unnamed.IndexEntry;
import unnamed.IntTriple;

/**
 * Log in screen, allowing to login to CellBox
 */
public final class PasswordScreen extends BaseForm implements CommandListener
{
    /** True if we're in log in mode, false if in registration */
    private boolean loginMode;
    /** Enter password to log in */
    private TextField passwordField;
    /** Confirm password during first run */
    private TextField confirmField;
    /** How many failed attemps did we encounter */
    private int failedAttempts;
    
    public PasswordScreen()
    {
        // Call super
        super(Messages.getMessage("PERSONAL_AREA"));
        // Commands handlers
        setCommandListener(this);
        // Create fields
        passwordField = new TextField("", "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
        confirmField = new TextField("", "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
        // Counter used to check if user is allowed to enter a password
        failedAttempts = 0;
        // Show version and app credits
        StringItem versionInfo = new StringItem("", 
                "CellBox 1.7.2\n" +
                "Encrypted storage for mobiles\n" +
                " Copyright © Sam Example 2008-2010");
        versionInfo.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        append(versionInfo);        
        // Exit command
        addCommand(new Command(Messages.getMessage("EXIT"), Command.EXIT, 1));
        // About CellBox
        addCommand(new Command("About CellBox", Command.ITEM, 1));
        // Login mode when stores already exist; otherwise the screen registers a new password.
        if ((loginMode = CellBoxStore.storesExist()) == true)
        {
            // Display password field alone
            passwordField.setLabel(Messages.getMessage("ENTER_PASSWORD"));
            passwordField.setPreferredSize(170, -1);
            append(passwordField);
            // Log in command
            addCommand(new Command(Messages.getMessage("MAIN_LOGIN"), Command.OK, 1));
            // Set title
            setTitle(Messages.getMessage("LOGIN_TO_CELLBOX"));
        }
        else
        {
            // Display both - password confirmation and SET
            passwordField.setLabel(Messages.getMessage("SET_PASSWORD"));
            passwordField.setPreferredSize(170, -1);
            append(passwordField);
            // Display password field confirmation
            confirmField.setLabel(Messages.getMessage("CONFIRM_PASSWORD"));
            confirmField.setPreferredSize(170, -1);
            append(confirmField);
            // SET command
            addCommand(new Command(Messages.getMessage("CONFIRM"), Command.OK, 1));
            // Set title
            setTitle(Messages.getMessage("DEFINE_PASSWORD_FOR_CELLBOX"));
        }
    }

    public final void commandAction(Command c, Displayable s)
    {
        // Handle selection
        int cmd = c.getCommandType();
        DisplayManager dm = CellBox.getDisplayManager();
        switch(cmd)
        {
            case Command.ITEM:
                clearFields();
                CellBox.getDisplayManager().pushScreen(new HelpScreen(0));
                break;
            case Command.OK:
                if (loginMode)
                {
                    try
                    {
                        if (!checkPassword(passwordField.getString()))
                        {
                            // Password doesn't match
                            dm.pushScreen(new MessageAlert(AlertType.WARNING, Messages.getMessage("INVALID_PASSWORD")));
                            // The fourth consecutive failure quits; the counter lives in this
                            // screen, so a new PasswordScreen resets it.
                            if (++failedAttempts > 3)
                            {
                                clearFields();
                                dm.pushScreen(new MessageAlert(AlertType.WARNING, Messages.getMessage("EXCEEDS_NUMBER_OF_TRIES")));
                                CellBox.quitApp();
                            }
                            // Clear fields and return
                            clearFields();
                            return;
                        }
                        else // Password is OK
                        {
                            // Load configuration
                            CellBox.cellbox.setConfig(loadConfig());
                        }
                    }
                    catch (AppException appEx)
                    {
                        clearFields();
                        dm.pushScreen(new MessageAlert(AlertType.ERROR, appEx));
                        return;
                    }
                }
                else // Initial passwords registration
                {
                    // There is nothing inside any of password boxes
                    if (passwordField.getString() == null && confirmField.getString() == null)
                    {
                        // Keep the same screen
                        clearFields();
                        dm.pushScreen(new MessageAlert(AlertType.WARNING, Messages.getMessage("YOU_HAVE_TO_SET_PASSWORDS")));
                        return;
                    }
                    // User forgot something
                    if (passwordField.getString() == null || passwordField.getString().length() < 6)
                    {
                        // Password is empty or too short, keep the same screen
                        clearFields();
                        dm.pushScreen(new MessageAlert(AlertType.WARNING, Messages.getMessage("TOO_SHORT_PASSWORD")));
                        return;
                    }
                    // Confirmation is empty or passwords don't match
                    if (confirmField.getString() == null || passwordField.getString().compareTo(confirmField.getString()) != 0)
                    {
                        // Keep the same screen
                        clearFields();
                        dm.pushScreen(new MessageAlert(AlertType.WARNING, Messages.getMessage("PASSWORDS_DO_NOT_MATCH")));
                        return;
                    }
                    // Password is OK and it's our first use
                    try 
                    {
                        // Create a data stores with specified password
                        CellBox.cs = new CellBoxStore(passwordField.getString());

                        // Clear fields
                        clearFields();
                        
                        // Create index entry
                        // Kind -1 with a positive timestamp label marks the record checkPassword
                        // looks for.
                        IndexEntry indexEntry = new IndexEntry((byte) -1, 0, 
                                Long.toString(System.currentTimeMillis()));
                        indexEntry.insertRecord();
                        // Write initial data
                        ConfigItem configItem = new ConfigItem(CellBox.cellbox.getConfig());
                        configItem.save(indexEntry);
                    }
                    catch (AppException appEx)
                    {
                        clearFields();
                        dm.pushScreen(new MessageAlert(AlertType.ERROR, appEx));
                        return;
                    }
                }
                // Clear fields and show next screen
                clearFields();
                // Both login and successful registration reach the record list here; every failure
                // path returned earlier.
                CellBox.getDisplayManager().pushScreen(new RecordListForm());
                break;
            case Command.EXIT:
                clearFields();
                dm.pushScreen(new MessageAlert(Messages.getMessage("ARE_YOU_SURE"), true, false, null));
                return;
                // Do nothing
            default:
                return;
        }
    }

    /**
     * Do a simple check if a password is OK
     * @param unverified Password to check
     * @return True if it's a password, false otherwise
     */
    private static boolean checkPassword (String unverified)
    {
        // Replaces the global store even when the password turns out wrong; the next attempt
        // replaces it again.
        CellBox.cs = new CellBoxStore(unverified);
        try
        {
            IndexEntry ie = IndexEntry.loadRecord(1);
            // Any failure to load or parse record 1 is treated as a wrong password.
            if (Long.parseLong(ie.getLabel()) < 0)
                return false;
            if (ie.getKind() == -1)
                return true;
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }
    
    /**
     * Load CellBox configuration
     * @return IntTriple containing configuration data
     */
    private static IntTriple loadConfig()
    {
        ConfigItem configItem;
        try
        {
            IndexEntry ie = IndexEntry.loadRecord(1);
            configItem = new ConfigItem(ie);
        }
        catch(Exception e)
        {
            // An unreadable configuration falls back to a default IntTriple instead of blocking
            // login.
            return new IntTriple();
        }
        return configItem.getConfig();
    }
}
