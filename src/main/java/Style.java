/**
 * Drawing style of a geometry, copied with it.
 */
public class Style implements Cloneable {

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
}
