/*
 * Form that shows, creates and edits one contact record. Opened with a list item, it loads the
 * record through ContactRecord and shows it read-only with Edit. Opened with no item, it starts
 * with a blank editable contact and Save and Cancel. commandAction switches between the two modes
 * by adding and removing commands. Saving writes the field text through ContactRecord, and Back
 * returns to a freshly built record list.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.Contact;
import unnamed.ContactRecord;
import unnamed.IndexEntry;

public final class ContactInfoForm extends BaseForm implements CommandListener {

  /**
   * Index entry of the shown record; null for a new contact until the first successful save stores
   * the entry returned by addRecord.
   */
  private IndexEntry source;
  /**
   * False while the fields may hold edits that are not written; Back then goes through an alert
   * instead of straight back to the list.
   */
  private boolean saved;
  /**
   * Last loaded or saved values; Cancel and Call read from here, not from the fields.
   */
  private Contact contact;

  private Command editCommand = new Command(Messages.getMessage("EDIT"),
    Command.OK, 1);
  private Command saveCommand = new Command(Messages.getMessage("SAVE"),
    Command.OK, 1);
  private Command cancelCommand = new Command(Messages.getMessage("CANCEL"),
    Command.BACK, 1);
  private Command backCommand = new Command(Messages.getMessage("BACK"), 
    Command.BACK, 1);
  private Command callCommand = new Command(Messages.getMessage("CALL_NUMBER"), 
    Command.ITEM, 1);

  private TextField nameField = new TextField("", "", 64, TextField.NON_PREDICTIVE);
  private TextField addressField = new TextField("", "", 64, TextField.NON_PREDICTIVE);
  private TextField numberField = new TextField("", "", 16, TextField.PHONENUMBER);
  private TextField emailField = new TextField("", "", 64, TextField.EMAILADDR);
  private TextField commentField = new TextField("", "", 64, TextField.NON_PREDICTIVE);

  /**
   * Creates a new instance of ContactInfoForm
   */
  public ContactInfoForm(CellItem item) throws AppException {
    // Any failure while building the form, including a load error, leaves the constructor as an
    // AppException wrapping it.
    super(Messages.getMessage("CONTACT_INFO"));
    this.source = item.cell;
    try {
      buildForm();
    } catch (Exception e) {
      throw new AppException(e);
    }
  }

  public ContactInfoForm() throws AppException {
    super(Messages.getMessage("CONTACT_INFO"));
    this.source = null;
    try {
      buildForm();
    } catch (Exception e) {
      throw new AppException(e);
    }
  }

  /**
   * Builds the same five fields in both modes; source decides whether the form starts blank and
   * editable or loaded and read-only.
   */
  private void buildForm() throws AppException {

    setCommandListener(this);

    addCommand(backCommand);
    addCommand(callCommand);

    nameField.setLabel(Messages.getMessage("CONTACT_NAME"));
    nameField.setPreferredSize(100, -1);
    addressField.setLabel(Messages.getMessage("CONTACT_ADDRESS"));
    addressField.setPreferredSize(100, -1);
    numberField.setLabel(Messages.getMessage("CONTACT_NUMBER"));
    numberField.setPreferredSize(100, -1);
    emailField.setLabel(Messages.getMessage("CONTACT_EMAIL"));
    emailField.setPreferredSize(100, -1);
    commentField.setLabel(Messages.getMessage("COMMENT"));
    commentField.setPreferredSize(100, -1);

    append(nameField);
    append(numberField);
    append(emailField);
    append(addressField);
    append(commentField);

    // A new contact needs no load, so it opens straight into edit mode with the blank values
    // copied into the fields.
    if (source == null) {
      contact = new Contact();
      addCommand(saveCommand);
      addCommand(cancelCommand);
      fillFields();
      setEditable(true);
      saved = false;
      return;
    }

    // As in the login form, finally fills the fields only when the contact was loaded, so a load
    // error is the one wrapped in AppException.
    try {
      ContactRecord record = new ContactRecord(source);
      contact = record.getContact();
    } finally {
      if (contact != null) {
        fillFields();
      }
      addCommand(editCommand);
      addCommand(backCommand);
      setEditable(false);
      saved = true;
    }
  }

  private void fillFields() {
    nameField.setString(contact.getName());
    addressField.setString(contact.getAddress());
    numberField.setString(contact.getNumber());
    emailField.setString(contact.getEmail());
    commentField.setString(contact.getComment());
  }

  // ***************************************************************
  // Interface CommandListener
  // ***************************************************************
  public final void commandAction(Command c, Displayable s) {

    DisplayManager dm = CellBox.getDisplayManager();

    int type = c.getCommandType();
    String caption = c.getLabel();

    // Back and Cancel share Command.BACK, and Edit and Save share Command.OK, so the label,
    // compared with the same localized message, picks the action.
    switch (type) {
      case Command.BACK: 
        if (caption.compareTo(Messages.getMessage("BACK")) == 0) {
          // With unsaved edits an alert is pushed before the list; otherwise this form is popped
          // and a new RecordListForm, which reloads the indices, is shown.
          if (!saved) {
            dm.pushScreen(new MessageAlert(
              Messages.getMessage("DATA_NOT_SAVED"),
              false, true, new RecordListForm()));
          } else {
            dm.popAndShow(new RecordListForm());
          }
          return;
        } else if (caption.compareTo(Messages.getMessage("CANCEL")) == 0) {
          // Cancel discards edits by copying contact back into the fields and returns to the
          // read-only command set.
          fillFields();
          setEditable(false);
          removeCommand(saveCommand);
          removeCommand(cancelCommand);
          addCommand(editCommand);
          saved = true;
          return;
        }
        break;
      case Command.OK:
        if (caption.compareTo(Messages.getMessage("EDIT")) == 0) {
          setEditable(true);
          removeCommand(editCommand);
          addCommand(saveCommand);
          addCommand(cancelCommand);
          saved = false;
          return;
        } else if (caption.compareTo(Messages.getMessage("SAVE")) == 0) {
          // The values go into a new contact before writing; a failed write puts the stored one
          // back, with saved set back to false.
          Contact stored = contact;
          contact = new Contact();
          contact.setName(nameField.getString());
          contact.setAddress(addressField.getString());
          contact.setNumber(numberField.getString());
          contact.setEmail(emailField.getString());
          contact.setComment(commentField.getString());
          // The form shows the read-only state before the write; on failure the catch below
          // restores contact and saved and shows the error alert.
          setEditable(false);
          saved = true;
          removeCommand(saveCommand);
          removeCommand(cancelCommand);
          addCommand(editCommand);
          try {
            ContactRecord record = new ContactRecord(contact);

            // A new contact takes its index entry from addRecord, so a later Save on the same form
            // updates that record through save instead of adding another.
            if (source == null) {
              source = record.addRecord();
            } else {
              record.save(source);
            }
          } catch(AppException ce) {
            contact = stored;
            saved = false;
            dm.pushScreen(new MessageAlert(AlertType.ERROR, ce));
          }
        }
        break;
      case Command.ITEM:
        try {
          // The dialled number is the one held in contact, so unsaved text in the number field is
          // not used; any failure of the platform request shows an error alert.
          CellBox.cellbox.platformRequest("tel:" + contact.getNumber());
        } catch (Exception ce) {
          CellBox.getDisplayManager().pushScreen(
            new MessageAlert(AlertType.ERROR, "Can't make a call"));
        }
        return;
    }
  }
}
