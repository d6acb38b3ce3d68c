import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * Test helper: a canvas of 400 by 300 pixels showing the project's models, driven by the events a
 * user makes.
 */
final class Viewer {

  static BasePlot read(final String path) {
    return (BasePlot) new ObjReader().read(path);
  }

  /** A canvas with the geometries added, laid out, fitted and entered by the mouse. */
  static ViewerCanvas canvas(final Geometry... geometries) {
    final ViewerCanvas canvas = new ViewerCanvas(null, null);
    for (final Geometry geometry : geometries)
      canvas.addGeometry(geometry);
    canvas.setSize(400, 300);
    canvas.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
    canvas.fitView();
    canvas.mouseEntered(mouse(canvas, MouseEvent.MOUSE_ENTERED, 0, 0, 0));
    return canvas;
  }

  /** The scene drawn into an image of the canvas size. */
  static BufferedImage image(final ViewerCanvas canvas) {
    final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    canvas.paintScene(image.getGraphics());
    return image;
  }

  static MouseEvent mouse(final Component c, final int id, final int x, final int y, final int modifiers) {
    return new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1);
  }

  /** Presses the key, with shift if asked, and leaves it down. */
  static void press(final ViewerCanvas canvas, final int keyCode, final boolean shift) {
    canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
        shift ? InputEvent.SHIFT_DOWN_MASK : 0, keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  static void release(final ViewerCanvas canvas, final int keyCode) {
    canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
        keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  /** A click with the left button, CONTROL held if asked. */
  static void click(final ViewerCanvas canvas, final int x, final int y, final boolean control) {
    final int modifiers = control ? InputEvent.CTRL_DOWN_MASK : 0;
    canvas.mousePressed(mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y, modifiers));
    canvas.mouseReleased(mouse(canvas, MouseEvent.MOUSE_RELEASED, x, y, modifiers));
  }

  /** Presses at the first point, drags to the second in three steps and releases there. */
  static void drag(final ViewerCanvas canvas, final int x1, final int y1, final int x2, final int y2) {
    canvas.mousePressed(mouse(canvas, MouseEvent.MOUSE_PRESSED, x1, y1, 0));
    for (int i = 0; i <= 3; i++)
      canvas.mouseDragged(mouse(canvas, MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 3,
          y1 + (y2 - y1) * i / 3, 0));
    canvas.mouseReleased(mouse(canvas, MouseEvent.MOUSE_RELEASED, x2, y2, 0));
  }
}
