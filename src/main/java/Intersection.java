import java.awt.Point;

/**
 * The hit of a pick ray: the geometry hit, the point and the distance along the ray, the ray's
 * direction and the screen position it was cast from.
 */
public class Intersection {

  /** The geometry hit, or null for a miss. */
  public Geometry geometry;

  /** Distance from the ray start to the hit point. */
  public double distance;

  public PdVector point;

  public PdVector direction;

  public Point screenPosition;

  /**
   * Creates an intersection whose point and direction have the given dimension.
   */
  public Intersection(final int dim) {
    point = new PdVector(dim);
    direction = new PdVector(dim);
  }

  public void setPoint(final PdVector p) {
    point.copyFrom(p);
  }

  public void setDirection(final PdVector d) {
    direction.copyFrom(d);
  }

  public void setScreenPosition(final Point p) {
    screenPosition = p;
  }
}
