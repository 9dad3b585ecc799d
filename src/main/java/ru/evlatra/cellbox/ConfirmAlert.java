/*
 * Confirmation alert with Yes and No commands that waits until the user answers or dismiss is
 * called. commandAction records the chosen command's type. run blocks its calling thread, polling
 * every 10 ms until a result is set or dismissed is true. getResult then gives Command.OK for Yes,
 * Command.BACK for No, or 0 if there was no answer.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmAlert extends Alert 
  implements Runnable, CommandListener {
  private Command yesCommand = new Command(Messages.getMessage("YES"), Command.OK, 1);
  private Command noCommand = new Command(Messages.getMessage("NO"), Command.BACK, 1);
  // 0 until a command is chosen, then the chosen command's type
  private volatile int result = 0;
  private volatile boolean dismissed;

  public ConfirmAlert(String text) {
    super(text);

    setString(text);
    setTimeout(Alert.FOREVER);
    setType(AlertType.CONFIRMATION);

    addCommand(yesCommand);
    addCommand(noCommand);
    setCommandListener(this);
    dismissed=false;
  }

  public final void commandAction(Command c, Displayable s) {
    // Both command types are nonzero, so either choice ends the polling loop in run.
    result = c.getCommandType();
  }

  public final void run() {
    for (;;) {
      if (result != 0 || dismissed) {
        break;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException ie) {
        // An interrupt ends the wait early, leaving result at 0 if no command was chosen.
        return;
      }
    }
  }

  public synchronized final int getResult() {
    return result;
  }

  public synchronized final void dismiss() {
    dismissed = true;
  }
}
