/*
 * Maps short keys to display texts through a hash table built lazily from a flat array of
 * alternating keys and texts. An unknown key gets the text stored under the key "???" the first
 * time, and the literal "???" after that, because the table and the warning flag are shared static
 * state.
 */
import java.util.Hashtable;

/**
 * A list of resource strings, stored as pairs of key and text.
 */
public final class ResourceStrings {
  /**
   * Even positions hold keys and each next position holds that key's text, so the length must stay
   * even; a repeated key keeps its later text, since put replaces.
   */
  public final static String[] labels = { "pTitle", "Major Modes", "pOrbit",
      "Orbit, Rotate", "pScale", "Scale", "pTranslate", "Translate", "pPick",
      "Initial Pick", "pDisplay", "New Display", "pEPS", "Save EPS", "pConsole",
      "Console", "pHelp", "Help", "pAbout", "About", "pControl",
      "Control Panel", "pClose", "Close", "pExit", "Exit", "bOk", "OK",
      "bCancel", "Cancel", "bHide", "Hide", "bClose", "Close", "cNotify",
      "Notify", "cWarning", "Warning", "cError", "Error", "bClear", "Clear",
      "aboutApplet", "About Applet", "missingAppletInfo",
      "Missing applet info", "aboutJavaView", "About JavaView", "Authors",
      "Authors", "Contributors", "Contributors", "CoordinateAxes",
      "Coordinate Axes", "Ruler", "Ruler", "Booknot", "Knots",
      "AdaptiveRefinement", "Rivara Refinement", "Hierarchies", "Hierarchies",
      "VRMLFilter", "VRML Filter", "ClippingOfSurfaces", "Clipping of Surfaces",
      "PSGrPostScriptGraphics", "PSGr PostScript Graphics",
      "ExpressionParsing", "Expression Parsing", "GuiStackLayoutManager",
      "GuiStack Layout Manager", "ImageExport", "Image Export",
      "MessageBoxes", "Message Boxes", "ImageLabel", "Image Label",
      "ThickEdges", "Thick Edges", "Version", "Version", "Save", "Save",
      "bReset", "Reset", "BoundingBox", "Bounding Box", "CoordinateFrame",
      "Coordinate Frame", "xy-grid", "xy-Grid", "foregroundColor",
      "Foreground Color", "backgroundColor", "Background Color", "sleep",
      "Sleep Time", "height", "Height", "width", "Width", "nearClip",
      "Near Clip", "farClip", "Far Clip", "MODE_ORBIT", "Orbit",
      "MODE_SCALE", "Scale", "MODE_SCALE_RECT", "Scale Rectangle",
      "MODE_TRANS", "Translate", "MODE_TRANS_Z", "Translate Z", "MODE_PICK",
      "Pick", "MODE_INITIAL_PICK", "Initial Pick", "MODE_HIGHLIGHT",
      "Info Box", "MODE_DISPLAY_PICK", "Display Pick", "MODE_MARK", "Mark",
      "MODE_MARK_ELEMENTS", "Mark Elements", "MODE_UNMARK", "Unmark",
      "MODE_ADD", "Add", "MODE_DELETE", "Delete", "MODE_DUPLICATE",
      "Duplicate", "MODE_ADD_ELEMENT", "Add Element", "MODE_RESET", "Reset",
      "MODE_CENTER", "Center", "MODE_FOCUS", "Fit", "MODE_START",
      "Start Rotation", "MODE_STOP", "Stop Rotation", "???", "" };
  /**
   * Stays null until the first getString call fills it.
   */
  public static Hashtable table = null;
  /**
   * Set by the first miss and never cleared.
   */
  public static boolean missingWarned = false;

  public static String getString(final String label) {
    Object value;
    if (table == null) {
      // The capacity is 0.6 of the array length, a bit above the pair count; for example, 100
      // entries give capacity 60 for 50 pairs.
      table = new Hashtable((int) (labels.length * 0.6));
      for (int i = 0; i < labels.length; i += 2)
        table.put(labels[i], labels[i + 1]);
    }
    value = table.get(label);
    // A null label throws inside Hashtable.get before reaching this check.
    if (value == null) {
      if (missingWarned)
        return "???";
      missingWarned = true;
      return (String) table.get("???");
    } else
      return (String) value;
  } // getString

}
