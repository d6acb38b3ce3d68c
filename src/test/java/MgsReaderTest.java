/*
 * Checks MgsReader on Graphics3D text. Each Graphics3D expression becomes one group. In this
 * sample the group holds polygons, lines and points as separate BasePlots, in that order. The
 * sample covers comments in (* *), the *^ exponent and ` precision marks, nested lists holding
 * several polygons or lines, and colour directives that act on the primitives after them.
 * Unbalanced or mismatched brackets, or a null stream, must make read return null.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Reading Mathematica Graphics3D expressions written as text.
 */
class MgsReaderTest {

  private static Geometry[][] read(final String text) {
    // ISO-8859-1 maps each char below 256 to a single byte, so the ASCII sample reaches the reader
    // unchanged.
    return new MgsReader().read(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
  }

  @Test
  void readsPolygonsLinesAndPointsWithTheirColours() {
    final Geometry[][] groups = read("(* two groups *) Graphics3D[{EdgeForm[{RGBColor[0, 1, 0]}],\n"
        + "  {RGBColor[1, 0, 0], Polygon[{{0, 0, 0}, {1., 0, 0}, {0, 1.5*^-3, 0}}]},\n"
        + "  Polygon[{{{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}}, {{0, 0, 2}, {1, 0, 2}, {0, 1, 2}}}],\n"
        + "  GrayLevel[5*^-1], Line[{{-3.5, 0, 0}, {3.5`20., 0, 0}}], (* a comment *)\n"
        + "  Line[{{{0, 0, 0}, {0, 0, 1}}, {{1, 1, 1}, {2, 2, 2}, {3, 3, 3}}}],\n"
        + "  Hue[0], Point[{1, 2, 3}], Point[{{4, 5, 6}, {7, 8, 9}}]}, Boxed -> False]\n"
        + "Graphics3D[{Point[{0, 0, 0}]}]\n");
    assertEquals(2, groups.length);
    assertEquals(1, groups[1].length);
    final BasePlot polygons = (BasePlot) groups[0][0];
    assertEquals(3, polygons.faceCount);
    // The first polygon takes points 0 to 2, so the square from the second Polygon starts at point
    // 3 and the triangle after it at point 7.
    assertArrayEquals(new int[] {3, 4, 5, 6}, polygons.faceIndices[1].data);
    assertArrayEquals(new double[] {0, 1.5e-3, 0}, polygons.points[2].data);
    // Only the first polygon lies inside the sublist with RGBColor; the two after it get the
    // plot's default fill colour.
    assertArrayEquals(new Color[] {Color.red, polygons.fillColor, polygons.fillColor}, polygons.fillPalette);
    final BasePlot lines = (BasePlot) groups[0][1];
    assertEquals(3, lines.polylineCount);
    assertArrayEquals(new int[] {4, 5, 6}, lines.polylines[2].data);
    assertArrayEquals(new double[] {-3.5, 0, 0}, lines.points[0].data);
    // 3.5`20. carries a precision mark after the number, and the reader must drop that mark to
    // leave 3.5.
    assertEquals(3.5, lines.points[1].data[0]);
    // GrayLevel[5*^-1] is 0.5, and 0.5 times 255 rounds to 128 in each channel; the third polyline
    // is read after this directive.
    assertEquals(new Color(128, 128, 128), lines.polylinePalette[2]);
    final BasePlot points = (BasePlot) groups[0][2];
    assertEquals(3, points.pointCount);
    assertArrayEquals(new double[] {7, 8, 9}, points.points[2].data);
    // Hue[0] is red, and the first point read after it takes that colour.
    assertEquals(Color.red, points.pointPalette[0]);
  }

  @Test
  void unbalancedBracketsOrAMissingStreamGiveNull() {
    assertNull(read("Graphics3D[{Point[{0, 0, 0}]}"), "closing bracket missing");
    assertNull(read("Graphics3D[{Point[{0, 0, 0}]]]"), "wrong closing bracket");
    assertNull(read("Graphics3D[{Point[{0, 0, 0}]}]]"), "closing bracket too many");
    assertNull(new MgsReader().read(null));
  }
}
