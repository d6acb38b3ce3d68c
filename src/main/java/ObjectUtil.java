import java.lang.reflect.Array;

/**
 * Base of the vectors: a name and a set of flags. Flag 1 marks a selected item, flag 2 a hidden
 * point, flag 14 an occluded face.
 */
public abstract class ObjectUtil implements Cloneable {

  /** Name of the item, drawn as its label; null if it has none. */
  public String name;

  /** Bit set of the flags, bit i for flag i. */
  public long flags;

  public ObjectUtil() {
  }

  /** Sets a flag. */
  public void setFlag(final int flag) {
    flags |= 1L << flag;
  }

  /** Clears a flag. */
  public void clearFlag(final int flag) {
    flags &= ~(1L << flag);
  }

  /** Returns whether a flag is set. */
  public boolean hasFlag(final int flag) {
    return (flags & (1L << flag)) != 0;
  }

  /** Copies the name and the flags of v; the subclasses copy their data. */
  public void copy(final ObjectUtil v) {
    name = v.name;
    flags = v.flags;
  }

  /** Returns a copy with the same fields. */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Returns an array of the same type holding clones of the entries; null entries stay null.
   */
  public static Object[] cloneArray(final Object[] items) {
    if (items == null)
      return null;
    final Object[] copy = (Object[]) Array.newInstance(items.getClass().getComponentType(), items.length);
    for (int i = 0; i < items.length; i++)
      if (items[i] instanceof ObjectUtil)
        copy[i] = ((ObjectUtil) items[i]).clone();
      else
        copy[i] = items[i];
    return copy;
  }
}
