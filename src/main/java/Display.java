import java.awt.Color;
import java.awt.Dimension;

/**
 * A display that draws geometries: it answers the matrices and the settings the scene needs to
 * paint its items.
 */
public interface Display extends Updatable {

  public String getName();

  public Dimension getSize();

  /** Returns the camera matrix of the given type: 1 world to pixel, 2 projection, 4 model view. */
  public Matrix getModeMatrix(int type);

  /** Returns whether items farther back are drawn darker. */
  public boolean isDepthShading();

  public boolean isLabelsOn();

  /** Returns the colour of the aura drawn behind lines. */
  public Color getBackgroundColor();

  /** Returns whether items draw an aura behind their lines. */
  public boolean isGridShown();

  public boolean isDepthSorted();

  public boolean isClipping();

  /** Returns whether the scene sorts its elements by depth before painting. */
  public boolean isSorting();

  /** Returns the near clip value of the active camera. */
  public double getNearClip();

  /** Returns the far clip value of the active camera. */
  public double getFarClip();
}
