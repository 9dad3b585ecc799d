/*
 * Lets the user pick one of four record types from a popup list with icons. OK then opens the
 * matching empty editor in this form's place, and Back pops the form.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class TemplateForm extends BaseForm
                                                  implements CommandListener {
    
    /**
     * The order must match `ICONTACT` through `INOTE`, because both the icon index and the
     * selected index are compared with those constants. The names are fixed once when the class
     * loads, in the locale active at that time.
     */
    private static final String[] typeNames = {
        Messages.getMessage("CONTACT"),
        Messages.getMessage("CARD"),
        Messages.getMessage("LOGIN"),
        Messages.getMessage("NOTE")
    };
    
    private Command         okCommand;
    private Command         backCommand;
    
    private ChoiceGroup     typeChoice;

    public TemplateForm() {
        super(Messages.getMessage("TEMPLATE"));

        try {
            typeChoice = 
                    new ChoiceGroup(Messages.getMessage("SELECT_TYPE"),
                                                        Choice.POPUP);
            for (int i = 0; i < typeNames.length; ++ i) {
                // An icon left null by a failed load is accepted by `ChoiceGroup`, and the entry
                // shows text only.
                typeChoice.append(typeNames[i],CellBox.images[i]);
            }
            append(typeChoice);
            okCommand = new Command(Messages.getMessage("OK"),
                                    Command.OK, 1);
            backCommand = new Command(Messages.getMessage("BACK"),
                                      Command.BACK, 2);
            addCommand(okCommand);
            addCommand(backCommand);
            setCommandListener(this);
        } catch (Exception e) {
            // On failure an error alert is pushed, but the constructor still returns the partly
            // built form.
            final DisplayManager dispMan = CellBox.getDisplayManager();
            dispMan.pushScreen(new MessageAlert(AlertType.ERROR,
                               new AppException(e, null)));
        }
    }
    
    public final void commandAction(Command c, Displayable s) {
	final DisplayManager dispMan = CellBox.getDisplayManager();
	final int commandType = c.getCommandType();
	
	Displayable nextDisp = null;
	switch (commandType) {
	    case Command.BACK : {
	        dispMan.popScreen();
		break;
	    }
	    case Command.OK : {
                try {
                    // An index outside 0 to 3, or -1 when nothing is selected, leaves `nextDisp`
                    // null, so OK does nothing.
                    switch (typeChoice.getSelectedIndex()) {
                      case CellBox.ICONTACT :
                          nextDisp = new ContactInfoForm();
			  break;
                      case CellBox.ICARD :
                          nextDisp = new CardForm();
			  break;
                      case CellBox.ILOGIN :
                          nextDisp = new LoginInfoForm();
			  break;
                      case CellBox.INOTE :
                          nextDisp = new NoteEditor();
			  break;
                    }
                } catch (AppException e) {
                    dispMan.pushScreen(new MessageAlert(AlertType.ERROR, e));
                    break;
                }
                if (nextDisp != null) {
        	    // The new editor takes this form's place rather than being pushed on top of it.
        	    dispMan.replaceScreen(nextDisp);
                }
	    }
        }
    }
}
