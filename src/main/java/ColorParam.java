import java.awt.Color;

/**
 * A colour parameter; it tells its parent when its colour changes.
 */
public class ColorParam extends NamedObject {

  /** Colour names understood by toColor, each followed by its colour. */
  public static final Object[] colorNames = { "black", Color.black, "blue", Color.blue, "cyan",
      Color.cyan, "darkGray", Color.darkGray, "gray", Color.gray, "green", Color.green,
      "lightGray", Color.lightGray, "magenta", Color.magenta, "orange", Color.orange, "pink",
      Color.pink, "red", Color.red, "white", Color.white, "yellow", Color.yellow };

  public Color color;

  public ColorParam(final String name, final Updatable parent) {
    setName(name);
    this.parent = parent;
  }

  public Color getColor() {
    return color;
  }

  /**
   * Sets the colour and tells the parent if it changed; null is ignored.
   */
  public void setColor(final Color newColor) {
    if (newColor == null || newColor.equals(color))
      return;
    color = newColor;
    update(this);
  }

  /**
   * Returns the colour of a name such as "white" (case ignored), or of a number such as
   * "#ff8000"; null if the text is neither.
   */
  public static Color toColor(final String text) {
    if (text == null)
      return null;
    final String name = text.trim();
    for (int i = 0; i < colorNames.length; i += 2)
      if (((String) colorNames[i]).equalsIgnoreCase(name))
        return (Color) colorNames[i + 1];
    try {
      return Color.decode(name);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
