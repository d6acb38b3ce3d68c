import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers: sorting by depth, flags, text splitting, reflection matrices, and opening and
 * reading model files. The readers report a missing or broken file through Console and return
 * null.
 */
public final class ArraySorter {

  /**
   * Fills order[0..n) with the indices of values[0..n) in ascending order of their values.
   */
  public static void sort(final int n, final double[] values, final int[] order) {
    final Integer[] indices = new Integer[n];
    for (int i = 0; i < n; i++)
      indices[i] = Integer.valueOf(i);
    Arrays.sort(indices, (a, b) -> Double.compare(values[a.intValue()], values[b.intValue()]));
    for (int i = 0; i < n; i++)
      order[i] = indices[i].intValue();
  }

  /**
   * Returns whether the bit is set in flags.
   */
  public static boolean hasFlag(final int flags, final int bit) {
    return (flags & bit) != 0;
  }

  /**
   * Splits the text at each separator; the parts may be empty.
   */
  public static String[] splitLines(final String text, final char separator) {
    int count = 1;
    for (int i = 0; i < text.length(); i++)
      if (text.charAt(i) == separator)
        count++;
    final String[] lines = new String[count];
    int start = 0;
    for (int i = 0; i < count; i++) {
      int end = text.indexOf(separator, start);
      if (end == -1)
        end = text.length();
      lines[i] = text.substring(start, end);
      start = end + 1;
    }
    return lines;
  }

  /**
   * Reads a vector from numbers separated by commas or blanks, such as "0,0,1"; null if the text
   * holds no number or something else.
   */
  public static PdVector parseVector(final String text) {
    final StringTokenizer tokens = new StringTokenizer(text, ", \t");
    final double[] values = new double[tokens.countTokens()];
    if (values.length == 0)
      return null;
    try {
      for (int i = 0; i < values.length; i++)
        values[i] = Double.parseDouble(tokens.nextToken());
    } catch (NumberFormatException e) {
      return null;
    }
    return new PdVector(values);
  }

  // Reflections, as 4x4 matrices acting on (x, y, z, 1)

  /**
   * Returns the reflection through the point p: x goes to 2p - x.
   */
  public static Matrix pointMatrix(final PdVector p) {
    final Matrix m = new Matrix(4);
    m.setIdentity();
    for (int i = 0; i < 3; i++) {
      m.data[i][i] = -1.;
      m.data[i][3] = 2. * p.data[i];
    }
    return m;
  }

  /**
   * Returns the reflection through the line through p with direction d, a half turn about it;
   * null if d has no length.
   */
  public static Matrix lineMatrix(final PdVector p, final PdVector d) {
    final PdVector u = PdVector.copyOf(d);
    u.ensureSize(3);
    if (!u.normalize())
      return null;
    // x goes to 2(p + u u.(x - p)) - x
    final Matrix m = new Matrix(4);
    m.setIdentity();
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++)
        m.data[i][j] = 2. * u.data[i] * u.data[j] - (i == j ? 1. : 0.);
      double t = 2. * p.data[i];
      for (int j = 0; j < 3; j++)
        t -= 2. * u.data[i] * u.data[j] * p.data[j];
      m.data[i][3] = t;
    }
    return m;
  }

  /**
   * Returns the reflection at the plane through a, b and c; null if they lie on a line.
   */
  public static Matrix planeMatrix(final PdVector a, final PdVector b, final PdVector c) {
    final PdVector n = PdVector.crossProduct(PdVector.difference(b, a), PdVector.difference(c, a));
    if (!n.normalize())
      return null;
    // x goes to x - 2 n n.(x - a)
    final double offset = n.data[0] * a.data[0] + n.data[1] * a.data[1] + n.data[2] * a.data[2];
    final Matrix m = new Matrix(4);
    m.setIdentity();
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++)
        m.data[i][j] -= 2. * n.data[i] * n.data[j];
      m.data[i][3] = 2. * offset * n.data[i];
    }
    return m;
  }

  // Model files

  /**
   * Returns the format of a model file name: its ending in lower case, after a ".gz" is taken
   * off, such as "obj" for "models/cube.obj.gz"; "" if it has none.
   */
  public static String detectFormat(final String name) {
    String file = name.toLowerCase();
    file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
    if (file.endsWith(".gz"))
      file = file.substring(0, file.length() - 3);
    final int dot = file.lastIndexOf('.');
    return (dot == -1) ? "" : file.substring(dot + 1);
  }

  /**
   * Opens a file path or a URL such as "file:/models/cube.obj" for reading; gzip-compressed data
   * is decompressed. Reports a failure through Console and returns null.
   */
  public static InputStream openStream(final String path) {
    try {
      final int colon = path.indexOf(':');
      // A scheme has two letters or more; "C:" is a drive.
      final InputStream raw = (colon > 1 && path.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
          ? new URL(path).openStream() : new FileInputStream(path);
      final BufferedInputStream in = new BufferedInputStream(raw);
      in.mark(2);
      final int first = in.read();
      final int second = in.read();
      in.reset();
      // Gzip data starts with the bytes 0x1f 0x8b.
      if (first == 0x1f && second == 0x8b)
        return new GZIPInputStream(in);
      return in;
    } catch (IOException e) {
      Console.error("could not open model " + path + ": " + e);
      return null;
    }
  }

  /**
   * Returns the file name of a path without its directories and endings, such as "cube" for
   * "models/cube.obj.gz"; it names the geometry read from it.
   */
  public static String baseName(final String path) {
    String file = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    final int dot = file.indexOf('.');
    return (dot > 0) ? file.substring(0, dot) : file;
  }

  /**
   * Reads a Movie.BYU model from a file path or URL, gzip-compressed or not, into one geometry of
   * polygon faces; all its parts go into it. Reports a missing or broken file through Console and
   * returns null.
   */
  public static Geometry readByu(final String path) {
    final InputStream in = openStream(path);
    if (in == null)
      return null;
    try (in) {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
      // The header is one line: parts, vertices, polygons, connectivity entries and sometimes a
      // fifth number that does not count.
      final String headerLine = reader.readLine();
      final String[] header = byuValues(headerLine == null ? "" : headerLine);
      final String[] values = byuValues(readText(reader));
      if (header.length < 4)
        throw new IOException("the header needs four numbers");
      // The parts, two polygon numbers each, are skipped.
      final int vertexStart = 2 * Integer.parseInt(header[0]);
      final int vertexCount = Integer.parseInt(header[1]);
      final int entryStart = vertexStart + 3 * vertexCount;
      final int entryEnd = entryStart + Integer.parseInt(header[3]);
      if (values.length < entryEnd)
        throw new IOException("fewer values than the header counts");
      final List<double[]> points = new ArrayList<>();
      for (int i = 0; i < vertexCount; i++) {
        final double[] point = new double[3];
        for (int j = 0; j < 3; j++)
          point[j] = NumberReader.parseNumber(values[vertexStart + 3 * i + j]);
        points.add(point);
      }
      // Vertex numbers count from 1; a negative one is the last of its polygon.
      final List<IntVector> faces = new ArrayList<>();
      int polygonStart = entryStart;
      for (int i = entryStart; i < entryEnd; i++)
        if (values[i].startsWith("-")) {
          final int[] polygon = new int[i + 1 - polygonStart];
          for (int j = 0; j < polygon.length; j++)
            polygon[j] = Math.abs(Integer.parseInt(values[polygonStart + j])) - 1;
          faces.add(new IntVector(polygon));
          polygonStart = i + 1;
        }
      if (polygonStart < entryEnd)
        throw new IOException("the last polygon is not closed by a negative vertex number");
      return newGeometry(baseName(path), points, faces, new ArrayList<>());
    } catch (IOException | IllegalArgumentException e) {
      Console.error("could not read model " + path + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Splits BYU text into its numbers: at blanks, and before a sign that does not follow an
   * exponent mark, since fixed-width fields run together as in "1.00000E+00-1.00000E+00".
   */
  private static String[] byuValues(final String text) {
    final String trimmed = text.trim();
    return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+|(?<=[^Ee\\s])(?=[+-])");
  }

  /**
   * Reads a JVX model from a file path or URL, gzip-compressed or not: each geometry element
   * becomes a geometry with its name, points, faces, polylines and colours. Reports a missing or
   * broken file through Console and returns null.
   */
  public static Geometry[] readJvx(final String path) {
    final InputStream in = openStream(path);
    if (in == null)
      return null;
    try (in) {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The DTD named in the header is not fetched: there may be no network.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      final NodeList elements =
          factory.newDocumentBuilder().parse(in).getElementsByTagName("geometry");
      if (elements.getLength() == 0)
        throw new IOException("no geometry");
      final Geometry[] geometries = new Geometry[elements.getLength()];
      for (int i = 0; i < geometries.length; i++)
        geometries[i] = readJvxGeometry((Element) elements.item(i), baseName(path));
      return geometries;
    } catch (IOException | SAXException | ParserConfigurationException
        | IllegalArgumentException e) {
      Console.error("could not read model " + path + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Reads one geometry element of a JVX model; its indices count from 0.
   */
  private static BasePlot readJvxGeometry(final Element element, final String fileName)
      throws IOException {
    final Element pointSet = child(element, "pointSet");
    final Element points = child(pointSet, "points");
    final Element faceSet = child(element, "faceSet");
    final Element faces = child(faceSet, "faces");
    final Element lineSet = child(element, "lineSet");
    final Element lines = child(lineSet, "lines");
    final List<double[]> coordinates = new ArrayList<>();
    for (final Element p : children(points, "p")) {
      final double[] point = new double[3];
      final StringTokenizer tokens = new StringTokenizer(p.getTextContent());
      for (int i = 0; i < 3 && tokens.hasMoreTokens(); i++)
        point[i] = NumberReader.parseNumber(tokens.nextToken());
      coordinates.add(point);
    }
    final String name = element.getAttribute("name");
    final BasePlot geometry = newGeometry(name.isEmpty() ? fileName : name, coordinates,
        jvxIndices(faces, "f"), jvxIndices(lines, "l"));
    geometry.pointColor = jvxColor(child(points, "color"), geometry.pointColor);
    geometry.fillColor = jvxColor(child(faces, "color"), geometry.fillColor);
    geometry.defaultPolylineColor = jvxColor(child(lines, "color"), geometry.defaultPolylineColor);
    geometry.pointPalette = jvxPalette(pointSet, geometry.pointCount);
    geometry.useItemColors = geometry.pointPalette != null;
    geometry.fillPalette = jvxPalette(faceSet, geometry.faceCount);
    geometry.useFillPalette = geometry.fillPalette != null;
    geometry.polylinePalette = jvxPalette(lineSet, geometry.polylineCount);
    geometry.usePolylinePalette = geometry.polylinePalette != null;
    return geometry;
  }

  /**
   * Returns the indices, separated by blanks, of each child element with the tag.
   */
  private static List<IntVector> jvxIndices(final Element parent, final String tag) {
    final List<IntVector> items = new ArrayList<>();
    for (final Element item : children(parent, tag)) {
      final StringTokenizer tokens = new StringTokenizer(item.getTextContent());
      final int[] indices = new int[tokens.countTokens()];
      for (int i = 0; i < indices.length; i++)
        indices[i] = Integer.parseInt(tokens.nextToken());
      items.add(new IntVector(indices));
    }
    return items;
  }

  /**
   * Returns the colours of the items of a JVX point, face or line set if the set shows them
   * (color="show") and gives one per item, else null.
   */
  private static Color[] jvxPalette(final Element set, final int count) {
    final List<Element> colors = children(child(set, "colors"), "c");
    if (set == null || !"show".equals(set.getAttribute("color")) || colors.size() != count)
      return null;
    final Color[] palette = new Color[count];
    for (int i = 0; i < count; i++)
      palette[i] = jvxColor(colors.get(i), null);
    return palette;
  }

  /**
   * Returns the colour of a JVX color or c element, components 0 to 255 of type rgb (the
   * default), rgba or grey; the given colour if there is no element.
   */
  private static Color jvxColor(final Element element, final Color otherwise) {
    if (element == null)
      return otherwise;
    final StringTokenizer tokens = new StringTokenizer(element.getTextContent());
    final int[] components = new int[3];
    for (int i = 0; i < 3 && tokens.hasMoreTokens(); i++)
      components[i] = (int) NumberReader.parseNumber(tokens.nextToken());
    if (element.getAttribute("type").equals("grey"))
      return new Color(components[0], components[0], components[0]);
    return new Color(components[0], components[1], components[2]);
  }

  /**
   * Returns the first child element of the parent with the tag; null if there is none or no
   * parent.
   */
  private static Element child(final Element parent, final String tag) {
    final List<Element> found = children(parent, tag);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Returns the child elements of the parent with the tag; none if there is no parent.
   */
  private static List<Element> children(final Element parent, final String tag) {
    final List<Element> found = new ArrayList<>();
    if (parent == null)
      return found;
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && node.getNodeName().equals(tag))
        found.add((Element) node);
    return found;
  }

  public static Geometry[] readMaple(final String path) {
    Console.error("Maple plots are not readable yet: " + path);
    return null;
  }

  public static Geometry[] readMaple(final BufferedReader reader) {
    Console.error("Maple plots are not readable yet");
    return null;
  }

  /**
   * Returns the rest of the text of the reader, each line ended by a line feed.
   */
  private static String readText(final BufferedReader reader) throws IOException {
    final StringBuilder text = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null)
      text.append(line).append('\n');
    return text.toString();
  }

  /**
   * Returns a geometry of the points, with faces and polylines given by 0-based indices into
   * them. Throws if there are no points or an index lies outside them.
   */
  private static BasePlot newGeometry(final String name, final List<double[]> points,
      final List<IntVector> faces, final List<IntVector> lines) throws IOException {
    if (points.isEmpty())
      throw new IOException("no points");
    for (final List<IntVector> items : List.of(faces, lines))
      for (final IntVector item : items)
        for (final int index : item.data)
          if (index < 0 || index >= points.size())
            throw new IOException("index " + index + " (from 0) lies outside the "
                + points.size() + " points");
    final BasePlot geometry = new BasePlot(3);
    geometry.setName(name);
    geometry.setPointCount(points.size());
    for (int i = 0; i < points.size(); i++)
      System.arraycopy(points.get(i), 0, geometry.points[i].data, 0, 3);
    geometry.faceIndices = faces.toArray(new IntVector[0]);
    geometry.faceCount = geometry.faceCapacity = faces.size();
    geometry.setPolylines(lines.toArray(new IntVector[0]));
    return geometry;
  }
}
