import java.awt.Color;

/**
 * Colour helpers for shading.
 */
public final class ColorKit {

  /**
   * Returns the colour with each channel scaled by level, so 1 keeps it and 0 gives black.
   */
  public static Color shade(final Color c, final double level) {
    return shade(c, level, 0.);
  }

  /**
   * Returns the colour with each channel scaled by level and fog added, clamped to 0..255. This
   * is the shading the pixel buffer applies to its pixels.
   */
  public static Color shade(final Color c, final double level, final double fog) {
    return new Color(channel(c.getRed(), level, fog), channel(c.getGreen(), level, fog),
        channel(c.getBlue(), level, fog));
  }

  private static int channel(final int value, final double level, final double fog) {
    final int shaded = (int) (value * level) + (int) fog;
    return Math.max(0, Math.min(255, shaded));
  }

  /**
   * Returns an array of n colours holding the old ones; new entries are null.
   */
  public static Color[] resize(final Color[] old, final int n) {
    return (Color[]) ArrayUtil.resize(Color.class, old, n);
  }
}
