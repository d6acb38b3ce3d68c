import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a Wavefront OBJ model, or an .edg wire model written the same way, into one geometry:
 * the vertices (v), the faces (f) and the polylines (l). Indices count from 1 in file order, or
 * back from the last vertex when negative; of a reference such as 3/1/2 only the vertex counts.
 * Comments (#) and all other statements are skipped.
 */
public class ObjReader {

  /**
   * Reads the model from a file path or URL, gzip-compressed or not. Reports a missing or broken
   * file through Console and returns null.
   */
  public Geometry read(final String path) {
    final InputStream in = ArraySorter.openStream(path);
    if (in == null)
      return null;
    final Vector vertices = new Vector();
    final Vector faces = new Vector();
    final Vector lines = new Vector();
    int lineNumber = 0;
    try {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
      String line;
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        final StringTokenizer tokens = new StringTokenizer(line);
        if (!tokens.hasMoreTokens())
          continue;
        final String keyword = tokens.nextToken();
        if (keyword.equals("v")) {
          final double[] v = new double[3];
          for (int i = 0; i < 3 && tokens.hasMoreTokens(); i++)
            v[i] = NumberReader.parseNumber(tokens.nextToken());
          vertices.addElement(v);
        } else if (keyword.equals("f") || keyword.equals("l")) {
          final IntVector element = new IntVector(tokens.countTokens());
          for (int i = 0; i < element.data.length; i++)
            element.data[i] = vertexIndex(tokens.nextToken(), vertices.size());
          if (element.data.length < (keyword.equals("f") ? 3 : 2))
            throw new IOException("too few vertices in '" + line + "'");
          (keyword.equals("f") ? faces : lines).addElement(element);
        }
      }
      reader.close();
      return ArraySorter.newGeometry(ArraySorter.baseName(path), vertices, faces, lines);
    } catch (IOException e) {
      Console.error("could not read model " + path + ", line " + lineNumber + ": " + e.getMessage());
      return null;
    } catch (NumberFormatException e) {
      Console.error("could not read model " + path + ", line " + lineNumber + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Returns the 0-based vertex index of a reference such as "3", "3/1", "3/1/2", "3//2" or "-1",
   * given the number of vertices read so far.
   */
  private static int vertexIndex(final String reference, final int count) throws IOException {
    final int slash = reference.indexOf('/');
    int index = Integer.parseInt(slash == -1 ? reference : reference.substring(0, slash));
    index = (index < 0) ? count + index : index - 1;
    if (index < 0 || index >= count)
      throw new IOException("vertex " + reference + " does not exist");
    return index;
  }
}
