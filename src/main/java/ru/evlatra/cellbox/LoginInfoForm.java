/*
 * Form that shows, creates and edits one login record, with resource, user, password and comment
 * fields. With a list item it loads the record through LoginRecord and shows it read-only with
 * Edit. Without one it starts blank and editable with Save and Cancel. commandAction moves between
 * these states by swapping commands, and Back returns to a freshly built record list.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.IndexEntry;
import unnamed.Login;
import unnamed.LoginRecord;

public final class LoginInfoForm extends BaseForm implements CommandListener {

  /**
   * Index entry of the shown record; null for a new login until the first save assigns the entry
   * returned by addRecord.
   */
  private IndexEntry source;
  private Login info;
  /**
   * False while edits may be unwritten; Back then goes through the unsaved-data alert.
   */
  private boolean saved;

  private Command editCommand = new Command(Messages.getMessage("EDIT"),
    Command.ITEM, 2);
  private Command saveCommand = new Command(Messages.getMessage("SAVE"),
    Command.ITEM, 2);
  private Command cancelCommand = new Command(Messages.getMessage("CANCEL"),
    Command.ITEM, 2);
  private TextField resourceField =new TextField("","", 64, TextField.NON_PREDICTIVE);
  private TextField userField = new TextField("","", 64, TextField.NON_PREDICTIVE);
  private TextField passwordField = new TextField("","", 64, TextField.NON_PREDICTIVE);
  private TextField commentField = new TextField("","", 64, TextField.NON_PREDICTIVE);

  /**
   * Creates a new instance of LoginInfoForm
   */
  public LoginInfoForm(CellItem item) throws AppException {
    // Any error while building the form, including a failed load, leaves the constructor as an
    // AppException.
    super(Messages.getMessage("LOGIN_INFO"));
    this.source = item.cell;
    try {
      buildForm();
    } catch (Exception e) {
      throw new AppException(e);
    }
  }

  public LoginInfoForm() throws AppException {
    super(Messages.getMessage("LOGIN_INFO"));
    this.source = null;
    try {
      buildForm();
    } catch (Exception e) {
      throw new AppException(e);
    }
  }

  private void buildForm() throws AppException { 
    setCommandListener(this);
    // Back is not kept in a field because commandAction handles every BACK-type command the same
    // way, without checking its label.
    addCommand(new Command(Messages.getMessage("BACK"), Command.BACK, 1));

    resourceField.setLabel(Messages.getMessage("RESOURCE"));
    resourceField.setPreferredSize(100, -1);
    userField.setLabel(Messages.getMessage("USER"));
    userField.setPreferredSize(100, -1);
    passwordField.setLabel(Messages.getMessage("PASSWORD"));
    passwordField.setPreferredSize(100, -1);
    commentField.setLabel(Messages.getMessage("COMMENT"));
    commentField.setPreferredSize(100, -1);
    append(resourceField);
    append(userField);
    append(passwordField);
    append(commentField);

    // A new login skips loading and opens editable, with the blank values copied into the fields.
    if (source == null) {
      info = new Login();
      addCommand(saveCommand);
      addCommand(cancelCommand);
      fillFields();
      setEditable(true);
      saved = false;
      return;
    }

    // The finally block sets the read-only state even when loading throws; the fields are filled
    // only when info was loaded, so the load error reaches the constructor, which wraps it in
    // AppException.
    try {
      LoginRecord record = new LoginRecord(source);
      info = record.getLogin();
    } finally {
      if (info != null) {
        fillFields();
      }
      addCommand(editCommand);
      setEditable(false);
      saved = true;
    }
  }

  private void fillFields() {
    resourceField.setString(info.getResource());
    userField.setString(info.getUser());
    passwordField.setString(info.getPassword());
    commentField.setString(info.getComment());
  }

  // ***************************************************************
  // Interface CommandListener
  // ***************************************************************
  public final void commandAction(Command c, Displayable s) {
    int type = c.getCommandType();
    DisplayManager dm = CellBox.getDisplayManager();
    String caption = c.getLabel();

    switch (type) {
      case Command.BACK: 
        // Unsaved edits go through an alert leading to a new list; otherwise this form is popped
        // and a new RecordListForm, reloading the indices, is shown.
        if (!saved) {
          dm.pushScreen(new MessageAlert(
            Messages.getMessage("DATA_NOT_SAVED"),
            false, true, new RecordListForm()));
        } else {
          dm.popAndShow(new RecordListForm());
        }
        return;
      case Command.ITEM: 
        // Edit, Save and Cancel are all Command.ITEM, so only the label, matched against the same
        // localized messages, tells them apart.
        if (caption.compareTo(Messages.getMessage("EDIT")) == 0) {
          setEditable(true);
          removeCommand(editCommand);
          addCommand(saveCommand);
          addCommand(cancelCommand);
          saved = false;
          return;
        } else if (caption.compareTo(Messages.getMessage("SAVE")) == 0) {
          // Field values go into a new info before anything is written; a failed write puts the
          // stored one back, so Cancel shows what is stored and saved goes back to false.
          Login stored = info;
          info = new Login();
          info.setResource(resourceField.getString());
          info.setUser(userField.getString());
          info.setPassword(passwordField.getString());
          info.setComment(commentField.getString());
          // The form changes to the read-only command set before writing; a failed write restores
          // info and saved but keeps these commands, and shows the error.
          setEditable(false);
          saved = true;
          removeCommand(saveCommand);
          removeCommand(cancelCommand);
          addCommand(editCommand);
          try {
            LoginRecord record = new LoginRecord(info);

            // A new login gets its index entry from addRecord, so a later Save on this form
            // updates that record instead of adding a second one.
            if (source == null) {
              source = record.addRecord();
            } else {
              record.save(source);
            }
          } catch(AppException ae) {
            info = stored;
            saved = false;
            dm.pushScreen(new MessageAlert(AlertType.ERROR, ae));
          }
        } else if (caption.compareTo(Messages.getMessage("CANCEL")) == 0) {
          // Cancel drops edits by copying info, the last loaded or saved values, back into the
          // fields.
          fillFields();
          setEditable(false);
          removeCommand(saveCommand);
          removeCommand(cancelCommand);
          addCommand(editCommand);
          saved = true;
        }
        break;
    }
  }
}
