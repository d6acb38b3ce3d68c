import java.awt.event.ActionEvent;

/**
 * Receives action events and does nothing with them.
 */
public final class NoOpActionListener extends ButtonDialog
{
  public final void actionPerformed(ActionEvent event)
  {
  }
}
