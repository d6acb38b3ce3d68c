/*
 * Checks ObjReader on the bundled cube, plain and gzip-compressed, and on OBJ text written to a
 * temporary file. Texture and normal references after slashes are skipped, negative indices count
 * back from the last vertex read, and l lines become polylines. A face naming a vertex that does
 * not exist, or a file with no vertices, makes the reader return null. ArraySorter.detectFormat
 * takes the format from the ending of the last path element, lower-cased, past a trailing .gz.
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
 * Reading Wavefront OBJ models and choosing the reader by the file name.
 */
class ObjReaderTest {

  @TempDir
  Path folder;

  private BasePlot read(final String text) throws IOException {
    final Path file = folder.resolve("model.obj");
    Files.writeString(file, text);
    return (BasePlot) new ObjReader().read(file.toString());
  }

  @Test
  void readsTheCubePlainAndCompressed() {
    for (final String path : new String[] {"models/cube.obj", "models/cube.obj.gz"}) {
      final BasePlot cube = Viewer.read(path);
      assertEquals("cube", cube.getName());
      assertEquals(8, cube.pointCount);
      assertEquals(6, cube.faceCount);
      assertArrayEquals(new int[] {0, 3, 2, 1}, cube.faceIndices[0].data);
      assertArrayEquals(new double[] {1, 1, 1}, cube.points[6].data);
    }
  }

  @Test
  void readsReferenceFormsNegativeIndicesAndLines() throws IOException {
    final BasePlot plot = read("# comment\nv 0 0 0\nv 1 0 0\nvt 0 0\nvn 0 0 1\nv 1 1 0\n"
        + "g part\nusemtl red\nf 1/1 2/1/1 3//1\nv 0 1 0\nf -4 -2 -1\nl 1 2 3 4\n");
    assertEquals(4, plot.pointCount);
    // 1/1, 2/1/1 and 3//1 keep only the vertex index before the first slash, which gives 0, 1 and
    // 2.
    assertArrayEquals(new int[] {0, 1, 2}, plot.faceIndices[0].data);
    // When the second face is read four vertices exist, so -4, -2 and -1 are vertices 0, 2 and 3.
    assertArrayEquals(new int[] {0, 2, 3}, plot.faceIndices[1].data);
    assertEquals(1, plot.polylineCount);
    assertArrayEquals(new int[] {0, 1, 2, 3}, plot.polylines[0].data);
  }

  @Test
  void brokenOrMissingFilesGiveNull() throws IOException {
    // Only three vertices exist, so index 5 is out of range.
    assertNull(read("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 5\n"), "a face naming a missing vertex");
    assertNull(read("# nothing\n"), "no vertices");
  }

  @Test
  void formatComesFromTheFileEnding() {
    assertEquals("obj", ArraySorter.detectFormat("testobjects/Apollonius2.obj.gz"));
    assertEquals("edg", ArraySorter.detectFormat("models/cube-wire.EDG"));
    assertEquals("byu", ArraySorter.detectFormat("c:\\mpl\\part.byu"));
    // .obj in a folder name does not count, because only the last path element is looked at.
    assertEquals("", ArraySorter.detectFormat("models.obj/readme"));
  }
}
