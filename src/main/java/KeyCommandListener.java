/*
 * Extends the AWT key listener with optional hooks whose defaults do nothing: no title, no owner
 * kept, and no command, key code or name accepted.
 */
import java.awt.event.KeyListener;

public interface KeyCommandListener extends KeyListener {
  default String getTitle() {
    return null;
  }

  default void setOwner(final Geometry geometry) {
  }

  default boolean handleCommand(final String command) {
    return false;
  }

  default void notifyClosed() {
  }

  default boolean acceptsKey(final int keyCode) {
    return false;
  }

  default boolean acceptsName(final String name) {
    return false;
  }

  default void openNewDisplay() {
  }
}
