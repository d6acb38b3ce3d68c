package jv.objectGui;

import java.awt.PopupMenu;

/**
 * Popup menu with the methods of a geometry; the geometry tells it of each update.
 */
public class PsMethodMenu extends PopupMenu {

  /**
   * Answers an update of the object the menu belongs to; the menu stays as it is.
   */
  public boolean update(final Object object) {
    return object != null;
  }
}
