import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads 3D graphics written as text: Mathematica Graphics3D[...] expressions. Each expression is
 * one group; of its first argument, an arbitrarily nested list, the Polygon, Line and Point
 * primitives with explicit coordinates become up to three geometries (faces, polylines, points),
 * coloured by the RGBColor, GrayLevel and Hue directives before them in the same list or an
 * enclosing one. Other directives, primitives and options are skipped with their brackets, as are
 * (* comments *).
 */
public class MgsReader {

  /** Kinds of parsed nodes. */
  private static final int LIST = 0;
  private static final int CALL = 1;
  private static final int NUMBER = 2;
  private static final int OTHER = 3;

  /** Kinds of primitives, the index into the shapes of a group. */
  private static final int POLYGON = 0;
  private static final int LINE = 1;
  private static final int POINT = 2;
  private static final String[] NAMES = {"polygons", "lines", "points"};

  /** A parsed expression: a {list}, a call head[items], a number, or anything else. */
  private static final class Node {
    final int kind;
    final String head;
    final double value;
    final Vector items;

    Node(final int kind, final String head, final double value, final Vector items) {
      this.kind = kind;
      this.head = head;
      this.value = value;
      this.items = items;
    }
  }

  /** The primitives of one kind in a group: per shape its corners and colour, null for the default. */
  private static final class Shapes {
    final Vector corners = new Vector();
    final Vector colors = new Vector();
  }

  private String text;
  private int position;

  /**
   * Reads all Graphics3D expressions of the stream, one group of geometries each, and closes the
   * stream. Reports unbalanced brackets or a file without Graphics3D through Console and returns
   * null, also for a null stream (one that could not be opened).
   */
  public Geometry[][] read(final InputStream in) {
    if (in == null)
      return null;
    final Vector groups = new Vector();
    try {
      final InputStreamReader reader = new InputStreamReader(in, "ISO-8859-1");
      final StringBuffer buffer = new StringBuffer();
      final char[] chunk = new char[4096];
      for (int count = reader.read(chunk); count != -1; count = reader.read(chunk))
        buffer.append(chunk, 0, count);
      text = buffer.toString();
      in.close();
      position = 0;
      skipBlank();
      while (position < text.length()) {
        final Node node = parseTerm();
        if (node.kind == CALL && node.head.equals("Graphics3D"))
          groups.addElement(toGroup(node));
        skipBlank();
      }
    } catch (IOException e) {
      Console.error("could not read MGS model: " + e.getMessage());
      return null;
    } catch (NumberFormatException e) {
      Console.error("could not read MGS model: " + e.getMessage());
      return null;
    }
    if (groups.isEmpty()) {
      Console.error("no Graphics3D in MGS model");
      return null;
    }
    final Geometry[][] result = new Geometry[groups.size()][];
    groups.copyInto(result);
    return result;
  }

  /**
   * Returns the geometries of the primitives in the first argument of a Graphics3D call.
   */
  private static Geometry[] toGroup(final Node graphics) throws IOException {
    final Shapes[] group = {new Shapes(), new Shapes(), new Shapes()};
    if (!graphics.items.isEmpty())
      collect((Node) graphics.items.elementAt(0), null, group);
    final Vector geometries = new Vector();
    for (int kind = POLYGON; kind <= POINT; kind++)
      if (!group[kind].corners.isEmpty())
        geometries.addElement(toGeometry(kind, group[kind]));
    final Geometry[] result = new Geometry[geometries.size()];
    geometries.copyInto(result);
    return result;
  }

  /**
   * Adds the primitives of the node, drawn in the given colour, to the group and returns the colour
   * for the nodes after it; a list keeps the colours set inside it to itself.
   */
  private static Color collect(final Node node, final Color color, final Shapes[] group) {
    if (node.kind == LIST) {
      Color current = color;
      for (int i = 0; i < node.items.size(); i++)
        current = collect((Node) node.items.elementAt(i), current, group);
      return color;
    }
    if (node.kind != CALL)
      return color;
    if (node.head.equals("RGBColor") || node.head.equals("GrayLevel") || node.head.equals("Hue")) {
      final Color directive = toColor(node);
      return (directive == null) ? color : directive;
    }
    final int kind = node.head.equals("Polygon") ? POLYGON : node.head.equals("Line") ? LINE
        : node.head.equals("Point") ? POINT : -1;
    if (kind == -1 || node.items.isEmpty())
      return color;
    final Node argument = (Node) node.items.elementAt(0);
    final double[][] corners = corners(argument);
    final int minimum = (kind == POLYGON) ? 3 : 2;
    if (kind == POINT) {
      final double[] point = coordinates(argument);
      if (point != null)
        add(group[kind], new double[][] {point}, 1, color);
      else if (corners != null)
        for (int i = 0; i < corners.length; i++)
          add(group[kind], new double[][] {corners[i]}, 1, color);
    } else if (corners != null) {
      add(group[kind], corners, minimum, color);
    } else if (argument.kind == LIST) {
      for (int i = 0; i < argument.items.size(); i++) {
        final double[][] each = corners((Node) argument.items.elementAt(i));
        if (each != null)
          add(group[kind], each, minimum, color);
      }
    }
    return color;
  }

  /**
   * Adds a shape with at least the given number of corners.
   */
  private static void add(final Shapes shapes, final double[][] corners, final int minimum,
      final Color color) {
    if (corners.length < minimum)
      return;
    shapes.corners.addElement(corners);
    shapes.colors.addElement(color);
  }

  /**
   * Returns the colour of an RGBColor[r,g,b], RGBColor[{r,g,b}], GrayLevel[g], Hue[h] or Hue[h,s,b]
   * call, components clipped to 0..1, or null if its arguments do not fit.
   */
  private static Color toColor(final Node call) {
    final boolean listed = call.items.size() == 1 && ((Node) call.items.elementAt(0)).kind == LIST;
    final double[] values = numbers(listed ? ((Node) call.items.elementAt(0)).items : call.items);
    if (values == null || values.length == 0)
      return null;
    final float[] c = new float[values.length];
    for (int i = 0; i < c.length; i++)
      c[i] = (float) Math.min(1., Math.max(0., values[i]));
    if (call.head.equals("GrayLevel"))
      return new Color(c[0], c[0], c[0]);
    if (call.head.equals("Hue"))
      return (c.length < 3) ? Color.getHSBColor((float) values[0], 1.f, 1.f)
          : Color.getHSBColor((float) values[0], c[1], c[2]);
    return (c.length < 3) ? null : new Color(c[0], c[1], c[2]);
  }

  /**
   * Returns a geometry of the shapes of one kind, with a palette if any shape has a colour.
   */
  private static BasePlot toGeometry(final int kind, final Shapes shapes) throws IOException {
    final Vector points = new Vector();
    final Vector elements = new Vector();
    for (int i = 0; i < shapes.corners.size(); i++) {
      final double[][] corners = (double[][]) shapes.corners.elementAt(i);
      final int[] indices = new int[corners.length];
      for (int j = 0; j < corners.length; j++) {
        indices[j] = points.size();
        points.addElement(corners[j]);
      }
      elements.addElement(new IntVector(indices));
    }
    final BasePlot geometry = ArraySorter.newGeometry("Graphics3D " + NAMES[kind], points,
        (kind == POLYGON) ? elements : new Vector(),
        (kind == LINE) ? elements : new Vector());
    final Color fallback = (kind == POLYGON) ? geometry.fillColor
        : (kind == LINE) ? geometry.defaultPolylineColor : geometry.pointColor;
    Color[] palette = null;
    for (int i = 0; i < elements.size(); i++)
      if (shapes.colors.elementAt(i) != null) {
        palette = new Color[elements.size()];
        for (int j = 0; j < elements.size(); j++)
          palette[j] = (shapes.colors.elementAt(j) == null) ? fallback
              : (Color) shapes.colors.elementAt(j);
        break;
      }
    if (kind == POLYGON) {
      geometry.fillPalette = palette;
      geometry.useFillPalette = palette != null;
    } else if (kind == LINE) {
      geometry.polylinePalette = palette;
      geometry.usePolylinePalette = palette != null;
    } else {
      geometry.pointPalette = palette;
      geometry.useItemColors = palette != null;
    }
    return geometry;
  }

  /**
   * Returns the points of a list {{x,y,z},...}, or null if the node is not one.
   */
  private static double[][] corners(final Node node) {
    if (node.kind != LIST || node.items.isEmpty())
      return null;
    final double[][] corners = new double[node.items.size()][];
    for (int i = 0; i < corners.length; i++) {
      corners[i] = coordinates((Node) node.items.elementAt(i));
      if (corners[i] == null)
        return null;
    }
    return corners;
  }

  /**
   * Returns the coordinates of a point {x,y,z}, or null if the node is not one.
   */
  private static double[] coordinates(final Node node) {
    final double[] values = (node.kind == LIST) ? numbers(node.items) : null;
    return (values != null && values.length == 3) ? values : null;
  }

  /**
   * Returns the values of nodes that are all numbers, else null.
   */
  private static double[] numbers(final Vector nodes) {
    final double[] values = new double[nodes.size()];
    for (int i = 0; i < values.length; i++) {
      final Node node = (Node) nodes.elementAt(i);
      if (node.kind != NUMBER)
        return null;
      values[i] = node.value;
    }
    return values;
  }

  // Parsing

  /**
   * Parses the comma-separated expressions up to the closing bracket, after the opening one.
   */
  private Vector parseSequence(final char closer) throws IOException {
    final Vector items = new Vector();
    skipBlank();
    if (position < text.length() && text.charAt(position) == closer) {
      position++;
      return items;
    }
    while (true) {
      items.addElement(parseExpression());
      final char c = (position < text.length()) ? text.charAt(position) : 0;
      position++;
      if (c == closer)
        return items;
      if (c != ',')
        throw new IOException("unbalanced brackets, '" + closer + "' missing"
            + ((c == 0) ? " at the end" : " at line " + line(position - 1)));
    }
  }

  /**
   * Parses one expression up to a comma or closing bracket; a sequence of several terms such as
   * the option rule "Boxed -> False" is returned as OTHER.
   */
  private Node parseExpression() throws IOException {
    Node node = null;
    int count = 0;
    skipBlank();
    while (position < text.length() && ",]}".indexOf(text.charAt(position)) == -1) {
      node = parseTerm();
      count++;
      skipBlank();
    }
    return (count == 1) ? node : new Node(OTHER, null, 0., null);
  }

  /**
   * Parses a list, a call, a number, a symbol, a string or an operator character.
   */
  private Node parseTerm() throws IOException {
    final char c = text.charAt(position);
    final char next = (position + 1 < text.length()) ? text.charAt(position + 1) : 0;
    if (c == '{') {
      position++;
      return new Node(LIST, null, 0., parseSequence('}'));
    }
    if (c == '[') {
      position++;
      parseSequence(']');
      return new Node(OTHER, null, 0., null);
    }
    if (c == ']' || c == '}')
      throw new IOException("unbalanced brackets, '" + c + "' without opening at line " + line(position));
    if (Character.isDigit(c) || c == '.' && Character.isDigit(next)
        || c == '-' && (Character.isDigit(next) || next == '.'))
      return new Node(NUMBER, null, parseNumber(), null);
    if (Character.isLetter(c) || c == '$') {
      final int start = position;
      while (position < text.length()
          && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '$'))
        position++;
      final String name = text.substring(start, position);
      skipBlank();
      if (position < text.length() && text.charAt(position) == '[') {
        position++;
        return new Node(CALL, name, 0., parseSequence(']'));
      }
      return new Node(OTHER, name, 0., null);
    }
    if (c == '"') {
      position++;
      while (position < text.length() && text.charAt(position) != '"')
        position += (text.charAt(position) == '\\') ? 2 : 1;
    }
    position++;
    return new Node(OTHER, null, 0., null);
  }

  /**
   * Parses a number such as -3.5, 1., 1.5*^-3 or 1.5`20.*^-3, cutting off the precision mark.
   */
  private double parseNumber() {
    final int start = position;
    position++;
    while (position < text.length()
        && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.'))
      position++;
    final String mantissa = text.substring(start, position);
    while (position < text.length() && (text.charAt(position) == '`'
        || Character.isDigit(text.charAt(position)) || text.charAt(position) == '.'))
      position++;
    String exponent = "";
    if (text.startsWith("*^", position)) {
      position += 2;
      final int from = position;
      if (position < text.length() && "+-".indexOf(text.charAt(position)) != -1)
        position++;
      while (position < text.length() && Character.isDigit(text.charAt(position)))
        position++;
      exponent = "e" + text.substring(from, position);
    }
    return Double.parseDouble(mantissa + exponent);
  }

  /**
   * Skips white space and (* comments *).
   */
  private void skipBlank() {
    while (position < text.length()) {
      if (Character.isWhitespace(text.charAt(position))) {
        position++;
      } else if (text.startsWith("(*", position)) {
        final int end = text.indexOf("*)", position + 2);
        position = (end == -1) ? text.length() : end + 2;
      } else {
        return;
      }
    }
  }

  /**
   * Returns the line number of a text position, from 1.
   */
  private int line(final int at) {
    int count = 1;
    for (int i = 0; i < at; i++)
      if (text.charAt(i) == '\n')
        count++;
    return count;
  }
}
