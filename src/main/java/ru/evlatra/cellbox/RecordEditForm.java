/*
 * Edits the subject, the first string of a note's `StringPair` loaded through `NoteItem`. The form
 * opens ready for editing, and the `saved` flag drives both the Edit/Save/Cancel toggling and what
 * Back does. Back on unsaved changes asks for confirmation, and Yes returns to a fresh record
 * list. Back after a save or cancel opens `NoteEditor` for the same entry in this form's place.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.IndexEntry;
import unnamed.NoteItem;
import unnamed.StringPair;

public final class RecordEditForm extends BaseForm
                                                 implements CommandListener {
    
    private StringPair      pair;
    private IndexEntry      recordKey;
    private boolean         saved;

    private Command         editCommand;
    private Command         saveCommand;
    private Command         cancelCommand;
    
    private TextField   subjectField;
    
    /**
     * The form starts in edit mode with Save and Cancel shown and `saved` false; any failure,
     * including loading the note, is rethrown as `AppException`.
     */
    public RecordEditForm(final IndexEntry e) throws AppException {
        super("");
        editCommand = new Command(Messages.getMessage("EDIT"),
                                  Command.SCREEN, 2);
        saveCommand = new Command(Messages.getMessage("SAVE"),
                                  Command.SCREEN, 2);
        cancelCommand = new Command(Messages.getMessage("CANCEL"),
                                    Command.SCREEN, 2);
	// The subject field holds at most 64 characters.
	subjectField = new TextField("", "", 64, TextField.NON_PREDICTIVE);
        recordKey = e;
        try {
            setCommandListener(this);
            
            addCommand(new Command(Messages.getMessage("BACK"),
                                   Command.BACK, 1));
            subjectField.setLabel(Messages.getMessage("SUBJECT"));
            subjectField.setPreferredSize(100, -1);
            this.append(subjectField);
            addCommand(saveCommand);
            addCommand(cancelCommand);
            saved = false;
            NoteItem ni = new NoteItem(recordKey);
            pair = ni.getNote();
            fillSubject();
            this.setEditable(true);
        } catch (Exception ex) {
            throw new AppException(ex);
        }
    }

    private void fillSubject() {
        subjectField.setString(pair.getFirst());
    }
    
    public final void commandAction(Command c, Displayable s) {
	final int comType = c.getCommandType();
	final DisplayManager dispMan = CellBox.getDisplayManager();
	// All three SCREEN commands share one type, so they are told apart by comparing their label
	// with the localized text; the labels must therefore stay distinct.
	final String com = c.getLabel();
	
	switch (comType) {
	  case Command.BACK : {
	    if (!saved) {
		// Yes moves to a new record list and discards the edit; No pops only the alert and stays
		// on this form.
		dispMan.pushScreen(new MessageAlert(
			Messages.getMessage("DATA_NOT_SAVED"), false, true,
				new RecordListForm()));
		return;
            }
	    try {
		// After a save or cancel, Back replaces this form with the note editor for the same entry.
		NoteEditor ne = new NoteEditor(recordKey);
		dispMan.popAndShow(ne);
		return;
	    } catch (AppException e) {
		dispMan.pushScreen(new MessageAlert(AlertType.ERROR, e));
		return;
	    }
	  }
	  case Command.SCREEN : {
	      if (com.compareTo(Messages.getMessage("EDIT")) == 0) {
		  this.setEditable(true);
		  removeCommand(editCommand);
		  addCommand(saveCommand);
		  addCommand(cancelCommand);
                  saved = false;
	      } else if (com.compareTo(Messages.getMessage("SAVE")) == 0) {
		  // The pair is updated before the save is attempted; a failed save puts the stored
		  // subject back, so Cancel shows that while saved is false again.
		  String stored = pair.getFirst();
		  pair.setFirst(subjectField.getString());
		  this.setEditable(false);
                  saved = true;
		  removeCommand(saveCommand);
		  removeCommand(cancelCommand);
		  addCommand(editCommand);
                  try {
                      // The note is written with the updated pair against the same index entry it
                      // was loaded from.
                      NoteItem ni = new NoteItem(pair);
            	      ni.save(recordKey);
                  } catch (AppException e) {
                      pair.setFirst(stored);
                      saved = false;
                      dispMan.pushScreen(new MessageAlert(AlertType.ERROR, e));
                      return;
                  }
	      } else if (com.compareTo(Messages.getMessage("CANCEL")) == 0) {
		  // Cancel refills the field from `pair`, which holds the last loaded or saved subject, so
		  // marking it saved matches the store.
		  fillSubject();
		  this.setEditable(false);
		  removeCommand(saveCommand);
		  removeCommand(cancelCommand);
		  addCommand(editCommand);
		  saved = true;
	      }
	  }
	}
    }
}
