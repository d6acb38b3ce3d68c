import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * A vertical layout that lays out all its components with given gap and
 * preferred sizes.
 */
public final class VerticalLayout implements LayoutManager, Serializable {

  public int gap; // separation between components

  public VerticalLayout(final int gap) {
    this.gap = gap;
  }

  /**
   * Not used by this layout.
   */
  @Override
  public final void addLayoutComponent(final String name,
      final Component comp) {
  }

  /**
   * Lays out the container.
   * 
   * @param parent the parent container
   */
  @Override
  public final void layoutContainer(final Container parent) {
    // Each component gets the full inner width and its preferred height, stacked from the top.
    final Insets insets = parent.getInsets();
    int left = insets.left;
    int top = insets.top;
    final int innerWidth = parent.getSize().width
        - (insets.left + insets.right);
    final int count = parent.getComponentCount();
    for (int i = 0; i < count; i++) {
      final Component c = parent.getComponent(i);
      final Dimension d = c.getPreferredSize();
      c.setBounds(left, top, innerWidth, d.height);
      // Example: top inset 2, heights 20 and 30, gap 5 put components at y = 2 and y = 27; nothing
      // is clipped if the container is too short.
      top += d.height + gap;
    }
  } // layoutContainer

  /**
   * Returns dimension needed for rendering.
   * 
   * @param parent the parent container
   */
  @Override
  public final Dimension preferredLayoutSize(final Container parent) {
    final Insets insets = parent.getInsets();
    final int count = parent.getComponentCount();
    int height = 0, width = 0;
    for (int i = 0; i < count; i++) {
      final Component c = parent.getComponent(i);
      final Dimension d = c.getPreferredSize();
      if (width < d.width)
        width = d.width;
      height += d.height;
      // Gap only between components: n components add n - 1 gaps; heights 20 and 30 with gap 5
      // give 55 plus insets.
      if (i != 0)
        height += gap;
    }
    // An empty container needs only its insets.
    return new Dimension(insets.left + insets.right + width,
        insets.top + insets.bottom + height);
  } // preferredLayoutSize

  /**
   * Returns minimum dimension needed for rendering; we cannot be smaller.
   * 
   * @param parent the parent container
   */
  @Override
  public final Dimension minimumLayoutSize(final Container parent) {
    // Minimum equals preferred, so the layout never asks for less than full preferred heights.
    return preferredLayoutSize(parent);
  }

  /**
   * Not used by this layout.
   */
  @Override
  public final void removeLayoutComponent(final Component comp) {
  }

} // class VerticalLayout
