import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
    Arrays.sort(indices, new Comparator() {
      public int compare(final Object a, final Object b) {
        return Double.compare(values[((Integer) a).intValue()], values[((Integer) b).intValue()]);
      }
    });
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
    try {
      try {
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
        final Vector points = new Vector();
        for (int i = 0; i < vertexCount; i++) {
          final double[] point = new double[3];
          for (int j = 0; j < 3; j++)
            point[j] = NumberReader.parseNumber(values[vertexStart + 3 * i + j]);
          points.addElement(point);
        }
        // Vertex numbers count from 1; a negative one is the last of its polygon.
        final Vector faces = new Vector();
        int polygonStart = entryStart;
        for (int i = entryStart; i < entryEnd; i++)
          if (values[i].startsWith("-")) {
            final int[] polygon = new int[i + 1 - polygonStart];
            for (int j = 0; j < polygon.length; j++)
              polygon[j] = Math.abs(Integer.parseInt(values[polygonStart + j])) - 1;
            faces.addElement(new IntVector(polygon));
            polygonStart = i + 1;
          }
        if (polygonStart < entryEnd)
          throw new IOException("the last polygon is not closed by a negative vertex number");
        return newGeometry(baseName(path), points, faces, new Vector());
      } finally {
        in.close();
      }
    } catch (IOException e) {
      Console.error("could not read model " + path + ": " + e.getMessage());
      return null;
    } catch (IllegalArgumentException e) {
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
    try {
      try {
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
      } finally {
        in.close();
      }
    } catch (IOException e) {
      Console.error("could not read model " + path + ": " + e.getMessage());
      return null;
    } catch (SAXException e) {
      Console.error("could not read model " + path + ": " + e.getMessage());
      return null;
    } catch (ParserConfigurationException e) {
      Console.error("could not read model " + path + ": " + e.getMessage());
      return null;
    } catch (IllegalArgumentException e) {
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
    final Vector coordinates = new Vector();
    final Vector pointElements = children(points, "p");
    for (int j = 0; j < pointElements.size(); j++) {
      final Element p = (Element) pointElements.elementAt(j);
      final double[] point = new double[3];
      final StringTokenizer tokens = new StringTokenizer(p.getTextContent());
      for (int i = 0; i < 3 && tokens.hasMoreTokens(); i++)
        point[i] = NumberReader.parseNumber(tokens.nextToken());
      coordinates.addElement(point);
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
  private static Vector jvxIndices(final Element parent, final String tag) {
    final Vector items = new Vector();
    final Vector elements = children(parent, tag);
    for (int j = 0; j < elements.size(); j++) {
      final Element item = (Element) elements.elementAt(j);
      final StringTokenizer tokens = new StringTokenizer(item.getTextContent());
      final int[] indices = new int[tokens.countTokens()];
      for (int i = 0; i < indices.length; i++)
        indices[i] = Integer.parseInt(tokens.nextToken());
      items.addElement(new IntVector(indices));
    }
    return items;
  }

  /**
   * Returns the colours of the items of a JVX point, face or line set if the set shows them
   * (color="show") and gives one per item, else null.
   */
  private static Color[] jvxPalette(final Element set, final int count) {
    final Vector colors = children(child(set, "colors"), "c");
    if (set == null || !"show".equals(set.getAttribute("color")) || colors.size() != count)
      return null;
    final Color[] palette = new Color[count];
    for (int i = 0; i < count; i++)
      palette[i] = jvxColor((Element) colors.elementAt(i), null);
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
    final Vector found = children(parent, tag);
    return found.isEmpty() ? null : (Element) found.elementAt(0);
  }

  /**
   * Returns the child elements of the parent with the tag; none if there is no parent.
   */
  private static Vector children(final Element parent, final String tag) {
    final Vector found = new Vector();
    if (parent == null)
      return found;
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && node.getNodeName().equals(tag))
        found.addElement(node);
    return found;
  }

  /**
   * Reads Maple plot data from a file path or URL, gzip-compressed or not, as
   * readMaple(BufferedReader) does; the geometries are named after the file unless the plot has a
   * title. Reports a missing or broken file through Console and returns null.
   */
  public static Geometry[] readMaple(final String path) {
    final InputStream in = openStream(path);
    if (in == null)
      return null;
    try {
      try {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        return parseMaple(readText(reader), baseName(path));
      } finally {
        in.close();
      }
    } catch (IOException e) {
      Console.error("could not read Maple plot " + path + ": " + e.getMessage());
      return null;
    } catch (IllegalArgumentException e) {
      Console.error("could not read Maple plot " + path + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Reads Maple plot data such as "PLOT3D(POLYGONS([[0,0,0],[1,0,0],[0,1,0]]))": each POLYGONS,
   * MESH, GRID, CURVES or POINTS object of a PLOT3D, or of a PLOT with z = 0, becomes a geometry,
   * in its COLOUR(RGB, r, g, b) and named by the TITLE where given. Other options are skipped.
   * Reports broken data through Console and returns null.
   */
  public static Geometry[] readMaple(final BufferedReader reader) {
    try {
      return parseMaple(readText(reader), "maple");
    } catch (IOException e) {
      Console.error("could not read Maple plot: " + e.getMessage());
      return null;
    } catch (IllegalArgumentException e) {
      Console.error("could not read Maple plot: " + e.getMessage());
      return null;
    }
  }

  /**
   * The tokens of Maple text: "..", numbers, names, strings in double or back quotes and single
   * marks. A number keeps no point that a second one follows, so "1..2" is a range.
   */
  private static final Pattern MAPLE_TOKEN = Pattern.compile(
      "\\.\\.|(\\d+(\\.(?!\\.)\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|\\w+|\"[^\"]*\"|`[^`]*`|\\S");

  /** The calls the Maple reader reads; it skips all others. */
  private static final String MAPLE_CALLS =
      "PLOT|PLOT3D|POLYGONS|MESH|GRID|CURVES|POINTS|COLOUR|COLOR|TITLE";

  /**
   * Returns the geometries of the plot in the text, named by its title or else by the name.
   */
  private static Geometry[] parseMaple(final String text, final String name) throws IOException {
    final Vector tokens = new Vector();
    final Matcher matcher = MAPLE_TOKEN.matcher(text);
    while (matcher.find())
      tokens.addElement(matcher.group());
    final int[] at = {0};
    final Object plot = mapleValue(tokens, at);
    while (at[0] < tokens.size())
      if (!((String) tokens.elementAt(at[0]++)).matches("[;:]"))
        throw new IOException("unbalanced parentheses or text after the plot");
    if (!mapleName(plot).startsWith("PLOT"))
      throw new IOException("no PLOT or PLOT3D");
    final Vector arguments = mapleArguments(plot);
    String title = name;
    Color color = null;
    for (int i = 0; i < arguments.size(); i++) {
      final Object argument = arguments.elementAt(i);
      if (mapleName(argument).equals("TITLE")
          && mapleArguments(argument).elementAt(0) instanceof String)
        title = (String) mapleArguments(argument).elementAt(0);
      color = mapleColor(argument, color);
    }
    final Vector geometries = new Vector();
    for (int i = 0; i < arguments.size(); i++) {
      final Object argument = arguments.elementAt(i);
      if (mapleName(argument).matches("POLYGONS|MESH|GRID|CURVES|POINTS"))
        geometries.addElement(mapleObject(mapleName(argument), mapleArguments(argument), title,
            color));
    }
    if (geometries.isEmpty())
      throw new IOException("no plot objects");
    final Geometry[] result = new Geometry[geometries.size()];
    geometries.copyInto(result);
    return result;
  }

  /**
   * Returns the geometry of a Maple plot object: points, polygons, curves or a grid or mesh of
   * quads, in its own colour or else the plot's colour where one is given.
   */
  private static BasePlot mapleObject(final String kind, final Vector arguments,
      final String name, final Color plotColor) throws IOException {
    Color color = plotColor;
    final Vector data = new Vector();
    for (int i = 0; i < arguments.size(); i++) {
      final Object argument = arguments.elementAt(i);
      if (argument instanceof Object[])
        color = mapleColor(argument, color);
      else if (argument != null)
        data.addElement(argument);
    }
    final boolean grid = kind.equals("GRID");
    if (data.size() < (grid ? 3 : 1))
      throw new IOException(kind + " lacks its data");
    final Vector points = new Vector();
    final Vector items = new Vector();
    int rowCount = 0;
    if (kind.equals("POINTS"))
      for (int i = 0; i < data.size(); i++)
        points.addElement(maplePoint(data.elementAt(i)));
    else if (kind.equals("POLYGONS") || kind.equals("CURVES"))
      for (int j = 0; j < data.size(); j++) {
        final Vector corners = mapleList(data.elementAt(j));
        final int[] indices = new int[corners.size()];
        for (int i = 0; i < indices.length; i++) {
          indices[i] = points.size();
          points.addElement(maplePoint(corners.elementAt(i)));
        }
        items.addElement(new IntVector(indices));
      }
    else {
      // A GRID gives the z values over x from a to b and y from c to d, a MESH the points.
      final Vector rows = mapleList(data.elementAt(grid ? 2 : 0));
      rowCount = rows.size();
      for (int u = 0; u < rowCount; u++) {
        final Vector row = mapleList(rows.elementAt(u));
        if (row.size() != mapleList(rows.elementAt(0)).size())
          throw new IOException("grid rows of unequal length");
        for (int v = 0; v < row.size(); v++)
          points.addElement(grid ? new double[] {mapleSample(data.elementAt(0), u, rowCount),
              mapleSample(data.elementAt(1), v, row.size()), mapleNumber(row.elementAt(v))}
              : maplePoint(row.elementAt(v)));
      }
    }
    final BasePlot geometry = newGeometry(name, points,
        kind.equals("POLYGONS") ? items : new Vector(),
        kind.equals("CURVES") ? items : new Vector());
    if (rowCount > 0)
      geometry.makeGrid(rowCount, points.size() / rowCount, false, false);
    if (color != null && kind.equals("POINTS"))
      geometry.pointColor = color;
    else if (color != null && kind.equals("CURVES"))
      geometry.defaultPolylineColor = color;
    else if (color != null)
      geometry.fillColor = color;
    return geometry;
  }

  /**
   * Reads the value at tokens[at[0]] and moves past it: a number (Double), a range a..b
   * (double[2]), a list (Vector), a name or string (String) or a call (Object[] of its name and
   * its argument Vector). A call the reader does not know is skipped with its balanced parentheses
   * and gives null.
   */
  private static Object mapleValue(final Vector tokens, final int[] at) throws IOException {
    final Object value = mapleTerm(tokens, at);
    if (at[0] < tokens.size() && tokens.elementAt(at[0]).equals("..")) {
      at[0]++;
      return new double[] {mapleNumber(value), mapleNumber(mapleTerm(tokens, at))};
    }
    return value;
  }

  /**
   * Reads a value at tokens[at[0]] as mapleValue does, but no range.
   */
  private static Object mapleTerm(final Vector tokens, final int[] at) throws IOException {
    final String token = mapleToken(tokens, at);
    if (token.equals("-"))
      return Double.valueOf(-mapleNumber(mapleTerm(tokens, at)));
    if (token.matches("\\.?\\d.*"))
      return Double.valueOf(NumberReader.parseNumber(token));
    if (token.equals("["))
      return mapleSequence(tokens, at, "]");
    if (token.matches("\".*\"|`.*`"))
      return token.substring(1, token.length() - 1);
    if (!token.matches("\\w+"))
      throw new IOException("unexpected " + token);
    if (at[0] == tokens.size() || !tokens.elementAt(at[0]).equals("("))
      return token;
    at[0]++;
    if (token.matches(MAPLE_CALLS))
      return new Object[] {token, mapleSequence(tokens, at, ")")};
    for (int depth = 1; depth > 0;) {
      final String skipped = mapleToken(tokens, at);
      if (skipped.matches("[(\\[{]"))
        depth++;
      else if (skipped.matches("[)\\]}]"))
        depth--;
    }
    return null;
  }

  /**
   * Reads one value or more, separated by commas, up to the closing mark.
   */
  private static Vector mapleSequence(final Vector tokens, final int[] at,
      final String close) throws IOException {
    final Vector values = new Vector();
    while (true) {
      values.addElement(mapleValue(tokens, at));
      final String token = mapleToken(tokens, at);
      if (token.equals(close))
        return values;
      if (!token.equals(","))
        throw new IOException("unbalanced parentheses: " + token + " where , or " + close
            + " belongs");
    }
  }

  /**
   * Returns tokens[at[0]] and moves past it.
   */
  private static String mapleToken(final Vector tokens, final int[] at) throws IOException {
    if (at[0] == tokens.size())
      throw new IOException("unbalanced parentheses: the text ends inside the plot");
    return (String) tokens.elementAt(at[0]++);
  }

  /**
   * Returns the name of a call read by mapleValue, "" for any other value.
   */
  private static String mapleName(final Object value) {
    return (value instanceof Object[]) ? (String) ((Object[]) value)[0] : "";
  }

  /**
   * Returns the arguments of a call read by mapleValue.
   */
  private static Vector mapleArguments(final Object call) {
    return (Vector) ((Object[]) call)[1];
  }

  /**
   * Returns the colour of a call COLOUR(RGB, r, g, b) or COLOR(RGB, r, g, b), components 0 to
   * 1; the given colour for any other value.
   */
  private static Color mapleColor(final Object value, final Color otherwise) throws IOException {
    if (!mapleName(value).matches("COLOU?R") || !"RGB".equals(mapleArguments(value).elementAt(0)))
      return otherwise;
    final Vector arguments = mapleArguments(value);
    if (arguments.size() < 4)
      throw new IOException("COLOUR(RGB, ...) needs three components");
    return new Color((float) mapleNumber(arguments.elementAt(1)),
        (float) mapleNumber(arguments.elementAt(2)), (float) mapleNumber(arguments.elementAt(3)));
  }

  /**
   * Returns the point [x, y, z], or [x, y] with z = 0.
   */
  private static double[] maplePoint(final Object value) throws IOException {
    final Vector coordinates = mapleList(value);
    if (coordinates.size() < 2 || coordinates.size() > 3)
      throw new IOException("a point needs two or three coordinates");
    final double[] point = new double[3];
    for (int i = 0; i < coordinates.size(); i++)
      point[i] = mapleNumber(coordinates.elementAt(i));
    return point;
  }

  /**
   * Returns sample i of count samples evenly spaced over the range, both ends included.
   */
  private static double mapleSample(final Object range, final int i, final int count)
      throws IOException {
    if (!(range instanceof double[]))
      throw new IOException("GRID needs ranges such as 1..2");
    final double[] ends = (double[]) range;
    return ends[0] + (ends[1] - ends[0]) * i / Math.max(1, count - 1);
  }

  private static Vector mapleList(final Object value) throws IOException {
    if (!(value instanceof Vector))
      throw new IOException("a list [...] is missing");
    return (Vector) value;
  }

  private static double mapleNumber(final Object value) throws IOException {
    if (!(value instanceof Double))
      throw new IOException("a number is missing");
    return ((Double) value).doubleValue();
  }

  /**
   * Returns the rest of the text of the reader, each line ended by a line feed.
   */
  private static String readText(final BufferedReader reader) throws IOException {
    final StringBuffer text = new StringBuffer();
    String line;
    while ((line = reader.readLine()) != null)
      text.append(line).append('\n');
    return text.toString();
  }

  /**
   * Returns a geometry of the points, with faces and polylines given by 0-based indices into
   * them. Throws if there are no points or an index lies outside them. The readers build their
   * geometries with it.
   */
  static BasePlot newGeometry(final String name, final Vector points, final Vector faces,
      final Vector lines) throws IOException {
    if (points.isEmpty())
      throw new IOException("no points");
    for (int k = 0; k < 2; k++) {
      final Vector items = (k == 0) ? faces : lines;
      for (int i = 0; i < items.size(); i++) {
        final IntVector item = (IntVector) items.elementAt(i);
        for (int j = 0; j < item.data.length; j++) {
          final int index = item.data[j];
          if (index < 0 || index >= points.size())
            throw new IOException("index " + index + " (from 0) lies outside the "
                + points.size() + " points");
        }
      }
    }
    final BasePlot geometry = new BasePlot(3);
    geometry.setName(name);
    geometry.setPointCount(points.size());
    for (int i = 0; i < points.size(); i++)
      System.arraycopy((double[]) points.elementAt(i), 0, geometry.points[i].data, 0, 3);
    geometry.faceIndices = new IntVector[faces.size()];
    faces.copyInto(geometry.faceIndices);
    geometry.faceCount = geometry.faceCapacity = faces.size();
    final IntVector[] polylines = new IntVector[lines.size()];
    lines.copyInto(polylines);
    geometry.setPolylines(polylines);
    return geometry;
  }
}
