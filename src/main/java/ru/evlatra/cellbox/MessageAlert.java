/*
 * A single `Alert` type serves four uses: yes/no confirmations, typed messages, deletion prompts,
 * and error reports built from an `AppException`. Each constructor sets the commands, type and
 * text. `commandAction` then chooses the outcome from the state the constructor left. A pending
 * deletion comes first, then returning to a given screen, then quitting; anything else just pops
 * the alert.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.IndexEntry;

public final class MessageAlert extends Alert
 implements CommandListener {

    /**
     * Yes and OK share the `Command.OK` type, and `commandAction` checks only the type, so they
     * act the same.
     */
    private Command yesCommand;
    private Command noCommand;
    private Command okCommand;
    private Displayable returnScreen;
    
    private boolean quitOnOk;
    private boolean returnOnOk;
    
    /**
     * Set only by the deletion constructor. When present, OK deletes this entry instead of doing
     * the return or quit actions.
     */
    private IndexEntry request;
    
    /**
     * Confirmation alert: with `qOk` set, Yes quits; with `rOk` set and `returnTo` non-null, Yes
     * shows `returnTo`; No always just pops.
     */
    public MessageAlert(String msg, boolean qOk, boolean rOk,
                                            Displayable returnTo) {
        super(msg);
        
        yesCommand = new Command(Messages.getMessage("YES"),
                                 Command.OK, 1);
        noCommand = new Command(Messages.getMessage("NO"),
                                Command.BACK, 1);
        okCommand = new Command(Messages.getMessage("OK"),
                                Command.OK, 2);
        

        super.setType(AlertType.CONFIRMATION);
        // `super(msg)` made the message the title; this line replaces it with the confirmation
        // title, and `setString` puts the message in the body.
        super.setTitle(titleFor(AlertType.CONFIRMATION));
        super.setTimeout(Alert.FOREVER);
        super.setString(msg);
        returnScreen = returnTo;
        quitOnOk = qOk;
        returnOnOk = rOk;
        addCommand(yesCommand);
        addCommand(noCommand);
        setCommandListener(this);
    }
    /**
     * `CONFIRMATION` gets Yes/No and every other type gets only OK. With no flags and no request,
     * every command just pops the alert.
     */
    public MessageAlert(final AlertType type, final String msg) {
        super(msg);

        yesCommand = new Command(Messages.getMessage("YES"),
                                 Command.OK, 1);
        noCommand = new Command(Messages.getMessage("NO"),
                                Command.BACK, 1);
        okCommand = new Command(Messages.getMessage("OK"),
                                Command.OK, 2);
        
        super.setType(type);
        super.setTitle(titleFor(type));
        super.setTimeout(Alert.FOREVER);
        
	if (type == AlertType.CONFIRMATION) {
	    addCommand(yesCommand);
	    addCommand(noCommand);
	} else {
	    addCommand(okCommand);
	}
        setString(msg);
        setCommandListener(this);
    }

    private static String titleFor(final AlertType type) {
        if (type == AlertType.ALARM) {
            return Messages.getMessage("ALARM");
        } else if (type == AlertType.CONFIRMATION) {
            return Messages.getMessage("PLEASE_CONFIRM");
        } else if (type == AlertType.ERROR) {
            return Messages.getMessage("ERROR");
        } else if (type == AlertType.INFO) {
            return Messages.getMessage("INFORMATION");
        } else if (type == AlertType.WARNING) {
            return Messages.getMessage("WARNING");
        }
        // Any type not matched above, including null, falls back to the generic title.
        return Messages.getMessage("MESSAGE");
    }
    
    // deletion confirmation constructor
    public MessageAlert(final CellItem item) {
        super(titleFor(AlertType.CONFIRMATION));

        yesCommand = new Command(Messages.getMessage("YES"),
                                 Command.OK, 1);
        noCommand = new Command(Messages.getMessage("NO"),
                                Command.BACK, 1);

        setString(Messages.getMessage("CONFIRM_DELETION") + ": " +
                  item.cell.getLabel());
        request = item.cell;
        setType(AlertType.CONFIRMATION);
	addCommand(yesCommand);
	addCommand(noCommand);
        setCommandListener(this);
    }
    
    /**
     * The body has three lines: the system message, the class that raised it, and the application
     * message. Without a cause, the first two read NOT_AVAILABLE.
     */
    public MessageAlert(final AlertType type, final AppException e) {
        super(Messages.getMessage("MESSAGE"));
	yesCommand = new Command(Messages.getMessage("YES"),
                                 Command.OK, 1);
        noCommand = new Command(Messages.getMessage("NO"),
                                Command.BACK, 1);
        okCommand = new Command(Messages.getMessage("OK"),
                                Command.OK, 2);
	super.setType(type);
	super.setTitle(titleFor(type));
	super.setTimeout(Alert.FOREVER);
	if (type == AlertType.CONFIRMATION) {
	    addCommand(yesCommand);
	    addCommand(noCommand);
	} else {
	    addCommand(okCommand);
	}
        String sysClass;
        String sysMsg;
        
        if (e.cause == null) {
            sysClass = Messages.getMessage("NOT_AVAILABLE");
            sysMsg = Messages.getMessage("NOT_AVAILABLE");
        } else {
            sysMsg = e.cause.getMessage();
            sysClass = e.cause.getClass().getName();
        }
        setString(new StringBuffer().append(Messages.getMessage("SYSTEM_MESSAGE"))
                .append(sysMsg).append('\'')
                .append('\n')
                .append(Messages.getMessage("GENERATED_BY"))
                .append(sysClass).append('\'')
                .append('\n')
                .append(Messages.getMessage("APPLICATION_MESSAGE"))
                .append(e.getMessage()).append('\'').toString());
    }
    
    public final void commandAction(final Command c, final Displayable s) 
{
	final int commandType = c.getCommandType();
	final DisplayManager dispMan = CellBox.getDisplayManager();
	    
	        // The index record is deleted before the data record numbered by `getNumber()`. Any
	        // failure in either step is wrapped and shown over a fresh record list.
	        if (request != null && commandType == Command.OK) {
	            try {
	        	final IndexEntry entry = request;
	        	try {
	        	    CellBox.cs.getIndexStore().deleteRecord(entry.getRecordIndex());
	        	    CellBox.cs.getDataStore().deleteRecord(entry.getNumber());
	        	} catch (Exception ex) {
	        	    throw new AppException(ex, "Error deleting record");
	        	}
	            } catch (AppException e) {
	                dispMan.popAndShowAlert(new MessageAlert(AlertType.ERROR,
	                                                         e),
        	                                new RecordListForm());
	        	return;
	            }
	            // A new list form is built so the removed entry no longer appears.
	            dispMan.popAndShow(new RecordListForm());
	        } else if (commandType == Command.OK && returnOnOk &&
	                                            returnScreen != null) {
	            dispMan.popAndShow(returnScreen);
	        } else if (commandType == Command.OK && quitOnOk) {
	            CellBox.quitApp();
	        } else {
	            // No, Back, or an OK with no action configured only removes the alert.
	            dispMan.popScreen();
	        }
	    }
	}
