/*
 * Shows one payment card as a form of text fields and pop-up choices, either blank for a new card
 * or filled from a stored entry. buildForm lays out the items and picks the mode: a new card
 * starts in edit mode with Save and Cancel, and a loaded one starts in view mode with Edit and
 * Back. commandAction switches between the modes by swapping these command pairs. On Save it
 * copies the fields into a fresh CardData and hands it to CardItem, which creates the entry or
 * writes over it. The card field holds the last stored values, which Cancel puts back, and saved
 * tells Back whether to warn before leaving.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.CardData;
import unnamed.CardItem;
import unnamed.IndexEntry;

public final class CardForm extends BaseForm implements CommandListener {
    
    
//---<fields and constants>---
    
    private Command editCommand = new Command(Messages.getMessage("EDIT"), Command.OK, 1);
    /**
     * Edit and Save share type OK, and Cancel and Back share type BACK, so commandAction tells
     * each pair apart by label; the priority only orders commands within a type.
     */
    private Command saveCommand = new Command(Messages.getMessage("SAVE"), Command.OK, 2);
    
    private Command cancelCommand = new Command(Messages.getMessage("CANCEL"), Command.BACK, 1);
    private Command backCommand = new Command(Messages.getMessage("BACK"), Command.BACK, 2);
    
    private TextField cardNameField = 
        new TextField(Messages.getMessage("CARD_NAME"), "", 64, TextField.NON_PREDICTIVE);
    private TextField holderNameField = 
        new TextField(Messages.getMessage("HOLDER_NAME"), "", 64, TextField.NON_PREDICTIVE);
    
    /**
     * NUMERIC keeps input to numeric characters; the number allows up to 32 of them, the PIN up to
     * 6 and the CVV up to 4.
     */
    private TextField cardNumberField = 
        new TextField(Messages.getMessage("CARD_NUMBER"), "", 32, TextField.NUMERIC | TextField.NON_PREDICTIVE);
    private TextField pinField = 
        new TextField(Messages.getMessage("PIN_CODE"), "", 6, TextField.NUMERIC | TextField.NON_PREDICTIVE);
    
    private ChoiceGroup cardTypeGroup = 
        new ChoiceGroup(Messages.getMessage("CARD_TYPE"), Choice.POPUP);
    private ChoiceGroup validTillGroup = 
        new ChoiceGroup(Messages.getMessage("VALID_TILL"), Choice.POPUP);
    /**
     * Has no label of its own; it is placed right after validTillGroup and holds the expiry year.
     */
    private ChoiceGroup yearGroup = new ChoiceGroup("", Choice.POPUP);
    
    private TextField cvvField = 
        new TextField(Messages.getMessage("CVV"), "", 4, TextField.NUMERIC | TextField.NON_PREDICTIVE);
    private TextField holderAddressField = 
        new TextField(Messages.getMessage("HOLDER_ADDRESS"), "", 64, TextField.NON_PREDICTIVE);
    private TextField commentField = 
        new TextField(Messages.getMessage("COMMENT"), "", 64, TextField.NON_PREDICTIVE);
    
    
    /**
     * Holds the last stored or loaded values; Cancel refills the fields from it and a failed save
     * puts it back.
     */
    private CardData card;
    /**
     * Holds the stored entry shown here, or null until a new card is first created; its value
     * decides between create and save.
     */
    private IndexEntry entry;
    
    /**
     * Index 0 stands for an unknown month, so index m + 1 is the zero-based month m: month 0 shows
     * as index 1, January, and month -1 shows as index 0.
     */
    private static final String[] monthNames = { 
        Messages.getMessage("UNKNOWN"),
        Messages.getMessage("JANUARY"),
        Messages.getMessage("FEBRUARY"),
        Messages.getMessage("MARCH"),
        Messages.getMessage("APRIL"),
        Messages.getMessage("MAY"),
        Messages.getMessage("JUNE"),
        Messages.getMessage("JULY"),
        Messages.getMessage("AUGUST"),
        Messages.getMessage("SEPTEMBER"),
        Messages.getMessage("OCTOBER"),
        Messages.getMessage("NOVEMBER"),
        Messages.getMessage("DECEMBER")
    };
    /**
     * Index 0 means no year, and every other index i is the year i + 2006, so index 1 is 2007 and
     * index 14 is 2020.
     */
    private static final String[] yearNames = { 
        "Unknown", "2007", "2008", "2009", "2010", "2011", "2012", "2013", 
        "2014", "2015", "2016", "2017", "2018", "2019", "2020"
    };
    
    /**
     * Card types are stored as these display names, not as indices; getArrayIndex maps a stored
     * name back to its position.
     */
    private static final String cardTypeNames[] = {
    
        Messages.getMessage("CARD_OTHER"),
        Messages.getMessage("CARD_VISA"),
        Messages.getMessage("CARD_MASTERCARD"),
        Messages.getMessage("CARD_AMEX"),
    };
    
    /**
     * True while the form shows what is stored; Edit clears it, and Back asks before leaving when
     * it is false.
     */
    private boolean saved;
    
    
//---<creation>---
    
    public CardForm() {
    
        super(Messages.getMessage("CARD_INFO"));
        create(null);
    }
    
    
    public CardForm(CellItem item) {
    
        super(Messages.getMessage("CARD_INFO"));

        // Only the entry of the chosen item is kept here; the card itself is loaded in buildForm.
        IndexEntry entry = item.cell;
        
        create(entry);
    }
    
    
    private void create(final IndexEntry entry) {
        
        this.entry = entry;
        
        // Any failure while building, including a card that fails to load, is rethrown wrapped in
        // AppException.
        try {
            
            buildForm();
        } catch (Exception e) {
        
            throw new AppException(e);
        }
    }
    
    
    private void buildForm() {
        
        setCommandListener(this);
        
        // initialize corresponding choice groups
        for(int index = 0; index < cardTypeNames.length; index++) {
        
            cardTypeGroup.append(cardTypeNames[index], null);
        }
        for(int index = 0; index < monthNames.length; index++) {
        
            validTillGroup.append(monthNames[index], null);
        }
        // initialize year choice group
        for(int index = 0; index < yearNames.length; index++) {
        
            yearGroup.append(yearNames[index], null);
        }
        
        // append items to form
        append(cardNameField);
        append(cardTypeGroup);
        append(holderNameField);
        append(cardNumberField);
        append(pinField);
        append(validTillGroup);
        append(yearGroup);
        append(cvvField);
        append(holderAddressField);
        append(commentField);
        
        // A null entry means a new, empty card that opens straight in edit mode.
        if(entry == null) {
            
            card = new CardData();

            // set commands
            fillFields();
            
            addCommand(saveCommand);
            addCommand(cancelCommand);
            
            // saved starts false, so pressing Back before the first save asks for confirmation.
            setEditable(true);
            saved = false;
            
        } else {
        
            try {
            
                // finally still sets the commands if loading fails, but fills the fields only for
                // a loaded card, so the load exception propagates and becomes an AppException.
                card = new CardItem(entry).getCard();
            } finally {
            
                // set commands
                if(card != null) {
                
                    fillFields();
                }
                
                addCommand(editCommand);
                addCommand(backCommand);
                
                setEditable(false);
                saved = true;
            }
        }
    }


    private void fillFields() {
        
        cardNameField.setString(card.getName());
        // A type name with no match, or a null one, selects index 0, the first listed type.
        cardTypeGroup.setSelectedIndex(getArrayIndex(cardTypeNames, card.getType()), true);
        holderNameField.setString(card.getHolderName());
        cardNumberField.setString(card.getNumber());
        pinField.setString(card.getPin());
        // Month -1 selects index 0, the unknown entry, and month 11 selects index 12.
        validTillGroup.setSelectedIndex(card.getMonth() + 1, true);
        // -1 means no year and selects index 0; any other year is offset by 2006, so 2010 selects
        // index 4, and the year must lie in 2007 to 2020 to fall within the list.
        yearGroup.setSelectedIndex(card.getYear() == -1 ? 0 : card.getYear() - 2006, true);
        cvvField.setString(card.getCvv());
        holderAddressField.setString(card.getAddress());
        commentField.setString(card.getComment());
    }
    
    
    // index of name in names, or 0 if it is absent
    private static int getArrayIndex(String[] names, String name) {
        
        if(name != null) {
        
            for(int index = 0; index < names.length; index++) {
            
                // Uses an exact, case-sensitive match through compareTo, and the first matching
                // position wins.
                if(names[index].compareTo(name) == 0) {
                
                    return index;
                }
            }
        }
        return 0;
    }


//---<events>---    
    
    public final void commandAction(Command command, Displayable display) {
        
        DisplayManager manager = CellBox.getDisplayManager();
        int commandType = command.getCommandType();
        String label = command.getLabel();
        
        // Commands are told apart by type first and by localized label second, so the labels must
        // match the text that Messages returns for the same keys.
        switch(commandType) {
            
            // EDIT
            case Command.OK:
                
                // Edit unlocks the fields and swaps in Save and Cancel; saved goes false, so Back
                // now warns.
                if(label.compareTo(Messages.getMessage("EDIT")) == 0) {
                
                    removeCommand(editCommand);
                    removeCommand(backCommand);
                    
                    addCommand(saveCommand);
                    addCommand(cancelCommand);
                    
                    setEditable(true);
                    saved = false;    
                    break;
                }
                
                if(label.compareTo(Messages.getMessage("SAVE")) == 0) {
                    
                    // The form returns to view mode before the store is written, so a failed save
                    // leaves the view commands shown with saved false.
                    removeCommand(saveCommand);
                    removeCommand(cancelCommand);
                    
                    addCommand(editCommand);
                    addCommand(backCommand);
                    
                    setEditable(false);
                    saved = true; 
                    
                    // The values go into a new card; a failed save puts the stored one back.
                    CardData stored = card;
                    card = new CardData();
                    card.setName(cardNameField.getString());
                    // The selected position maps back to the display name, so index 1 stores
                    // cardTypeNames[1].
                    card.setType(cardTypeNames[cardTypeGroup.getSelectedIndex()]);
                    card.setHolderName(holderNameField.getString());
                    card.setNumber(cardNumberField.getString());
                    card.setPin(pinField.getString());
                    // Reverses the mappings in fillFields: month index 1 stores 0, year index 0
                    // stores -1 and year index 2 stores 2008.
                    card.setMonth(validTillGroup.getSelectedIndex() - 1);
                    card.setYear(yearGroup.getSelectedIndex() == 0 ? -1 : yearGroup.getSelectedIndex() + 2006);
                    card.setCvv(cvvField.getString());
                    card.setAddress(holderAddressField.getString());
                    card.setComment(commentField.getString());
                    
                    try {
                        
                        CardItem cardItem = new CardItem(card);
                        // if this is a new card - create it
                        if(entry == null) {
                        
                            // The new entry is kept so later saves write over it instead of
                            // creating another; break skips the save call below.
                            entry = cardItem.create();
                            break;
                        }
                            
                        // if card is being edited - save it
                        cardItem.save(entry);
                    } catch (AppException e) {

                        card = stored;
                        saved = false;
                        CellBox.getDisplayManager().pushScreen(new MessageAlert(AlertType.ERROR, e));
                    }                    
                }
                                            
                break;
            
            // BACK
            case Command.BACK:
                
                // Cancel refills the fields from the last stored card, which drops unsaved edits,
                // and returns to view mode.
                if(label.compareTo(Messages.getMessage("CANCEL")) == 0) {
                    
                    // restore original values to fields
                    fillFields();
                    
                    removeCommand(saveCommand);
                    removeCommand(cancelCommand);
                    
                    addCommand(editCommand);
                    addCommand(backCommand);
                    
                    setEditable(false);
                    saved = true;
                } else {
                
                    // Unsaved data leads to a confirmation alert that carries a fresh
                    // RecordListForm; saved data goes back to the list directly.
                    if( ! saved) {
                
                        manager.pushScreen(
                            new MessageAlert(
                                Messages.getMessage("DATA_NOT_SAVED"),
                                false, true, new RecordListForm()
                            )
                        );
                    } else {
                    
                        manager.popAndShow(new RecordListForm());
                    }
                }
                break;
        }
    }
}
