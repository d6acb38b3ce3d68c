/**
 * A geometry shown by displays: its points, polygons and flags, and the displays and views that
 * follow its updates.
 */
public interface Geometry extends Updatable {

  /** Registers a display which is updated whenever this geometry is updated. */
  public boolean addDisplay(Display display);

  /** Removes a registered display. */
  public boolean removeDisplay(Display display);

  /** Registers a view which takes this geometry's data at once and again on every update. */
  public void addObserver(Object observer);

  /** Appends a vertex and returns its index. */
  public int appendVertex(PdVector vertex);

  /** Appends a polygon of vertex indices and returns its index. */
  public int appendPolygon(IntVector polygon);

  /** Sets the coordinates of vertex i. */
  public boolean setPointAt(int i, PdVector vertex);

  /** Sets a flag of vertex i. */
  public void setItemFlag(int i, int flag);

  /** Clears a flag of vertex i. */
  public void clearItemFlag(int i, int flag);

  /** Returns the mirror image of this geometry under m, or null if m does not fit. */
  public Geometry createReflection(Matrix m, boolean enableZ, boolean flipNormal);

  /** Returns the nearest hit of the ray from start along direction, or null. */
  public Intersection intersect(PdVector start, PdVector direction);

  public int getDimension();

  public String getName();

  public boolean isActive();

  public void setActive(boolean active);

  public boolean isVisible();

  public void setVisible(boolean visible);
}
