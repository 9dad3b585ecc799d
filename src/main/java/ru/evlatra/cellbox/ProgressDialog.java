package ru.evlatra.cellbox;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Alert shown while a long task runs; run adds dots to its text until stop or dismiss is called.
 * (MicroEmulator refuses every Gauge as an alert indicator, so the text shows the progress.)
 */
public final class ProgressDialog extends Alert implements Runnable {
  private String text;
  private boolean running = true;

  public ProgressDialog(String text) {
    super(text);

    this.text = text;
    // The body starts as the bare text, before run adds the dot line.
    setString(text);
    setTimeout(Alert.FOREVER);
    setType(AlertType.INFO);
  }

  public final void run() {
    // dots cycles from 0 to 9, so the dot line shows zero to nine dots, each step at least 100 ms
    // apart.
    for (int dots = 0; isRunning(); dots = (dots + 1) % 10) {
      StringBuffer progress = new StringBuffer(text).append('\n');
      for (int i = 0; i < dots; i++) {
        progress.append('.');
      }
      setString(progress.toString());
      try {
        Thread.sleep(100);
      } catch (InterruptedException ie) {
        return;
      }
    }
  }

  /**
   * Reads under the lock, so a stop from another thread is seen by the loop.
   */
  private synchronized boolean isRunning() {
    return running;
  }

  public synchronized final void stop() {
    running = false;
  }

  /**
   * Ends the loop and leaves the dialog for the home screen, which the task's caller set under
   * it.
   */
  public final void dismiss() {
    stop();
    CellBox.getDisplayManager().goHome();
  }
}
