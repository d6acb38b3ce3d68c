/*
 * Drives the popup menu of a ViewerCanvas shown in an AppFrame. A right-button press builds the
 * menu items, and an ActionEvent whose source is one of popupItems plays the part of choosing that
 * item. One test picks a drag mode and opens a New Display that shares the cube. It then checks
 * that an edit to the cube reaches the second window and closes only that window. The other test
 * fires About on the event thread, polls the open windows until the dialog appears, and then hides
 * it with its button.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The popup menu's New Display, Close and About items.
 */
class MenuTest {

  /**
   * The fields are rebuilt for each test, so every test starts with a new cube, canvas and frame.
   */
  private final BasePlot cube = Viewer.read("models/cube.obj");
  private final ViewerCanvas canvas = new ViewerCanvas(null, null);
  private final AppFrame frame = new AppFrame(canvas, "jvLite", null);

  /** Opens the popup menu on the shown canvas, which builds its items. */
  private static void openMenu(final ViewerCanvas target) {
    // The popup-trigger flag set to true, together with BUTTON3, makes this press at (50, 50) a
    // right-button popup request.
    target.processMouseEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0L, 0, 50, 50, 1, true,
        MouseEvent.BUTTON3));
  }

  private static void choose(final ViewerCanvas target, final int i) {
    openMenu(target);
    // Indices into popupItems are positions in the menu as built, so they follow the order of the
    // menu's items.
    target.actionPerformed(new ActionEvent(target.popupItems[i], ActionEvent.ACTION_PERFORMED, ""));
  }

  private void show() {
    canvas.addGeometry(cube);
    frame.setSize(400, 300);
    frame.setVisible(true);
  }

  @AfterEach
  void close() {
    // Disposing every window keeps the frames of one test out of the frame searches of the next.
    for (final Window window : Window.getWindows())
      window.dispose();
  }

  @Test
  void modeItemsNewDisplayAndClose() {
    show();
    choose(canvas, 2);
    assertEquals(3, canvas.savedMode, "Translate is the mode of the next drags");
    choose(canvas, 4);
    ViewerCanvas other = null;
    // The new window is found as the showing frame, other than the first one, whose first
    // component is a canvas.
    for (final Frame f : Frame.getFrames())
      if (f != frame && f.isShowing() && f.getComponent(0) instanceof ViewerCanvas)
        other = (ViewerCanvas) f.getComponent(0);
    assertNotNull(other, "a second frame shows a canvas");
    assertSame(cube, other.getGeometries()[0], "the same geometry, not a copy");
    assertNotSame(canvas.selected, other.selected);

    // The cube had 8 points and 6 faces. One added vertex, at index 8, and one triangle using it
    // make 9 points and 7 faces.
    cube.appendVertex(new PdVector(2., 2., 2.));
    cube.appendPolygon(new IntVector(new int[] {6, 5, 8}));
    cube.update(cube);
    assertEquals(7, other.scene.findItem(cube).faceCount, "the other window follows the update");
    assertEquals(9, canvas.selected.pointCount);

    final Frame otherFrame = other.getOwnerFrame();
    // Item 10 closes the window it was chosen in, and the first frame stays displayable.
    choose(other, 10);
    assertFalse(otherFrame.isDisplayable(), "Close disposes the frame");
    assertTrue(frame.isDisplayable());
  }

  @Test
  void aboutDialogHidesWithItsButton() throws Exception {
    show();
    openMenu(canvas);
    // Queued with invokeLater so that the test thread is free to look for the dialog while the
    // event thread runs the About action.
    EventQueue.invokeLater(() -> canvas.actionPerformed(
        new ActionEvent(canvas.popupItems[9], ActionEvent.ACTION_PERFORMED, "")));
    AboutDialog about = null;
    // Polls every 100 ms for up to 50 rounds, about five seconds, until a visible AboutDialog
    // turns up.
    for (int i = 0; i < 50 && about == null; i++) {
      Thread.sleep(100);
      for (final Window window : Window.getWindows())
        if (window instanceof AboutDialog && window.isVisible())
          about = (AboutDialog) window;
    }
    assertNotNull(about, "About shows its dialog");
    final AboutDialog dialog = about;
    // invokeAndWait returns only after the button's action has run, so the visibility check that
    // follows sees its effect.
    EventQueue.invokeAndWait(() -> dialog.actionPerformed(
        new ActionEvent(dialog.hideButton, ActionEvent.ACTION_PERFORMED, "")));
    assertFalse(dialog.isVisible());
  }
}
