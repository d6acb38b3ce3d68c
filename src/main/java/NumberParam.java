/**
 * An integer parameter with range and steps; it tells its parent when its value changes.
 */
public class NumberParam extends NamedObject {

  public int value;
  public int defaultValue;
  public int minValue;
  public int maxValue;
  public int lineStep;
  public int blockStep;

  /** Whether the parameter may be changed; a disabled one does not tell its parent. */
  public boolean enabled;

  public NumberParam(final String name, final Updatable parent) {
    setName(name);
    this.parent = parent;
  }

  /**
   * Sets the value and, if the parameter is enabled, tells the parent when it changed.
   */
  public void setValue(final int newValue) {
    if (value == newValue)
      return;
    value = newValue;
    if (enabled)
      update(this);
  }

  /**
   * Restores the default value without telling the parent.
   */
  public void reset() {
    value = defaultValue;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }
}
