import java.util.Enumeration;
import java.util.Vector;

import jv.objectGui.PsMethodMenu;

/**
 * Geometry with display flags, five-value parameter vectors and an accumulated transform matrix;
 * registered displays are notified on every update.
 */
public class Geometry2 extends NamedObject implements Geometry, Cloneable {
  public String title; // title of geometry object

  public Attributes attributes;

  public Style style;

  /**
   * Optional list of Display objects which show this geometry. They are
   * updated whenever this geometry is updated.
   */
  public Vector displays; // connected displays

  public PdVector pickInfo;

  public int dimension; // Dimension of vertices.

  public boolean active; // whether geometry is switched on for display

  /** Specifies whether to show labels in displayed geometry. */
  public boolean showLabels;

  /** Specifies whether to show axes in displayed geometry. */
  public boolean showAxes;

  /** Specifies whether to show normals in displayed geometry. */
  public boolean showNormals;

  /**
   * Array of parameter vectors, each holding five values.
   */
  public IntVector[] parameters;

  public int quality = 0;

  public int depth = 0;

  public Matrix transform = null;
  
	/**
	 * True once addTransform or getTransform has created the matrix; getTransform alone is enough to
	 * make this true.
	 */
	public final boolean hasTransform() {
    if (transform != null)
      return true;
    else
      return false;
  }

	/**
	 * Lazily creates the list; a display already registered is not added twice and yields false.
	 */
	public final boolean addDisplay(Display display) {
		if (displays == null)
			displays = new Vector();
		else if (containsDisplay(display))
			return false;
		displays.addElement(display);
		return true;
	}
	
	/**
	 * Each call multiplies into the accumulated matrix, so repeated calls compose.
	 */
	public final void addTransform(Matrix matrix) {
		if (transform == null) {
			transform = new Matrix(4);
			transform.setIdentity();
		}
		transform.multiplyBy(matrix);
	}
	
	/**
	 * Creates an identity matrix on first access, which makes hasTransform true from then on.
	 */
	public final Matrix getTransform() {
		if (transform == null) {
			transform = new Matrix(4);
			transform.setIdentity();
		}
		return (Matrix) transform.clone();
	}

  public void resizeView(final int width, final int height) // PgGeometry
  {
  }

  public Geometry2(final int dim) {
    this();

    this.dimension = dim;
  } // constructor

  public transient PsMethodMenu popupMenu = null;

  public Geometry2() // default constructor
  {
    active = true;

    displays = null;
    pickInfo = null;
    // Six parameter vectors, indices 0 to 5, filled with defaults below.
    parameters = IntVector.resize(null, 6, 4);
    // Each call writes (start, end, step, length, flag); only index 5 uses flag 3.
    setParameters(0, 0, 0, 0, 0, 1);
    setParameters(1, 4, 4, 0, 0, 1);
    setParameters(2, -10, 10, 0, 0, 1);
    setParameters(3, -3, 5, 0, 0, 1);
    setParameters(4, -3, 5, 0, 0, 1);
    setParameters(5, 4, 4, 0, 0, 3);
  }

  /**
   * Sets whether this geometry is active.
   */
  public void setActive(final boolean active) {
    this.active = active;
  }

  public void moveView(final int width, final int height) // PgGeometry
  {
  }

  public boolean handleEvent(final int event, final PdVector point) {
    return false;
  }

  /**
   * Pushes this geometry's flags and settings into the view.
   */
  public void writeState(final Surface3DView view) {
    view.setActive(active);
    view.setOption(69, showLabels);
    view.setOption(70, showAxes);
    view.setOption(86, showNormals);
    view.setFontSettings(parameters);
    view.setQuality(quality);
    view.setDepth(depth);
    // Checked first so that writing state does not create a matrix through getTransform.
    if (hasTransform())
    	view.addTransform(getTransform());
  }

  /**
   * Creates two endpoint vectors of the vertex dimension.
   */
  public PdVector[] createEndpoints() {
    final PdVector[] endpoints = new PdVector[2]; // Prepare endpoints array.
    endpoints[0] = new PdVector(dimension); // Set dimension.
    endpoints[1] = new PdVector(dimension); // Set dimension.
    return endpoints;
  }

  /**
   * Needs at least five entries; extra entries are ignored, and null or shorter input returns
   * false with nothing changed.
   */
  public final boolean setParameters(final int index, final IntVector p) {
    if (p != null && p.size() >= 5) {
      final int[] a = p.toArray();
      setParameters(index, a[0], a[1], a[2], a[3], a[4]);
      return true;
    } else
      return false;
  }

  public final boolean setParameters(final int index, final int start,
      final int end, final int step, final int length, final int flag) {
    // An out-of-range index returns false and writes nothing.
    if (index >= 0 && parameters.length > index) {
      parameters[index].setAt(0, start);
      parameters[index].setAt(1, end);
      parameters[index].setAt(2, step);
      parameters[index].setAt(3, length);
      parameters[index].setAt(4, flag);
      return true;
    } else
      return false;
  }

  /**
   * Updates this geometry, then all registered displays and the popup menu.
   */
  @Override
  public boolean update(final Object someObject)
  {
    // Displays and popup menu are notified whatever super.update returns, and this method always
    // returns true.
    if (super.update(someObject) == false)
    {
    }
    if (displays != null) {
      final Enumeration elements = displays.elements(); // Get list of
      // displays.
      while (elements.hasMoreElements()) { // Update object at every display.
        ((Display) elements.nextElement()).update(this);
      }
    }
    if (popupMenu != null)
      popupMenu.update(this);
    return true;
  } // update

  public final boolean removeDisplay(final Display display) {
    // No list yet means nothing is registered.
    if (displays == null)
      return false;
    else
      return displays.removeElement(display);
  }

  public final boolean containsDisplay(final Display display) {
    // No list yet means nothing is registered.
    if (displays == null)
      return false;
    else
      return displays.contains(display);
  }

  /** Returns dimension of vertices of geometry. */
  public final int getDimension() {
    return dimension;
  }

  /**
   * Computes the centroid of the points selected by the given indices.
   */
  public static PdVector centroid(final PdVector centroid,
      final PdVector[] points, final int[] indices) {
    // Null or empty indices return centroid unchanged.
    if (indices == null || indices.length == 0)
      return centroid;
    // Starting from a copy of the first point keeps centroid's previous content out of the sum;
    // every index must be valid in points, and a repeated index counts that point twice.
    centroid.copyFrom(points[indices[0]]); // add all vectors.
    for (int i = 1; i < indices.length; i++)
      centroid.add(points[indices[i]]);
    // Example: points (0,0) and (2,4) sum to (2,4); scaled by 1/2 this gives (1,2).
    centroid.scale(1. / indices.length);
    return centroid;
  }

  @Override
  public void ensureName() {
    // After naming, display flags are reset: active on, labels, axes and normals off.
    super.ensureName();

    active = true;
    showLabels = false;
    showAxes = false;
    showNormals = false;
  }

  public Geometry2 createReflection(final Matrix m, final boolean enableZ,
      boolean flipNormal) {
    // Needs a square matrix of size dimension + 1, e.g. 4x4 for dimension 3; anything else returns
    // null.
    if (m == null || (m.rows == m.columns ? m.rows : -1) != dimension + 1)
      return null;
    // The copy has no displays or popup menu, see clone.
    Geometry2 g = (Geometry2) clone();
    String gName = super.getName();
    String nName;
    // Example: "Reflect(2) of Cube" becomes "Reflect(3) of Cube"; text in parentheses must parse
    // as an integer or NumberFormatException is thrown.
    if (gName != null && gName.startsWith("Reflect")) {
      String goName;
      int i;
      i = gName.indexOf("(");
      if (i != -1) {
        goName = gName.substring(i + 1, gName.indexOf(")"));
        i = 1 + Integer.parseInt(goName);
      }
      goName = gName.substring(gName.indexOf(" of ") + 4, gName.length());
      nName = new StringBuffer().append("Reflect(").append(i).append(") of ")
          .append(goName).toString();
    } else
      nName = new StringBuffer().append("Reflect(0) of ")
          .append(gName).toString();
    g.setName(nName);
    return g;
  }

  /**
   * Returns a string describing this geometry, its title, registered displays
   * and vertex dimension.
   */
  public final String toString() // PgGeometry
  {
    StringBuffer sb = new StringBuffer("");
    sb.append(super.toString()); // Write mothers info.
    sb.append("\t ******* PgGeometry ***********\n");
    sb.append(new StringBuffer().append("\t Title = ")
        .append(title).toString());
    sb.append("\t Registered Displays:\n");
    if (displays != null) {
      final Enumeration elements = displays.elements(); // Get list ...
      while (elements.hasMoreElements()) { // List all displays.
        final Display display = (Display) elements.nextElement();
        sb.append(
            new StringBuffer().append("\t\t display = ")
                .append(display.getName()).append("\n").toString());
      }
    } else {
      sb.append("\t\t no displays\n");
    }
    sb.append(new StringBuffer()
        .append("\t Dimension of vertices: m_dim = ")
        .append(dimension).append("\n").toString());
    return sb.toString();
  } // toString

  public final void setQuality(final int quality) {
    this.quality = quality;
  }

  @Override
  public Object clone() {
    final Geometry2 n = (Geometry2) super.clone();
    if (n == null)
      return null;
    if (attributes != null)
      n.attributes = (Attributes) attributes.clone();
    if (style != null)
      n.style = (Style) style.clone();
    if (pickInfo != null)
      n.pickInfo = (PdVector) pickInfo.clone();
    if (transform != null)
      n.transform = (Matrix) transform.clone();
    // The copy starts unregistered, so updating it does not reach the original's displays or menu.
    n.popupMenu = null;
    n.displays = null;
    // Parameters are copied so the clone can change them independently.
    n.parameters = (IntVector[]) ObjectUtil.cloneArray(parameters);
    return n;
  }

  public int pickIndex(final PdVector pickCoord) {
    return 0;
  }

  public final boolean isActive() {
    return active;
  }

  public int indexOfParameter(final IntVector p) {
    return 0;
  }

  public final void setDepth(final int newDepth) {
    depth = newDepth;
  }

  public Intersection intersect(final PdVector a, final PdVector b) {
    return null;
  }

  /**
   * Replaces the accumulated matrix; null removes it.
   */
  public final void setTransform(final Matrix matrix) {
    transform = matrix;
  }

  /**
   * Adds a view to the dependents and lets it take this geometry's data at once; every later
   * update reaches it again.
   */
  public void addObserver(final Object observer) {
    if (dependents == null)
      dependents = new Vector();
    // A view already registered re-reads through its own update, so it is not updated again.
    if (dependents.contains(observer))
      return;
    dependents.addElement(observer);
    ((Updatable) observer).update(this);
  }

  /** Visible is active: only active geometries are drawn. */
  public boolean isVisible() {
    return isActive();
  }

  public void setVisible(final boolean visible) {
    setActive(visible);
  }

  /** A geometry without points stores none: returns -1. */
  public int appendVertex(final PdVector vertex) {
    return -1;
  }

  /** A geometry without faces stores none: returns -1. */
  public int appendPolygon(final IntVector polygon) {
    return -1;
  }

  /** A geometry without points has none to set: returns false. */
  public boolean setPointAt(final int i, final PdVector vertex) {
    return false;
  }

  /** A geometry without points has no flags to set. */
  public void setItemFlag(final int i, final int flag) {
  }

  /** A geometry without points has no flags to clear. */
  public void clearItemFlag(final int i, final int flag) {
  }

}
