/*
 * Keeps a history of shown screens on the inherited Stack. pushScreen saves whatever is on the
 * display before switching, and the pop methods either restore a saved screen or discard it in
 * favour of a given one. When a pop finds the stack empty, a modal stack-error alert is shown
 * instead, followed by home or the requested next screen.
 */
package ru.evlatra.cellbox;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * This Stack extension helps to keep control over displayable history
 * It checks for an empty stack before popping
 */
public final class DisplayManager extends Stack
{
    private Display display;
    private Displayable home;
    /**
     * Built once, with Alert.FOREVER, so the user must dismiss it.
     */
    private Alert errorAlert;
    
    public DisplayManager(Display display, Displayable home)
    {
        super();
        // Copy reference to display
        this. display = display;
        this. home = home;
        // Create error alert
        errorAlert = new Alert(Messages.getMessage("STACK_ERROR"));
        errorAlert.setTimeout(Alert.FOREVER);
    }
    
    public final void setHome(Displayable newHome)
    {
        home = newHome;
    }

    public final void pushScreen(Displayable newScreen)
    {
        // The current screen goes on the stack, not the new one; popScreen later restores it.
        push(display.getCurrent());
        display.setCurrent(newScreen);
    }
    
    /**
     * Leaves the history untouched, so a later pop returns to the screen below the replaced one.
     */
    public final void replaceScreen(Displayable newScreen)
    {
        display.setCurrent(newScreen);
    }
    
    public final void showAlert(Alert a, Displayable nextScreen)
    {
        display.setCurrent(a, nextScreen);
    }
    
    public final void goHome()
    {
        // Leaves exactly one entry at the bottom rather than emptying the stack; with depth 4,
        // three pops run and the depth ends at 1.
        while(super.size() > 1)
            super.pop();
        display.setCurrent(home);
    }

    public final void popScreen()
    {
        if (!empty())
            display.setCurrent((Displayable)pop());
        else
            display.setCurrent(errorAlert, home);
    }
    
    public final void popAndShow(Displayable nextScreen)
    {
        if (!empty())
        {
            // The saved entry is discarded, so nextScreen takes its place in the flow.
            pop();
            display.setCurrent(nextScreen);
        }
        else
            display.setCurrent(errorAlert, nextScreen);
    }
    
    public final void popAndShowAlert(Alert a, Displayable nextScreen)
    {
        if (!empty())
        {
            pop();
            display.setCurrent(a, nextScreen);
        }
        else
            display.setCurrent(errorAlert, nextScreen);
    }

    /**
     * Just for info, get stack depth
     * @return Stack depth
     */
    public final int getDepth()
    {
        return super.size();
    }
}
