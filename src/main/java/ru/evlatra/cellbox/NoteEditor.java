/*
 * Shows a note as a full-screen text box whose title is the note's subject and whose text is its
 * body. buildScreen either starts a new note in edit mode, titled with the current date and time,
 * or loads a stored entry in view mode. commandAction switches between the modes by swapping
 * command sets, inserts separator lines and opens the subject form. On Save it copies the title
 * and text into a new StringPair, which NoteItem creates as a new entry or writes over the old
 * one. setEditable toggles the UNEDITABLE constraint and resizes the box, and saved tells Back
 * whether to ask before leaving.
 */
package ru.evlatra.cellbox;

import java.util.Calendar;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.IndexEntry;
import unnamed.NoteItem;
import unnamed.StringPair;

public final class NoteEditor extends TextBox implements CommandListener {
   
//---<fields and constants>---
    
    private StringPair note;
    /**
     * Holds the stored entry being shown, or null until a new note is first created; Save creates
     * it when null and writes over it otherwise.
     */
    private IndexEntry entry;

    
    /**
     * False while edits may be unsaved, and Back then asks for confirmation.
     */
    private boolean saved;

    /**
     * All commands but Back are ITEM commands, so commandAction tells them apart by their
     * localized labels.
     */
    private Command editCommand = new Command(Messages.getMessage("EDIT"), Command.ITEM, 1);
    private Command subjectCommand = new Command(Messages.getMessage("SUBJECT"), Command.ITEM, 2);
    private Command separatorCommand = new Command(Messages.getMessage("SEPARATOR"), Command.ITEM, 3);
    
    private Command saveCommand = new Command(Messages.getMessage("SAVE"), Command.ITEM, 1);
    private Command cancelCommand = new Command(Messages.getMessage("CANCEL"), Command.ITEM, 2);
    private Command backCommand = new Command(Messages.getMessage("BACK"), Command.BACK, 1);

//---<creation>---    
    
    public NoteEditor(CellItem item) {
        
        // Starts with a capacity of 256; setEditable and buildScreen resize it to the text.
        super("", "", 256, TextField.NON_PREDICTIVE);
        
        create(item.cell);  
    }
    
    
    public NoteEditor(IndexEntry entry) {
        
        super("", "", 256, TextField.NON_PREDICTIVE);
        
        create(entry);
    }


    public NoteEditor() {
        
        super("", "", 256, TextField.NON_PREDICTIVE);
        
        create(null);
    }
    
    
    private void create(final IndexEntry entry) {
    
        this.entry = entry;
        
        try {
        
            buildScreen();
        } catch (Exception e) {
        
            throw new AppException(e);
        }
    }
    
    
    private void buildScreen() {
        
        setCommandListener(this);
        addCommand(backCommand);
        
        if(entry == null) {
            
            note = new StringPair();
            
            // The title follows the pattern year-month-day hour:minute, with every part but the
            // year padded to two digits; Calendar.MONTH counts from 0, hence the + 1, and
            // Calendar.HOUR is the hour within the half day, 0 to 11.
            Calendar cal = Calendar.getInstance();
            String title = cal.get(Calendar.YEAR) + "-" +
                    twoDigits(cal.get(Calendar.MONTH) + 1) + "-" + 
                    twoDigits(cal.get(Calendar.DATE)) + " " +
                    twoDigits(cal.get(Calendar.HOUR)) + ":" +
                    twoDigits(cal.get(Calendar.MINUTE));
            
            // set default title to current time
            note.setFirst(title);
            
            addCommand(saveCommand);
            addCommand(cancelCommand);
            addCommand(separatorCommand);
            
            // The text is shown before setEditable(true), which then sets the capacity to the text
            // length plus 1024.
            showNote();
            setEditable(true);

            saved = false;
            
        } else {
            
            // deserialize data
            try {

                note = new NoteItem(entry).getNote();
            } finally {
                
                // Shrinks capacity to the stored text, with the same minimum-256 rule as
                // setEditable(false), since a capacity of 0 is refused. A note that failed to
                // load leaves these out, so its error is the one thrown.
                if(note != null) {
                
                    setMaxSize(note.getSecond().length() == 0 ? 256 : note.getSecond().length());
                    showNote();
                }
                
                addCommand(editCommand);
                addCommand(subjectCommand);
                
                setEditable(false);
                saved = true;
            }
        }
    }
    
    
    /**
     * Puts the subject in the screen title, where Save reads it back, and the body in the text.
     */
    private void showNote() {
        
        // show note title and text
        setTitle(note.getFirst());

        setString(note.getSecond());
    }
    
    
//---<events>---    
    
    public final void commandAction(Command command, Displayable s) {
        
        int commandType = command.getCommandType();
        DisplayManager manager = CellBox.getDisplayManager();
        String label = command.getLabel();
        
        switch(commandType) {
            
            case Command.BACK:
                
                // if some changes were made - prompt user for saving changes
                if( ! saved) {
                    
                    // Unsaved changes lead to a confirmation alert that carries a fresh
                    // RecordListForm; otherwise the list is shown directly.
                    manager.pushScreen(
                        new MessageAlert(
                            Messages.getMessage("DATA_NOT_SAVED"),
                            false, true, new RecordListForm()
                        )
                    );
                } else {
                
                    manager.popAndShow(new RecordListForm());
                }
                break;
                
            case Command.ITEM:
                
                // EDIT
                if(label.compareTo(Messages.getMessage("EDIT")) == 0) {
                
                    // Unlocks the text and grows its capacity before Save, Cancel and Separator
                    // are swapped in.
                    setEditable(true);
                    
                    removeCommand(editCommand);
                    removeCommand(subjectCommand);
                    
                    addCommand(saveCommand);
                    addCommand(cancelCommand);
                    addCommand(separatorCommand);
                    
                    saved = false;
                    break;
                }
                
                // change subject
                if(label.compareTo(Messages.getMessage("SUBJECT")) == 0) {
                    
                    RecordEditForm editor = null;
                    try {
                    
                        // The subject is edited in RecordEditForm for this entry; if that form
                        // cannot be built, the error is shown and nothing else changes.
                        editor = new RecordEditForm(entry);
                    } catch (AppException e) {
                    
                        manager.pushScreen(new MessageAlert(AlertType.ERROR, e));
                        break;
                    }
                    manager.pushScreen(editor);
                    // saved goes false so that Back after a subject change asks for confirmation.
                    saved = false;
                    break;
                }
                
                // SEPARATOR
                if(label.compareTo(Messages.getMessage("SEPARATOR")) == 0) {
                    
                    // insert separator to cursor position
                    int position = getCaretPosition();
                    // The dashes are wrapped in carriage returns and inserted at the caret, so the
                    // text grows by 11 characters, which the room left by setEditable(true) takes.
                    String separator = "\r---------\r";
                    insert(separator, position);
                    
                    saved = false;
                    break;
                }
                
                // SAVE
                if(label.compareTo(Messages.getMessage("SAVE")) == 0) {
                
                    // The title is saved as the subject; it is only changed through the subject
                    // form. A failed save puts the stored note back, for Cancel to show.
                    StringPair stored = note;
                    note = new StringPair();
                    note.setFirst(getTitle());
                    note.setSecond(getString());
                    
                    // View mode and its commands are set before the store is written, so a failed
                    // save leaves the view commands shown with saved false.
                    setEditable(false);
                    saved = true;
                    removeCommand(saveCommand);
                    removeCommand(cancelCommand);
                    removeCommand(separatorCommand);
                    
                    addCommand(editCommand);
                    addCommand(subjectCommand);
                    
                    try {
                        
                        NoteItem noteItem = new NoteItem(note);
                        // if this is a new note - create it
                        if(entry == null) {
                        
                            // The new entry is kept so the next save writes over it; break skips
                            // the save call below.
                            entry = noteItem.create();
                            break;
                        }
                            
                        // if note is being edited - save it
                        noteItem.save(entry);
                    } catch (AppException e) {

                        note = stored;
                        saved = false;
                        manager.pushScreen(new MessageAlert(AlertType.ERROR, e));
                    }                    
                    break;
                }
                
                // CANCEL
                if(label.compareTo(Messages.getMessage("CANCEL")) == 0) {
                
                    // The stored text goes back in while the edit capacity can still hold it, and
                    // then setEditable(false) shrinks the box to that text; shrinking first could
                    // leave the box too small for setString.
                    showNote();
                    setEditable(false);
                    
                    removeCommand(saveCommand);
                    removeCommand(cancelCommand);
                    removeCommand(separatorCommand);
                    
                    addCommand(editCommand);
                    addCommand(subjectCommand);
                    
                    saved = true;
                }
                
                break;
        }
    }
    
    // choose appropriate mode (edit/view) for note
    private void setEditable(boolean edit) {
        
        // Only the UNEDITABLE bit changes, so other constraints such as NON_PREDICTIVE stay.
        int constraints = getConstraints();
        if(edit) {
        
            setConstraints(constraints & ( ~TextField.UNEDITABLE));
            // Edit mode leaves room for 1024 more characters, so a 300-character note gets a
            // capacity of 1324.
            setMaxSize(size() + 1024);
        } else {
        
            setConstraints(constraints | TextField.UNEDITABLE);
            // View mode fits the capacity to the text, using 256 for an empty box.
            setMaxSize(size() == 0 ? 256 : size());
        }
    }
    

    
    /**
     * Pads single digits with a leading zero: 7 gives "07" and 12 gives "12".
     */
    private static String twoDigits(int number) {
        
        return number < 10 ? "0" + number : "" + number;
    }
}
