import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
  *   Dialog which the console runs in its flusher thread.
  */

public final class ConsoleFlusher extends ButtonDialog 
                                  implements Runnable, 
                                             ItemListener
{

  /**
   * Console runs this object in its flusher thread on the first append. run returns at once, so
   * that thread ends immediately.
   */
  public ConsoleFlusher(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
  }

  /**
   * Button events are ignored.
   */
  public final void actionPerformed(ActionEvent e) { 
  }

  /**
   * Nothing happens if item state changed.
   */
  public final void itemStateChanged(ItemEvent e) {
  }

  /**
   * Does nothing.
   */
  public final void run() {
  }

}
