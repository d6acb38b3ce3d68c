/**
 * Attributes of a geometry, copied with it.
 */
public class Attributes implements Cloneable {

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
}
