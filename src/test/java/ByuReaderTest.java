/*
 * Reads the cube in Movie.BYU form through ArraySorter.readByu and checks the name, the point and
 * face counts, one coordinate and the 0-based face indices; a copy cut short gives null instead of
 * a geometry.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading Movie.BYU models.
 */
class ByuReaderTest {

  @TempDir
  Path folder;

  @Test
  void readsTheCubeWhoseNumbersRunTogether() {
    final BasePlot cube = (BasePlot) ArraySorter.readByu("models/cube.byu");
    assertEquals("cube", cube.getName());
    assertEquals(8, cube.pointCount);
    assertArrayEquals(new double[] {1, -1, -1}, cube.points[1].data);
    assertEquals(6, cube.faceCount);
    assertArrayEquals(new int[] {0, 3, 2, 1}, cube.faceIndices[0].data);
    assertArrayEquals(new int[] {3, 0, 4, 7}, cube.faceIndices[5].data);
  }

  @Test
  void brokenOrMissingFilesGiveNull() throws IOException {
    final String cube = Files.readString(Path.of("models/cube.byu"));
    final Path file = folder.resolve("broken.byu");
    // Dropping the last 30 characters truncates the data the reader expects; the copy is written
    // to a JUnit temporary folder.
    Files.writeString(file, cube.substring(0, cube.length() - 30));
    assertNull(ArraySorter.readByu(file.toString()), "truncated");
  }
}
