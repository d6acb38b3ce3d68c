/*
 * Checks the JVX reader through ArraySorter.readJvx. A bundled model file must give its two
 * geometries with the points, faces, fill colours and polylines listed below. Files written into a
 * temporary folder show that XML left unbalanced, or a line naming a point past the end, makes the
 * reader return null instead of a partial result.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading JVX models.
 */
class JvxReaderTest {

  /**
   * JUnit makes a new temporary folder for each test, so the broken files are written outside the
   * models directory.
   */
  @TempDir
  Path folder;

  @Test
  void readsBothGeometriesWithoutFetchingTheDtd() {
    final Geometry[] geometries = ArraySorter.readJvx("models/pyramid.jvx");
    assertEquals(2, geometries.length);
    final BasePlot pyramid = (BasePlot) geometries[0];
    assertEquals("pyramid", pyramid.getName());
    assertEquals(5, pyramid.pointCount);
    assertArrayEquals(new double[] {0, 0, 1.5}, pyramid.points[4].data);
    assertEquals(5, pyramid.faceCount);
    assertArrayEquals(new int[] {0, 1, 4}, pyramid.faceIndices[1].data);
    assertEquals(new Color(102, 204, 255), pyramid.fillPalette[2]);
    final BasePlot ring = (BasePlot) geometries[1];
    assertEquals("ring", ring.getName());
    assertEquals(8, ring.pointCount);
    assertEquals(0, ring.faceCount);
    // The ring's single polyline repeats index 0 at its end, which closes the loop over its eight
    // points.
    assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 0}, ring.polylines[0].data);
  }

  @Test
  void malformedXmlOrAnIndexOutsideThePointsGivesNull() throws IOException {
    final String points = "<geometry name=\"a\"><pointSet dim=\"3\"><points><p>0 0 0</p><p>1 0 0</p>"
        + "</points></pointSet>";
    final Path file = folder.resolve("broken.jvx");
    Files.writeString(file, "<jvx-model><geometries>" + points + "</geometries></jvx-model>");
    assertNull(ArraySorter.readJvx(file.toString()), "geometry left open");
    Files.writeString(file, "<jvx-model><geometries>" + points
        + "<lineSet><lines><l>0 2</l></lines></lineSet></geometry></geometries></jvx-model>");
    // Indices count from zero, so with two points the index 2 lies one past the end.
    assertNull(ArraySorter.readJvx(file.toString()), "point 2 of 2");
  }
}
