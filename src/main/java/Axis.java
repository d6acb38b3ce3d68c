/**
 * A real parameter with bounds and steps, such as a clip plane or a grid range; it tells its
 * parent when its value changes.
 */
public class Axis extends NamedObject {

  public double value;
  public double defaultValue;
  public double minValue;
  public double maxValue;
  public double lineStep;
  public double blockStep;
  public double defaultMinValue;
  public double defaultMaxValue;
  public double defaultLineStep;
  public double defaultBlockStep;

  public Axis(final String name, final Updatable parent) {
    setName(name);
    this.parent = parent;
  }

  /**
   * Sets the value and tells the parent if it changed.
   */
  public void setValue(final double newValue) {
    if (value == newValue)
      return;
    value = newValue;
    update(this);
  }

  public void setBounds(final double min, final double max, final double line, final double block) {
    minValue = min;
    maxValue = max;
    lineStep = line;
    blockStep = block;
  }

  /**
   * Sets the bounds that restoreDefault brings back.
   */
  public void setDefaultBounds(final double min, final double max, final double line, final double block) {
    defaultMinValue = min;
    defaultMaxValue = max;
    defaultLineStep = line;
    defaultBlockStep = block;
  }

  /**
   * Restores the default bounds and the default value.
   */
  public void restoreDefault() {
    setBounds(defaultMinValue, defaultMaxValue, defaultLineStep, defaultBlockStep);
    setValue(defaultValue);
  }
}
