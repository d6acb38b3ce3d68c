import java.awt.Graphics;

/**
 * Drawing of wide lines and reflections of projected points.
 */
public final class PlottingKit {

  /**
   * Draws a line of the given pixel width as a filled quadrilateral around it.
   */
  public static void drawThickLine(final Graphics g, final int width, final int x1, final int y1,
      final int x2, final int y2) {
    final double dx = x2 - x1;
    final double dy = y2 - y1;
    final double length = Math.sqrt(dx * dx + dy * dy);
    if (length < 1.) {
      g.fillOval(x1 - width / 2, y1 - width / 2, width, width);
      return;
    }
    // The offset is perpendicular to the line and half the width long.
    final int ox = (int) Math.round(-dy / length * width / 2.);
    final int oy = (int) Math.round(dx / length * width / 2.);
    g.fillPolygon(new int[] {x1 + ox, x2 + ox, x2 - ox, x1 - ox},
        new int[] {y1 + oy, y2 + oy, y2 - oy, y1 - oy}, 4);
  }

  /**
   * Draws the closed outline of a polygon with lines of the given width.
   */
  public static void drawPolygonOutline(final Graphics g, final int width, final int[] x,
      final int[] y, final int count) {
    drawPolygonOutline(g, width, x, y, count, true);
  }

  /**
   * Draws the outline of a polygon with lines of the given width; closed adds the edge from the
   * last vertex back to the first.
   */
  public static void drawPolygonOutline(final Graphics g, final int width, final int[] x,
      final int[] y, final int count, final boolean closed) {
    final int edges = closed ? count : count - 1;
    for (int i = 0; i < edges; i++) {
      final int j = (i + 1) % count;
      drawThickLine(g, width, x[i], y[i], x[j], y[j]);
    }
  }

  /** Mirrors the point at the yz plane: x becomes -x. */
  public static void negateX(final PdVector src, final PdVector dst) {
    dst.copyFrom(src);
    dst.data[0] = -src.data[0];
  }

  /** Mirrors the point at the xz plane: y becomes -y. */
  public static void negateY(final PdVector src, final PdVector dst) {
    dst.copyFrom(src);
    dst.data[1] = -src.data[1];
  }

  /** Mirrors the point at the xy plane: z becomes -z. */
  public static void negateZ(final PdVector src, final PdVector dst) {
    dst.copyFrom(src);
    dst.data[2] = -src.data[2];
  }

  /** Mirrors the point at the origin. */
  public static void negateXYZ(final PdVector src, final PdVector dst) {
    dst.copyFrom(src);
    for (int i = 0; i < 3; i++)
      dst.data[i] = -src.data[i];
  }
}
