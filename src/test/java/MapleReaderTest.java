/*
 * Checks the Maple plot reader, which ArraySorter.readMaple takes either as a file path or as a
 * BufferedReader. The read helper feeds it text through a StringReader, so a plot can be written
 * inline in a test. The saddle file must give a grid, a curve and a point set, and inline POLYGONS
 * must give one face with its RGB colour. Uneven grid rows and unbalanced parentheses must give
 * null.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

/**
 * Reading Maple plot data from a file and from text.
 */
class MapleReaderTest {

  /**
   * Wraps the text so that the parser used for files runs on a string, with no file on disk.
   */
  private static Geometry[] read(final String text) {
    return ArraySorter.readMaple(new BufferedReader(new StringReader(text)));
  }

  @Test
  void readsTheGridCurveAndPointsOfTheSaddle() {
    final Geometry[] geometries = ArraySorter.readMaple("models/saddle.mpl");
    assertEquals(3, geometries.length);
    final BasePlot grid = (BasePlot) geometries[0];
    assertEquals("saddle", grid.getName());
    assertEquals(9, grid.pointCount);
    assertArrayEquals(new double[] {-1, 1, -1}, grid.points[2].data);
    assertArrayEquals(new double[] {0, 0, 0}, grid.points[4].data);
    // Nine points make a 3 by 3 grid, and that grid holds 2 by 2 quads; the first quad runs 0, 1
    // along one row and then 4, 3 back along the next.
    assertEquals(4, grid.faceCount);
    assertArrayEquals(new int[] {0, 1, 4, 3}, grid.faceIndices[0].data);
    final BasePlot curve = (BasePlot) geometries[1];
    assertEquals(5, curve.pointCount);
    assertArrayEquals(new int[] {0, 1, 2, 3, 4}, curve.polylines[0].data);
    assertEquals(Color.red, curve.defaultPolylineColor);
    assertEquals(3, ((BasePlot) geometries[2]).pointCount);
  }

  @Test
  void readsInlinePolygons() {
    final Geometry[] geometries = read("PLOT3D(POLYGONS([[0,0,0],[1,0,0],[1,1,.5e1]],"
        + "COLOUR(RGB, 0, 0, 1)), VIEW(0..1, 0..1, DEFAULT))");
    final BasePlot polygon = (BasePlot) geometries[0];
    assertEquals(1, geometries.length);
    assertEquals(3, polygon.pointCount);
    // .5e1 is 5 written with a leading dot and an exponent, so the number parser must accept both
    // forms.
    assertArrayEquals(new double[] {1, 1, 5}, polygon.points[2].data);
    assertArrayEquals(new int[] {0, 1, 2}, polygon.faceIndices[0].data);
    assertEquals(Color.blue, polygon.fillColor);
  }

  @Test
  void brokenOrMissingPlotsGiveNull() {
    assertNull(read("PLOT3D(GRID(1..2, 1..2, [[0, 0], [0]]))"), "grid rows of unequal length");
    assertNull(read("PLOT3D(POINTS([0, 0, 0])"), "a parenthesis left open");
    // A surplus closing parenthesis is rejected as well; it is not ignored once the plot has
    // ended.
    assertNull(read("PLOT3D(POINTS([0, 0, 0])))"), "one closed too many");
  }
}
