/*
 * Dialog that passes its frame, title and modal flag to ButtonDialog and ignores every action
 * event it receives.
 */
import java.awt.Frame;
import java.awt.event.ActionEvent;

public final class NoOpActionListener extends ButtonDialog
{
  public NoOpActionListener(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
  }

  public final void actionPerformed(ActionEvent event)
  {
  }
}
