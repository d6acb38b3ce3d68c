import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

/**
 * A panel shown beside a named object, and the border panel drawn around a canvas.
 */
public class Element extends Panel {

  /**
   * Draws a raised grey border of the given width along the edges of the canvas.
   */
  public static void drawPanel(final ViewerCanvas canvas, final Graphics g, final int width) {
    final Dimension d = canvas.getSize();
    g.setColor(Color.gray);
    for (int i = 0; i < width; i++)
      g.draw3DRect(i, i, d.width - 1 - 2 * i, d.height - 1 - 2 * i, true);
  }
}
