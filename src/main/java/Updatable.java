/**
 * Interface for objects which listen to updates.
 */
public interface Updatable {
  /**
   * Informs this listener of some change.
   * 
   * @param someObject Object which caused the update.
   * @return If successful.
   */
  public boolean update(Object someObject); // Update object.
} // interface Updatable
