package ru.evlatra.cellbox;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Form of the application's screens; switches its text fields between viewing and editing and
 * empties them.
 */
public class BaseForm extends Form
{
    /**
     * No title: a null title leaves the form untitled until one is set.
     */
    public BaseForm()
    {
        super(null);
    }

    public BaseForm(String title)
    {
        super(title);
    }

    /**
     * Sets or clears UNEDITABLE on every text field, keeping the other constraint bits.
     */
    public void setEditable(boolean edit)
    {
        for (int i = 0; i < size(); i++)
        {
            Item item = get(i);
            if (item instanceof TextField)
            {
                TextField field = (TextField) item;
                int constraints = field.getConstraints();
                // Setting or clearing the flag again changes nothing, so a repeated call with the
                // same value leaves the constraints as they are.
                field.setConstraints(edit ? constraints & ~TextField.UNEDITABLE
                                          : constraints | TextField.UNEDITABLE);
            }
        }
    }

    /**
     * Empties every text field, so no password stays on screen.
     */
    public void clearFields()
    {
        for (int i = 0; i < size(); i++)
        {
            // Choice groups and other items keep their state.
            if (get(i) instanceof TextField)
            {
                ((TextField) get(i)).setString("");
            }
        }
    }
}
