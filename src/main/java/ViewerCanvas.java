import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

/**
 * The content of the viewer (a canvas). Provides methods to display geometry and handle the
 * various interaction modes.
 */
public final class ViewerCanvas extends Canvas
        implements Display, Runnable, KeyListener,
        MouseListener, MouseMotionListener,
        ActionListener, Serializable {

    /**
     * Path of the logo image.
     */
    public String logoPath = "images/JavaViewLogo.gif";

    /**
     * The names of the interaction modes, indexed by mode.
     */
    public static final String[] modeNames = {
            AppConfig.getMessage("MODE_ORBIT"), AppConfig.getMessage("MODE_SCALE"),
            AppConfig.getMessage("MODE_SCALE_RECT"), AppConfig.getMessage("MODE_TRANS"),
            AppConfig.getMessage("MODE_TRANS_Z"), AppConfig.getMessage("MODE_PICK"),
            AppConfig.getMessage("MODE_INITIAL_PICK"), AppConfig.getMessage("MODE_HIGHLIGHT"),
            AppConfig.getMessage("MODE_DISPLAY_PICK"), AppConfig.getMessage("MODE_MARK"),
            AppConfig.getMessage("MODE_MARK_ELEMENTS"), AppConfig.getMessage("MODE_UNMARK"), AppConfig.getMessage("MODE_ADD"),
            AppConfig.getMessage("MODE_DELETE"),
            AppConfig.getMessage("MODE_DUPLICATE"), AppConfig.getMessage("MODE_ADD_ELEMENT")
    };

    /**
     * The names of the viewing commands which are triggered by pressing a key.
     */
    public static final String[] commandNames = {
            AppConfig.getMessage("MODE_RESET"), AppConfig.getMessage("MODE_CENTER"),
            AppConfig.getMessage("MODE_FOCUS"), AppConfig.getMessage("MODE_START"),
            AppConfig.getMessage("MODE_STOP")
    };

    /**
     * Indicates that the mouse is located on the canvas.
     */
    public boolean mouseInside = false;

    /**
     * Indicates that a mouse button is pressed inside the canvas.
     */
    public boolean mousePressed = false;

    /**
     * The name of this canvas.
     */
    public String name;

    /**
     * Indicates whether the canvas processes change notifications.
     */
    public boolean active = true;

    /**
     * The parent applet, if any.
     */
    public transient Applet applet;

    /**
     * Reference to the underlying frame.
     */
    public transient Frame frame;

    /**
     * The host which handles menu commands of this canvas, if any.
     */
    public transient KeyCommandListener host;

    /**
     * The table of cameras, keyed by projection name.
     */
    public Hashtable projections;

    /**
     * The projection names, one for each projection.
     */
    public static String[] projectionNames = { "Perspective", "X-Y Projection", "X-Z Projection",
            "Y-Z Projection" };

    /**
     * The currently active view.
     */
    public Camera activeView;

    /**
     * The element displaying the information page.
     */
    public Element infoPanel;

    /**
     * The element displaying a custom information page.
     */
    public Element sidePanel;

    /**
     * Container for the displayed items.
     */
    public TraceGroup scene;

    /**
     * The selected item.
     */
    public Surface3DView selected;

    /**
     * The name of the selected geometry.
     */
    public String selectedName;

    /**
     * The geometry of the selected item.
     */
    public Geometry selectedGeometry;

    /**
     * Marks that the first layout with a selected item has been done.
     */
    public boolean firstLayout;

    /**
     * A table of auxiliary items (bounding box, grid, coordinate frame) which are
     * displayed but not treated as regular geometries.
     */
    public Hashtable hiddenItems;

    /**
     * The current interaction mode.
     */
    public int mode;

    /**
     * The mode restored when a key is released.
     */
    public int savedMode;

    /**
     * The mode set on reset.
     */
    public int defaultMode;

    /**
     * The animator, if any.
     */
    public NamedObject animator;

    /**
     * Indicates whether an animation is running.
     */
    public boolean animating;

    /**
     * Index of the currently picked vertex, or -1.
     */
    public int pickIndex;

    /**
     * Screen coordinates of the picked vertex.
     */
    public PdVector pickVertex = new PdVector(4);

    /**
     * The selection rectangle as (x1, y1, x2, y2) in screen coordinates.
     */
    public IntVector selectCorners = new IntVector(4);

    /**
     * Holds the world coordinates of a dragged vertex.
     */
    public PdVector dragVertex = new PdVector(4);

    /**
     * The current cursor position; height holds the y coordinate counted from the bottom.
     */
    public Dimension cursorPos = new Dimension();

    /**
     * The normalized cursor position on the screen.
     */
    public double[] ndcCoords = new double[2];

    /**
     * How the background image is drawn: 0 centered, 1 tiled, 2 stretched.
     */
    public int backgroundMode;

    /**
     * The background image, if any.
     */
    public transient Image backgroundImage;

    /**
     * The offscreen image.
     */
    public transient Image offscreen;

    /**
     * The Z-Buffer. The extra last row holds the values used to clear the other rows.
     */
    public transient int[][] zBuffer;

    /**
     * The height of the current offscreen buffer.
     */
    public int height = -1;

    /**
     * The width of the current offscreen buffer.
     */
    public int width = -1;

    /**
     * The default canvas size.
     */
    public static Dimension defaultSize = new Dimension(300, 300);

    /**
     * The parameter holding the canvas height.
     */
    public NumberParam heightParam;

    /**
     * The parameter holding the canvas width.
     */
    public NumberParam widthParam;

    /**
     * Graphics of the offscreen image.
     */
    public transient Graphics offGraphics;

    /**
     * The display flags.
     */
    public int flags;

    /**
     * The factor applied to the viewport when scaling is switched on.
     */
    public static float scaleFactor = 1000f;

    /**
     * The foreground color.
     */
    public ColorParam foregroundColor;

    /**
     * The background color.
     */
    public ColorParam backgroundColor;

    /**
     * Indicates whether the background image is displayed.
     */
    public boolean backgroundVisible;

    /**
     * Indicates whether depth shading is on.
     */
    public boolean depthShading;

    /**
     * Indicates whether all items are visible.
     */
    public boolean allVisible;

    /**
     * Indicates whether labels are displayed.
     */
    public boolean labelsOn;

    /**
     * Indicates whether the xy-grid is shown.
     */
    public boolean gridOn = false;

    /**
     * Indicates whether a legend is shown.
     */
    public boolean legendOn;

    /**
     * Indicates whether all selected vertices are moved together when dragging.
     */
    public boolean multiSelect;

    /**
     * Indicates whether a Z-Buffer is used.
     */
    public boolean zBufferOn;

    /**
     * The thread performing the auto-rotation.
     */
    public transient Thread autoRotateThread;

    /**
     * Indicates that the scene should be rotated automatically.
     */
    public boolean autoRotate;

    /**
     * Indicates that a drawing operation is in progress.
     */
    public boolean painting = false;

    /**
     * The position of the last mouse release.
     */
    public int lastX, lastY;

    /**
     * The position of the last mouse press.
     */
    public int pressX, pressY;

    /**
     * Indicates that the view was rotated by dragging.
     */
    public boolean dragged = false;

    /**
     * The parameter holding the sleep time of the auto-rotation thread in milliseconds.
     */
    public NumberParam sleepParam;

    /**
     * Indicates that the frame rate is measured during auto-rotation.
     */
    public boolean profiling = false;

    /**
     * Time in seconds between two frame rate measurements.
     */
    public long profileInterval = 2;

    /**
     * The number of frames drawn since the last measurement.
     */
    public int frameCount;

    /**
     * The popup menu of the right mouse button.
     */
    public transient PopupMenu popup;

    /**
     * The items of the popup menu.
     */
    public transient MenuItem[] popupItems;

    /**
     * The last pressed key, used to ignore repeated key presses.
     */
    public int lastKeyCode = -1;

    /**
     * If set, the next drag event only sleeps and is otherwise ignored.
     */
    public boolean dragSkip = true;

    /**
     * Vertex indices collected while adding an element.
     */
    public IntVector pendingSelection;

    /**
     * Creates a <code>ViewerCanvas</code>.
     *
     * @param applet a reference to the parent applet, null if not running as applet
     * @param parent a reference to the parent frame
     */
    public ViewerCanvas(Applet applet, Frame parent) {
        super();

        frame = parent;
        this.applet = applet;

        hiddenItems = new Hashtable(3);
        projections = new Hashtable(4);

        // Only the perspective camera exists up front; setView creates the other projections on
        // demand and reset selects this one through setView(0).
        registerView(projectionNames[0], new Camera(this, 0));

        foregroundColor = new ColorParam(AppConfig.getMessage("foregroundColor"), this);
        backgroundColor = new ColorParam(AppConfig.getMessage("backgroundColor"), this);

        scene = new TraceGroup();

        sleepParam = new NumberParam(AppConfig.getMessage("sleep"), this);

        // The height can be set from 0 to 1024 pixels and starts at the default size; widthParam
        // below allows up to 1280.
        heightParam = new NumberParam(AppConfig.getMessage("height"), this);
        heightParam.minValue = 0;
        heightParam.maxValue = 1024;
        heightParam.lineStep = 1;
        heightParam.blockStep = 10;
        heightParam.defaultValue = defaultSize.height;
        heightParam.reset();

        widthParam = new NumberParam(AppConfig.getMessage("width"), this);
        widthParam.minValue = 0;
        widthParam.maxValue = 1280;
        widthParam.lineStep = 1;
        widthParam.blockStep = 10;
        widthParam.defaultValue = defaultSize.width;
        widthParam.reset();

        // Mouse events must be enabled so processMouseEvent, which shows the popup menu, receives
        // them.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        addKeyListener(this);
        // Tab and Ctrl+Tab would otherwise move the focus instead of reaching keyPressed.
        setFocusTraversalKeysEnabled(false);
        addMouseListener(this);
        addMouseMotionListener(this);

        // reset must run last, because it uses the colors, the sleep parameter, hiddenItems and
        // the perspective camera created above.
        reset();
    }

    /**
     * Sets or clears the given flags. Some flags have side effects on the view.
     *
     * @param flag  the flags to be changed
     * @param value the new value of the flags
     * @see #hasFlag
     */
    public final void setFlag(int flag, boolean value) {
        if (value) {
            // The flags are stored before any side effect runs. Only the first of the bits 8, 1
            // and 0x800 found in the mask gets its side effect, because each branch returns.
            flags |= flag;

            // Scaling: enlarge the viewport.
            if ((flag & 8) != 0) {
                if (activeView != null)
                    activeView.viewProjection.scale(scaleFactor);
                Surface3DView.scale = (int) scaleFactor;
                return;
            }

            if ((flag & 1) != 0) {
                repaint();
                return;
            }

            // Only the selected item stays enabled.
            if ((flag & 0x800) != 0) {
                Surface3DView[] list = getVisibleItems();
                if (list == null) return;

                // Hashtable.contains tests values, so this compares the geometry with the stored
                // grid, bounding box and frame, which always stay enabled.
                for (int i = 0; i < list.length; i++)
                    if (list[i].isActive()) {
                        Geometry item = list[i].getContainer();
                        if (list[i] != selected && !hiddenItems.contains(item)) {
                            list[i].setActive(false);
                            item.setActive(false);
                        }
                    }
                return;
            }
        } else {
            // Undo the scaling when the scale flag is switched off.
            if (hasFlag(8) && (flag & 8) != 0) {
                if (activeView != null)
                    activeView.viewProjection.scale(1.0 / scaleFactor);
                Surface3DView.scale = 1;
            }

            // Cleared only after the scale check above, which reads the old bit; clearing flag 8
            // when it is already off leaves the viewport untouched, so it is never divided twice.
            flags &= ~flag;
        }
    }

    /**
     * Returns <code>true</code> if any of the given flags is set.
     *
     * @param flag the flags to be checked.
     */
    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) return true;
        return false;
    }

    /**
     * Paints the scene into the offscreen image and copies it to the given graphics.
     *
     * @param graphics the graphics to draw on
     */
    public final void update(Graphics graphics) {
        if (!hasFlag(1)) return;

        painting = true;

        if (resizeBuffers()) {
            paintScene(offGraphics);
            if (offscreen != null) graphics.drawImage(offscreen, 0, 0, this);
        }
        painting = false;
    }

    /**
     * Restores the saved mode and finishes key actions.
     *
     * @param event the event that triggered this call
     */
    public final void keyReleased(KeyEvent event) {
        // Clearing the last key lets the next press of the same key be handled again.
        lastKeyCode = -1;

        // Returns to the mode chosen with setCurrentMode, undoing any temporary mode a plain key
        // set in keyPressed.
        setMode(savedMode);

        // Restarts the drag reference at the current cursor, converting the bottom-up height back
        // to screen y.
        activeView.startDrag(cursorPos.width, height - 1 - cursorPos.height);
        if (activeView != null) activeView.interactionMode = mode;
        Console.showStatus(modeNames[mode]);
        dragged = false;

        // SHIFT toggles take full effect on press, so releasing them needs no further action.
        if (event.isShiftDown()) return;

        switch (event.getKeyCode()) {
            case KeyEvent.VK_M:
                repaint();
                return;

            case KeyEvent.VK_U:
                repaint();
                return;

            // E finishes an element from the vertices collected in add-element mode; an empty list
            // adds nothing.
            case KeyEvent.VK_E:
                if (selected != null) {
                    // Add the element built from the collected vertices.
                    if (pendingSelection != null && pendingSelection.size() > 0) {
                        selected.addPolygon(pendingSelection);
                        selectedGeometry.update(selectedGeometry);
                    }
                    // Cleared so later add-mode presses no longer append to a finished element.
                    pendingSelection = null;
                    return;
                }
                break;

            default:
                break;
        }
    }

    public final void keyTyped(KeyEvent event) {
    }

    /**
     * Handles key commands: with CONTROL, with SHIFT (toggles) and plain keys (modes and commands).
     *
     * @param event the event that triggered this call
     */
    public final void keyPressed(KeyEvent event) {
        // CONTROL keys are handled here alone and return, and they never update lastKeyCode.
        if (event.isControlDown()) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            switch (event.getKeyCode()) {
                // Tab: select the next geometry
                case KeyEvent.VK_TAB:
                    Geometry geom = getSelectedGeometry();
                    Geometry[] g = getGeometries();
                    if (g == null) return;

                    // Searches from the geometry after the current one and wraps around; with
                    // three geometries and the current at index 1 it tries 2, then 0. Without a
                    // selected geometry nothing changes.
                    for (int i = 0; i < g.length; i++)
                        if (geom == g[i]) {
                            for (int j = 0; j < g.length; j++) {
                                // The modulo wraps past the end of the array; hidden items and the
                                // current geometry are skipped.
                                Geometry h = g[(i + j + 1) % g.length];
                                if (h != geom && !hiddenItems.contains(h)) {
                                    setSelected(h);
                                    notifyChanged(this);
                                    return;
                                }
                            }
                        }
                    return;
                default:
                    return;
            }
        }

        activeView.startDrag(cursorPos.width, height - 1 - cursorPos.height);

        int keyCode = event.getKeyCode();
        // A key is handled only once until it is released.
        if (keyCode == lastKeyCode) return;
        // Auto-repeat sends keyPressed again while a key is held; lastKeyCode blocks these until
        // keyReleased resets it to -1. Keys pressed with CONTROL never reach this check.
        lastKeyCode = keyCode;

        // SHIFT toggles always notify listeners; unknown keys return before notify and repaint.
        if (event.isShiftDown()) {
            switch (keyCode) {
                case KeyEvent.VK_A:
                    labelsOn = !labelsOn;
                    break;
                case KeyEvent.VK_B:
                    setBoundingBox(!isBoundingBoxOn());
                    break;
                case KeyEvent.VK_C:
                    setFlag(16, !hasFlag(16));
                    break;
                case KeyEvent.VK_D:
                    depthShading = !isDepthShading();
                    break;
                case KeyEvent.VK_E:
                    labelsOn = !labelsOn;
                    break;
                case KeyEvent.VK_G:
                    setGridVisible(!gridOn);
                    break;
                case KeyEvent.VK_H:
                    if (hasFlag(256)) {
                        Console.showStatus(modeNames[mode]);
                        setFlag(256, false);
                    } else {
                        Console.showStatus(modeNames[7]);
                        setFlag(256, true);
                    }
                    break;
                case KeyEvent.VK_I:
                    backgroundVisible = !backgroundVisible;
                    break;
                case KeyEvent.VK_L:
                    setFlag(4, !hasFlag(4));
                    break;
                case KeyEvent.VK_M:
                    setPickMode(!isPickMode());
                    break;
                case KeyEvent.VK_P:
                    legendOn = !legendOn;
                    break;
                case KeyEvent.VK_R:
                    break;
                case KeyEvent.VK_T:
                    multiSelect = !multiSelect;
                    break;
                case KeyEvent.VK_X:
                    setFlag(1024, !isSnapEnabled());
                    break;
                case KeyEvent.VK_Z:
                    setZBufferEnabled(!zBufferOn);
                    break;
                case KeyEvent.VK_F:
                    setFrameVisible(!isFrameVisible());
                    break;

                default:
                    return;
            }
            notifyChanged(this);
        } else {
            // Plain keys only switch the mode until the key is released, because keyReleased
            // restores savedMode; holding a key acts as a temporary mode.
            switch (keyCode) {
                // 'A': add mode
                case KeyEvent.VK_A:
                    setMode(12);
                    Console.showStatus(modeNames[mode]);
                    break;
                // 'C': center the scene
                case KeyEvent.VK_C:
                    Console.showStatus(commandNames[1]);
                    frameScene();
                    repaint();
                    break;

                // 'DEL', 'BACKSPACE': delete mode
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_BACK_SPACE:
                    setMode(13);
                    Console.showStatus(modeNames[mode]);
                    break;
                // 'D': duplicate the visible items as reflections through the selected vertices
                case KeyEvent.VK_D:
                    setMode(14);
                    Console.showStatus(modeNames[mode]);
                    if (selected != null) {
                        // Duplicating reads the positions of the selected vertices before
                        // selectAll replaces the selection.
                        IntVector sel = selected.getSelectedItems();
                        if (sel == null || sel.size() == 0) break;

                        int count = sel.size();
                        PdVector[] pt = new PdVector[count];
                        for (int i = 0; i < count; i++)
                            pt[i] = selected.getVertex(sel.getAt(i));

                        // All vertices are selected only after the reflection points have been
                        // read.
                        selected.selectAll();

                        // One vertex gives a point, two a line, three a plane of reflection.
                        Matrix mirrorMatrix = null;
                        boolean enableZ = true;
                        // One vertex reflects through a point, two through the line through them,
                        // three through their plane; other counts build no matrix and duplicate
                        // nothing.
                        switch (count) {
                            case 1:
                                mirrorMatrix = ArraySorter.pointMatrix(pt[0]);
                                enableZ = true;
                                break;
                            case 2:
                                PdVector delta = PdVector.difference(pt[1], pt[0]);
                                mirrorMatrix = ArraySorter.lineMatrix(pt[0], delta);
                                enableZ = false;
                                break;
                            case 3:
                                mirrorMatrix = ArraySorter.planeMatrix(pt[0], pt[1], pt[2]);
                                enableZ = false;
                                break;
                        }

                        if (mirrorMatrix != null) {
                            // The visible items are collected before any reflection is added, so
                            // the new copies are not reflected again in this pass.
                            Surface3DView[] visibleItems = getVisibleItems();
                            if (visibleItems != null) {
                                for (int i = 0; i < visibleItems.length; i++)
                                    if (visibleItems[i].active) {
                                        // A negative determinant means the reflection reverses
                                        // orientation, so the copy's normals are flipped to stay
                                        // consistent.
                                        boolean flipNormal = (mirrorMatrix.determinant() < 0.0);
                                        Geometry reflGm =
                                                visibleItems[i].getContainer().createReflection(mirrorMatrix, enableZ, flipNormal);
                                        addGeometry(reflGm);
                                    }

                                notifyChanged(this);
                            }
                        }
                    }
                    break;

                // 'E': add element mode
                case KeyEvent.VK_E:
                    if (selected != null) {
                        setMode(15);
                        // Starts a fresh vertex list that mousePressed fills and the release of E
                        // turns into an element.
                        pendingSelection = new IntVector();
                        Console.showStatus(modeNames[mode]);
                    }
                    break;

                // 'F': fit the scene into the view
                case KeyEvent.VK_F:
                    Console.showStatus(commandNames[2]);
                    fitView();
                    repaint();
                    break;
                // 'H': toggle the info box
                case KeyEvent.VK_H:
                    if (hasFlag(256)) {
                        Console.showStatus(modeNames[mode]);
                        setFlag(256, false);
                    } else {
                        Console.showStatus(modeNames[7]);
                        setFlag(256, true);
                    }
                    break;
                // 'I': initial pick mode
                case KeyEvent.VK_I:
                    setMode(6);
                    Console.showStatus(modeNames[mode]);
                    break;

                // 'M': mark mode
                case KeyEvent.VK_M:
                    setMode(9);
                    Console.showStatus(modeNames[mode]);
                    break;

                // 'O': orbit mode
                case KeyEvent.VK_O:
                    setMode(0);
                    Console.showStatus(modeNames[mode]);
                    break;
                // 'P': pick mode
                case KeyEvent.VK_P:
                    setMode(5);
                    Console.showStatus(modeNames[mode]);
                    break;

                // 'Q': stop rotation
                case KeyEvent.VK_Q:
                    Console.showStatus(commandNames[4]);
                    // Clearing autoRotate also clears the thread field, which makes run leave its
                    // loop after its current sleep.
                    setAutoRotate(false);
                    if (autoRotateThread != null)
                        autoRotateThread = null;
                    notifyChanged(this);
                    break;

                // 'R': reset
                case KeyEvent.VK_R:
                    reset();
                    Console.showStatus(commandNames[0]);
                    break;

                // 'S': scale mode
                case KeyEvent.VK_S:
                    setMode(1);
                    Console.showStatus(modeNames[mode]);
                    break;

                // 'T': translate mode
                case KeyEvent.VK_T:
                    setMode(3);
                    Console.showStatus(modeNames[mode]);
                    break;

                // 'U': unmark mode
                case KeyEvent.VK_U:
                    setMode(11);
                    Console.showStatus(modeNames[mode]);
                    break;

                // 'W': start rotation
                case KeyEvent.VK_W:
                    Console.showStatus(commandNames[3]);
                    setAutoRotate(true);
                    // startAutoRotate starts a thread only if none is running, so pressing W twice
                    // starts one.
                    startAutoRotate();
                    notifyChanged(this);
                    break;

                // 'X': scale rectangle mode
                case KeyEvent.VK_X:
                    setMode(2);
                    Console.showStatus(modeNames[mode]);
                    break;

                // 'Z': translate in z mode
                case KeyEvent.VK_Z:
                    setMode(4);
                    Console.showStatus(modeNames[mode]);
                    break;
                default:
                    return;
            }
        }

        // Keeps the camera's interaction mode in step with the canvas mode.
        if (activeView != null) activeView.interactionMode = mode;
        dragged = false;
        repaint();
    }

    /**
     * Returns the camera matrix selected by the given type.
     */
    public final Matrix getModeMatrix(int type) {
        // With an animator set the selected item must exist, since its transform is cleared here.
        if (animator != null)
            selected.setTransform(null);

        // These cases are powers of two naming camera matrices, unrelated to the interaction mode
        // indexes.
        switch (type) {
            case 0:
                return activeView.viewProjection;
            case 1:
                return activeView.viewProjection;
            case 2:
                return activeView.projection;
            case 4:
                return activeView.modelView;
            case 8:
                return null;
            case 16:
                return activeView.viewProjectionInverse;
            case 32:
                return activeView.viewProjectionInverse;
            case 64:
                return activeView.projectionInverse;
            case 128:
                return activeView.modelViewInverse;
            case 256:
                return null;
            default:
                return null;
        }
    }

    /**
     * Handles a change notification of the given object and repaints.
     *
     * @param source the object that triggered the notification.
     * @return false if the source is unknown
     */
    public final boolean notifyChanged(Object source) {

        // While inactive every notification is ignored but still reported as handled.
        if (!active) return true;

        // The sleep value is read by the threads on every sleep, so no repaint is needed.
        if (source == sleepParam) {
            return true;
        }

        Surface3DView[] list = getItems();
        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++)
                if (list[i].getContainer() == source) {
                    if (!list[i].getName().startsWith(list[i].getContainer().getName())
                            && sidePanel != null && sidePanel.isShowing()) {
                    }

                    // Updated under the scene lock that paintScene also takes, so painting never
                    // sees a half-updated item.
                    synchronized (scene) {
                        list[i].update(source);
                        if (selected == list[i]) {
                            if (selected != null && isBoundingBoxOn())
                                updateBoundingBox();
                            updateTitle(selectedGeometry);
                        }
                        scene.update(list[i]);
                    }
                    repaint();
                    return true;
                }
        }

        if (source == this) {
            if (sidePanel != null && sidePanel.isShowing()) {
            }
        } else if (source == sidePanel) {
            // nothing to do
        } else if (source == activeView) {
            refreshView(101);
        } else if (source == backgroundColor || source == foregroundColor) {
            // only a repaint is needed
        } else if (source == heightParam || source == widthParam) {
            // Changing the width or height parameter resizes the owner frame to give the canvas
            // that size.
            resizeFrame(widthParam.value, heightParam.value);
        } else if (source != null) return false;

        // Reached for the known sources and for a null source; any other source has returned false
        // without a repaint.
        repaint();
        return true;
    }

    /**
     * Handles a change notification from a geometry, camera or parameter, see notifyChanged.
     */
    public final boolean update(Object source) {
        return notifyChanged(source);
    }

    /**
     * Returns whether the items draw an aura behind their lines, which they do while the xy-grid
     * is shown.
     */
    public final boolean isGridShown() {
        return gridOn;
    }

    /**
     * Returns true: the items may leave points shared with nearer faces to those faces.
     */
    public final boolean isDepthSorted() {
        return true;
    }

    /**
     * Returns false: the items are not clipped at the near and far planes.
     */
    public final boolean isClipping() {
        return false;
    }

    /**
     * Returns true: the scene paints its elements from back to front.
     */
    public final boolean isSorting() {
        return true;
    }

    /**
     * Returns the camera of the given projection, or the active view for an invalid index.
     */
    public final Camera getView(int i) {
        // An out-of-range index yields the active view instead of null; a valid index whose camera
        // was never created yields null.
        if (i < 0 || projectionNames.length <= i) return activeView;

        return (Camera) projections.get(projectionNames[i]);
    }

    /**
     * Makes the camera of the given projection the active view, creating it if needed.
     *
     * @param view the index of the projection
     * @return false if the requested projection doesn't exist.
     */
    public final boolean setView(int view) {
        if (view < 0 || projectionNames.length <= view) return false;

        // Cameras are created on first use and kept in projections for later switches.
        if (getView(view) == null)
            registerView(projectionNames[view], new Camera(this, view));
        activeView = getView(view);

        activeView.setSize(width, height);

        activeView.interactionMode = mode;

        if (animating) {
            Matrix m = activeView.modelView;
            Matrix f = activeView.modelViewInverse;
        }

        // The info panel is attached once to each camera that becomes active.
        if (infoPanel != null) {
            if (!activeView.hasChild("Info"))
                activeView.addChild("Info", infoPanel);
        }

        refreshView(101);
        return true;
    }

    public final int getProjectionIndex() {
        if (activeView == null) return 0;
        return activeView.projectionMode;
    }

    /**
     * Returns whether labels are displayed.
     */
    public final boolean isLabelsOn() {
        return labelsOn;
    }

    public final void mouseExited(MouseEvent event) {
        mouseInside = false;
    }

    /**
     * Enables or disables auto-rotation. Disabling stops the rotation thread.
     *
     * @param rotate <code>true</code> to enable rotation
     */
    public final void setAutoRotate(boolean rotate) {
        autoRotate = rotate;
        // Clearing the thread field is the stop signal that run polls; the thread itself is not
        // interrupted.
        if (!autoRotate && autoRotateThread != null)
            autoRotateThread = null;
    }

    /**
     * Sets the given item as the selected item.
     */
    private final synchronized void setSelection(Surface3DView item) {
        // A null item clears both the selected item and its geometry.
        if (item == null) {
            selected = null;
            selectedGeometry = null;

        } else {
            // If only the selected item may be enabled, disable the previous one.
            if (hasFlag(2048) && selected != null && selected != item) {
                // With flag 2048 only the selected item stays enabled, so the previous one is
                // disabled unless it is a hidden item.
                Geometry geom = selected.getContainer();
                if (!hiddenItems.contains(geom)) {
                    if (geom.isActive()) geom.setActive(false);
                    if (selected.active) selected.setActive(false);
                }
            }

            selected = item;
            // A newly selected item is always enabled, whatever its former state.
            if (!selected.active) selected.setActive(true);

            selectedGeometry = item.getContainer();
        }

        if (selected != null && isBoundingBoxOn())
            updateBoundingBox();

        updateTitle(selectedGeometry);
    }

    /**
     * Selects the given geometry. The geometry must be in the scene; <code>null</code>
     * clears the selection.
     *
     * @return false if the given geometry is not in the scene.
     */
    public final boolean setSelected(Geometry geom) {
        // Null is accepted and clears the selection; a geometry outside the scene changes nothing.
        if (geom != null && !isInScene(geom)) return false;

        setSelection(scene.findItem(geom));

        if (animating && selected != null)
            selected.getTransform();

        if (host != null)
            host.setOwner(geom);

        // The scene and the host are told of the new selection, and visibility is rechecked for
        // the active camera.
        scene.setSelected(selected);
        activeView.checkVisibility(activeView);

        return true;
    }

    public final void mouseClicked(MouseEvent e) {
    }

    /**
     * Returns the value of the far clip parameter of the active view.
     */
    public final double getFarClip() {
        return activeView.farClip.value;
    }

    /**
     * Shows or hides the xy-grid.
     */
    public final void setGridVisible(boolean active) {
        gridOn = active;

        if (gridOn) {
            if (!hiddenItems.containsKey("xy-grid")) {
                SurfacePlot grid = new SurfacePlot(3);
                grid.setName(AppConfig.getMessage("xy-grid"));
                // Hidden items are registered in hiddenItems, which keeps them out of
                // getVisibleItems and getGeometries.
                addGeometryWithMode(grid, -1);
                hiddenItems.put("xy-grid", grid);
            }
        } else {
            if (hiddenItems.containsKey("xy-grid")) {
                removeGeometry((Geometry) hiddenItems.get("xy-grid"));
                hiddenItems.remove("xy-grid");
            }
        }

        notifyChanged(this);
    }

    /**
     * Sets the interaction mode and the matching cursor.
     *
     * @param newDisplayMode the new mode of the viewer
     */
    private final void setMode(int newDisplayMode) {
        // Sets only the current mode and cursor; savedMode is untouched, so a key release can undo
        // this.
        mode = newDisplayMode;
        switch (mode) {
            case 0:
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return;
            case 1:
                setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                return;
            case 2:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 15:
                setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                return;
            case 3:
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                return;
            case 4:
                setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                return;
            default:
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
        }
    }

    /**
     * Returns a fixed preferred size of 350x350.
     */
    public final Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.width = 350;
        d.height = 350;
        return d;
    }

    /**
     * Returns a fixed minimum size of 350x350.
     */
    public final Dimension getMinimumSize() {
        Dimension d = super.getPreferredSize();
        d.width = 350;
        d.height = 350;
        return d;
    }

    /**
     * Allocates the z-buffer for the given size unless it already has that size.
     *
     * @param width  the width of the z-buffer
     * @param height the height of the z-buffer
     */
    private final void ensureZBuffer(int width, int height) {
        // Zero or negative sizes leave the buffer as it is, which may still be null.
        if (width <= 0 || height <= 0) return;
        // Reallocated only when the size changes; the extra row height holds the clear values,
        // e.g. a 300x200 canvas gets 201 rows of 300 ints.
        if (zBuffer == null || zBuffer.length != height + 1 || zBuffer[0].length != width) {
            zBuffer = new int[height + 1][width];
            for (int i = 0; i < width; i++)
                zBuffer[height][i] = Integer.MIN_VALUE;
        }
    }

    /**
     * Clears the z-buffer by copying the extra last row into all other rows.
     */
    public final void resetZBuffer() {
        ensureZBuffer(width, height);
        // Copying the template row into each row clears the buffer to Integer.MIN_VALUE.
        for (int i = 0; i < height; i++)
            System.arraycopy(zBuffer[height], 0, zBuffer[i], 0, width);
    }

    /**
     * Enables or disables the z-buffer. Disabling releases the buffer.
     *
     * @param value <code>true</code> to enable the z-buffer
     */
    public final void setZBufferEnabled(boolean value) {
        zBufferOn = value;
        if (zBufferOn)
            ensureZBuffer(width, height);
        else
            zBuffer = null;
    }

    /**
     * Registers a camera under one of the projection names.
     *
     * @return the index of the projection, or -1 if the name is unknown or an argument is null
     */
    public final int registerView(String projectionType, Camera view) {
        if (projectionType == null || view == null) return -1;

        // The name must equal one of projectionNames exactly; any other name registers nothing and
        // returns -1.
        int index = -1;
        for (int i = 0; i < projectionNames.length; i++)
            if (projectionNames[i].equals(projectionType)) {
                index = i;
                break;
            }
        if (index == -1) return index;

        // Registering under an existing name replaces the earlier camera.
        projections.put(projectionType, view);
        view.parent = this;
        view.setName(projectionType);
        return index;
    }

    /**
     * Enables or disables pick mode, in which the vertex under the cursor is highlighted.
     */
    public final void setPickMode(boolean active) {
        // The highlighted vertex is deselected before pickIndex is cleared, so no highlight is
        // left behind.
        if (!active && pickIndex != -1 && selected != null)
            selected.deselectItem(pickIndex);

        pickIndex = -1;
        setFlag(4096, active);
    }

    /**
     * Returns whether pick mode is on.
     */
    public final boolean isPickMode() {
        return hasFlag(4096);
    }

    /**
     * Handles dragging according to the current mode.
     *
     * @param e the event that triggered this method's invocation.
     */
    public final void mouseDragged(MouseEvent e) {

        // dragSkip is set by every press, so the first drag event after a press only sleeps for
        // sleepParam.value milliseconds and is dropped.
        if (dragSkip) {
            dragSkip = false;
            try {
                Thread.sleep(sleepParam.value);
                return;
            } catch (InterruptedException ex) {
                return;
            }
        }

        if (e.isPopupTrigger()) {
            return;
        }

        int x = e.getX();
        int y = e.getY();
        // Events at an unchanged position are ignored; isCursorMoved also returns false while the
        // canvas has no size.
        if (!isCursorMoved(x, y))
            return;
        cursorPos.width = x;
        // cursorPos.height is stored counted from the bottom: with height 300, screen y 0 is
        // stored as 299.
        cursorPos.height = height - 1 - y;
        computeNdc(ndcCoords, x, y, width, height);

        switch (mode) {
            // Add modes: move the picked vertex
            case 12:
            case 15:
                // Dragging in the add modes needs a vertex picked or created by mousePressed.
                if (pickIndex == -1 || selected == null) return;

                // The screen point gets z 0 and w 1 so worldMatrix maps it as a position; the item
                // transform then carries it into the item's own coordinates.
                pickVertex.set(x, y, 0.0, 1.0);
                dragVertex.multiply(activeView.viewProjectionInverse, pickVertex);
                if (selected.hasTransform()) {
                    Matrix m = new Matrix(4);
                    m.copyFrom(selected.getTransform());
                    dragVertex.multiplyInPlace(m);
                }

                selected.movePoint(pickIndex, dragVertex);

                if (selectedGeometry != null)
                    selectedGeometry.update(selectedGeometry);

                Console.showStatus("move vertex["+pickIndex+"] = ("+dragVertex.data[0]+","+dragVertex.data[1]+","+dragVertex.data[2]+","+dragVertex.data[3]);
                repaint();
                break;

            case 6:
            case 8:
                break;

            // Pick mode: move the picked vertex, or all selected vertices by the same offset
            case 5:
                if (pickIndex == -1 || selected == null) return;

                // Only x and y are replaced; z and w keep the values pickVertex last held.
                pickVertex.data[0] = x;
                pickVertex.data[1] = y;
                dragVertex.multiply(activeView.viewProjectionInverse, pickVertex);

                // The offset is the new position minus the picked vertex, trimmed to the item
                // dimension, e.g. vertex (1,1,0) dragged to (3,2,0) gives (2,1,0).
                PdVector delta = PdVector.copyOf(dragVertex);
                delta.ensureSize(selected.dimension);
                delta.subtract(selected.getVertex(pickIndex));

                IntVector sel = null;
                // With multiSelect every selected vertex gets the same offset, so the selection
                // moves rigidly; otherwise only the picked vertex jumps to the cursor.
                if (multiSelect && (sel = selected.getSelectedItems()) != null && sel.size() != 0) {
                    int count = sel.size();
                    for (int i = 0; i < count; i++) {
                        int idx = sel.getAt(i);
                        PdVector pick = selected.getVertex(idx);
                        pick.add(delta);
                        selected.movePoint(idx, pick);
                    }
                } else
                    selected.movePoint(pickIndex, dragVertex);

                if (selectedGeometry != null)
                    selectedGeometry.update(selectedGeometry);
                break;

            // Rectangle modes: update the second corner
            case 9:
            case 10:
            case 2:
            case 11:
                // Rectangle modes only track the second corner while dragging; marking, unmarking
                // and zooming happen on release.
                selectCorners.data[2] = x;
                selectCorners.data[3] = y;
                break;

            default:
                if (!animating)
                    activeView.dragRotate(x, y);
                // Visibility is rechecked even while animating, when the view is not rotated.
                activeView.checkVisibility(activeView);

                refreshView(102);
                // Marks a rotation drag, so mouseMoved can restart auto-rotation afterwards.
                dragged = true;
                break;
        }
        repaint();
    }

    /**
     * Handles pressing a mouse button.
     *
     * @param e the event that triggered this method's invocation.
     */
    public final void mousePressed(MouseEvent e) {
        // Set even for popup triggers, so the first drag after any press is skipped.
        dragSkip = true;

        if (e.isPopupTrigger()) return;

        pickIndex = -1;
        dragged = false;
        if (host != null)
            host.acceptsName(name);
        int x = e.getX();
        int y = e.getY();

        // Presses outside the canvas or before it has a size are ignored, so cursorPos and the
        // corners keep their old values.
        if (!mouseInside || width == 0 || height == 0 || x < 0 || y < 0 || width <= x || height <= y)
            return;

        cursorPos.width = x;
        cursorPos.height = height - 1 - y;
        mousePressed = true;

        pressX = x;
        pressY = y;

        // Both corners start at the press point; if the mouse does not move they stay equal, which
        // the release handlers treat as a single click.
        selectCorners.data[0] = x;
        selectCorners.data[1] = y;

        selectCorners.data[2] = x;
        selectCorners.data[3] = y;

        // A press stops auto-rotation by clearing the thread, which run polls; mouseMoved restarts
        // it after a drag when autoRotate is set.
        if (autoRotateThread != null)
            autoRotateThread = null;

        // Starts the drag at the raw screen position, while other calls pass the y converted back
        // from cursorPos.
        activeView.startDrag(x, y);

        refreshView(101);

        // With CONTROL, select the nearest item hit by the pick ray.
        if (e != null && e.isControlDown()) {
            // With CONTROL the press selects the nearest enabled item hit by the pick ray and
            // returns; without a hit it falls through to the mode handling.
            Surface3DView[] list = getItems();
            if (list == null || list.length == 0) return;

            PdVector dist = new PdVector(list.length);
            dist.fill(Double.MAX_VALUE);
            for (int i = 0; i < list.length; i++)
                if (list[i].active) {
                    // The ray starts far in front at screen depth 10000 and points along -z; its w
                    // of 0 keeps the direction free of translation.
                    PdVector startVector = new PdVector(x, y, 10000.0, 1.0);
                    PdVector dirVector = new PdVector(0.0, 0.0, -1000.0, 0.0);
                    startVector.multiplyInPlace(activeView.viewProjectionInverse);
                    dirVector.multiplyInPlace(activeView.viewProjectionInverse);

                    if (list[i].hasTransform()) {
                        Matrix m = new Matrix(4);
                        m.copyFrom(list[i].getTransform());
                        startVector.multiplyInPlace(m);
                        dirVector.multiplyInPlace(m);
                    }

                    // The w component is dropped after the transforms, leaving 3D start and
                    // direction vectors for intersect.
                    startVector.ensureSize(3);
                    dirVector.ensureSize(3);
                    dirVector.normalize();

                    Intersection hit = null;
                    // Intersections are computed only while some geometry is selected.
                    if (selectedGeometry != null)
                        hit = list[i].getContainer().intersect(startVector, dirVector);

                    if (hit == null)
                        dist.setAt(i, Double.MAX_VALUE);
                    else
                        dist.setAt(i, hit.distance);
                }

            // Starts at index 0 and keeps the smallest distance; Double.MAX_VALUE marks an item
            // without a hit.
            int minIndex = 0;
            double min = Double.MAX_VALUE;
            for (int i = 0; i < dist.data.length; i++)
                if (dist.data[i] < min) {
                    min = dist.data[i];
                    minIndex = i;
                }

            // Selection changes only when at least one item was hit.
            if (dist.getAt(minIndex) != Double.MAX_VALUE) {
                setSelected(list[minIndex].getContainer());
                notifyChanged(this);
                return;
            }
        }

        // Add modes: pick a vertex or create a new one at the cursor.
        if (mode == 12 || mode == 15) {
            // In the add modes a press picks the vertex at the cursor, or adds a new vertex at the
            // cursor mapped to world and item coordinates.
            if (selected == null) return;
            pickIndex = selected.selectItemAt(x, y);
            if (pickIndex == -1) {
                pickVertex.set(x, y, 0.0, 1.0);
                dragVertex.multiply(activeView.viewProjectionInverse, pickVertex);
                if (selected.hasTransform()) {
                    Matrix m = new Matrix(4);
                    m.copyFrom(selected.getTransform());
                    dragVertex.multiplyInPlace(m);
                }
                pickIndex = selected.addVertex(dragVertex);
            }
            // pendingSelection exists only in add-element mode after E, so presses in plain add
            // mode collect nothing.
            if (pendingSelection != null) pendingSelection.append(pickIndex);
            if (selectedGeometry != null) selectedGeometry.update(selectedGeometry);
            Console.showStatus("new vertex["+pickIndex+"] = ("+dragVertex.data[0]+","+dragVertex.data[1]+","+dragVertex.data[2]+","+dragVertex.data[3]);
            repaint();
            return;
        }

        if (mode == 5) {
            if (selected == null) return;
            // A press in pick mode chooses the vertex that later drag events move.
            pickIndex = selected.selectItemAt(x, y);
            repaint();
            return;
        }
    }

    /**
     * Returns whether the given position differs from the stored cursor position.
     */
    public final boolean isCursorMoved(int x, int y) {
        // Before the first layout nothing counts as a move, so the mouse handlers do nothing.
        if (width == 0 || height == 0)
            return false;
        // Compares with the stored bottom-up height, so the screen y is converted the same way
        // here.
        if (cursorPos.width != x || cursorPos.height != height - 1 - y)
            return true;
        return false;
    }

    /**
     * Rotates the active view around the given axis by the given angle.
     */
    public final void rotate(PdVector axis, double angle) {
        // A false result leaves the view unchanged. The step stays in deltaModel and its inverse
        // in deltaModelInverse, where auto-rotation applies it on every frame; while animating
        // the rotation is computed but not applied.
        if (!MatrixUtil.setRotation(activeView.deltaModel, axis, angle)) return;
        activeView.deltaModelInverse.setInverseOf(activeView.deltaModel);
        if (!animating)
            activeView.applyDelta();
    }

    /**
     * Adds a geometry to the scene.
     */
    public final boolean addGeometry(Geometry geom) {
        return addGeometryWithMode(geom, 0);
    }

    /**
     * Adds a geometry to the scene with the given registration mode. The first item added
     * with mode 0 is selected and the view is fitted to it.
     *
     * @return false if the geometry is null.
     */
    private final boolean addGeometryWithMode(Geometry gm, int mode) {
        if (gm == null) return false;

        // Adding a geometry already in the scene does nothing and still returns true.
        if (isInScene(gm)) return true;

        // The canvas is registered with the geometry before its view item is created.
        gm.addDisplay(this);

        Surface3DView item = new Surface3DView(gm.getDimension());
        item.dragMode = mode;
        item.source = this;
        item.setContainer(gm);
        scene.addItem(item);

        // Checked after the item is added, so a count of 0 cannot hold here for a non-empty scene;
        // the branch below handles the first regular geometry.
        if (scene.count == 0 && mode != 0)
            setSelection(item);

        // Only the first geometry added with mode 0 is selected and fitted; hidden items use modes
        // -1 and 1 and never take this branch, and later geometries leave the selection alone.
        if (scene.count == 1 && mode == 0) {
            setSelection(item);
            fitView();
        }

        return true;
    }

    // Moves the corners of the bounding box to the bounds of the selected item.
    private final void updateBoundingBox() {
        // Needs the bounding box stored under "bndbox"; when the box itself is selected nothing is
        // fitted.
        BasePlot bbox = (BasePlot) hiddenItems.get("bndbox");
        if (selected == null || selected.getContainer() == bbox) return;

        PdVector[] bnds = selected.computeAxes();
        if (bnds == null) return;

        // Corners 0 to 3 lie at the z of bnds[0] and corners 4 to 7 at the z of bnds[1], each
        // directly above the one four lower; bounds (0,0,0) and (1,2,3) give corner 2 = (1,2,0)
        // and corner 7 = (0,2,3).
        bbox.setPointAt(0, bnds[0]);
        bbox.setPointAt(1, new PdVector(bnds[1].data[0], bnds[0].data[1], bnds[0].data[2]));
        bbox.setPointAt(2, new PdVector(bnds[1].data[0], bnds[1].data[1], bnds[0].data[2]));
        bbox.setPointAt(3, new PdVector(bnds[0].data[0], bnds[1].data[1], bnds[0].data[2]));

        bbox.setPointAt(4, new PdVector(bnds[0].data[0], bnds[0].data[1], bnds[1].data[2]));
        bbox.setPointAt(5, new PdVector(bnds[1].data[0], bnds[0].data[1], bnds[1].data[2]));
        bbox.setPointAt(6, bnds[1]);
        bbox.setPointAt(7, new PdVector(bnds[0].data[0], bnds[1].data[1], bnds[1].data[2]));

        bbox.refresh();
        if (scene != null) {
            Surface3DView item = scene.findItem(bbox);
            if (item != null)
                item.update(bbox);
        }
    }

    // Shows the name of the selected geometry in the title of the owner frame.
    private final void updateTitle(Geometry geom) {
        // Titles are set only when the canvas lies in an AppFrame; until then the name is not
        // recorded, so the first call inside the frame sets the title.
        Frame f = getOwnerFrame();
        if (f == null) return;

        // The title changes only when the name changes; the same name returns early without
        // touching the frame.
        if (geom == null)
            selectedName = null;
        else if (selectedName == null || !selectedName.equals(geom.getName()))
            selectedName = geom.getName();
        else
            return;

        if (selectedName != null)
            f.setTitle(("JavaView" + " v" + "2.00.008") + ": " + selectedName);
        else
            f.setTitle(("JavaView" + " v" + "2.00.008") + ": ");
    }

    /**
     * Resets the interaction state, the display settings and the view.
     */
    public final void reset() {
        // Clearing the thread field stops auto-rotation after its current sleep.
        if (autoRotateThread != null)
            autoRotateThread = null;

        active = true;
        animating = false;
        animator = null;
        pickIndex = -1;
        pickVertex.set(0.0, 0.0, 0.0, 1.0);

        setForegroundColor(Color.black);
        if (!AppConfig.standalone && AppConfig.applet != null
                    && AppConfig.applet.getBackground() != null)
            setBackgroundColor(AppConfig.applet.getBackground());
        else
            setBackgroundColor(Color.lightGray);

        // The active view must exist before the calls below, which read activeView through
        // setFlag, setBoundingBox and activeView.dirty.
        setView(0);

        // All flags are dropped at once here, without the per-flag side effects setFlag performs
        // on clearing.
        flags = 0;
        // 8199 is 8192 | 4 | 2 | 1, the bits paintScene tests for the background pass, the panel,
        // the background fill and painting at all. Since bit 1 is in the mask, setFlag only
        // repaints and skips the other side effects.
        setFlag(8199, true);

        // The grid, bounding box and coordinate frame are switched off while hiddenItems still
        // holds them, so they leave the scene; it is emptied after.
        setGridVisible(false);
        setZBufferEnabled(false);
        setAutoRotate(false);

        backgroundMode = 0;
        backgroundVisible = false;

        setBoundingBox(false);
        depthShading = true;

        labelsOn = false;
        allVisible = true;

        setFrameVisible(false);
        hiddenItems.clear();
        legendOn = true;

        activeView.dirty = false;

        sleepParam.minValue = 0;
        sleepParam.maxValue = 100;
        sleepParam.lineStep = 1;
        sleepParam.blockStep = 5;
        // The auto-rotation pause defaults to 40 ms within 0 to 100 ms; mouseDragged reads the
        // same value for its skipped first drag event.
        sleepParam.defaultValue = 40;
        sleepParam.setEnabled(false);
        sleepParam.reset();

        // setCurrentMode also stores savedMode, so the default mode survives key releases.
        setCurrentMode(defaultMode);

        // With nothing selected the view is not fitted; resizeBuffers fits it later after the
        // first layout with a selection.
        if (selected != null) {
            activeView.ensureName();
            fitView();
            repaint();
        }
    }

    /**
     * Resizes the owner frame such that the canvas gets the given size.
     */
    public final void resizeFrame(int width, int height) {
        if (height < 0 || width < 0) return;

        Frame frame = getOwnerFrame();
        if (frame == null) return;

        Dimension d = frame.getSize();
        // Keeps the frame decorations: a 420x380 frame around a 400x300 canvas asked for 500x300
        // becomes 520x380.
        frame.setSize(d.width - this.width + width, d.height - this.height + height);

        // Reallocates the offscreen buffer for the new size before the frame is laid out again.
        resizeBuffers();
        frame.validate();
    }

    /**
     * Finishes the action of the current mode when a mouse button is released.
     *
     * @param event the event that triggered this method's invocation.
     */
    public final void mouseReleased(MouseEvent event) {
        if (event.isPopupTrigger()) {
            return;
        }

        int x = event.getX();
        int y = event.getY();
        cursorPos.width = x;
        cursorPos.height = height - 1 - y;

        if (Math.abs(x - pressX) <= 2 && Math.abs(y - pressY) <= 2)
            dragged = false;

        lastX = x;
        lastY = y;
        mousePressed = false;

        // In these two modes a release only ends the press.
        if (mode == 6) {
            dragged = false;
            return;
        }

        if (mode == 8) {
            dragged = false;
            return;
        }

        // Without multiSelect a released pick is deselected, so only one vertex stays highlighted
        // at a time.
        if (mode == 5) {
            if (!multiSelect && selected != null) {
                selected.deselectItem(pickIndex);
                if (selectedGeometry != null)
                    selectedGeometry.update(selectedGeometry);
            }
            dragged = false;
            return;
        }

        // Delete mode: remove the geometry hit at the cursor.
        if (mode == 13) {
            // pickAt never returns null; a miss is recognised by the null geometry below.
            Intersection hit = pickAt(x, y);
            if (hit == null) return;

            Geometry geom = hit.geometry;
            if (geom == null) return;

            removeGeometry(geom);
            notifyChanged(this);
            return;
        }

        // Mark mode: mark the vertex at the cursor or all vertices in the rectangle.
        if (mode == 9) {
            selectCorners.data[2] = x;
            selectCorners.data[3] = y;

            if (selected != null) {
                // Equal corners mean a click, which marks the vertex at the cursor; otherwise the
                // rectangle is normalized, e.g. press (50,80) and release (20,100) give x 20, y
                // 80, width 30, height 20.
                if (selectCorners.data[0] == selectCorners.data[2]
                            && selectCorners.data[1] == selectCorners.data[3])
                    selected.selectItemAt(x, y);
                else
                    selected.selectInRectangle(
                            Math.min(selectCorners.data[0], x),
                            Math.min(selectCorners.data[1], y),
                            Math.abs(x - selectCorners.data[0]),
                            Math.abs(y - selectCorners.data[1]));
            }

            if (selectedGeometry != null)
                selectedGeometry.update(selectedGeometry);
            dragged = false;

            repaint();
            // Clearing the corners keeps a stale rectangle from being drawn.
            selectCorners.fill(0);
            return;
        }

        if (mode == 10) {
            selectCorners.data[2] = x;
            selectCorners.data[3] = y;
            dragged = false;
            return;
        }

        // Scale rectangle mode: zoom into the rectangle.
        if (mode == 2) {
            selectCorners.data[2] = x;
            selectCorners.data[3] = y;
            dragged = false;

            // The world corners of the rectangle give the new center at the midpoint of the
            // diagonal and the zoom as the diagonal length.
            PdVector[] worldCorners = buildSelectionQuad(selectCorners);
            PdVector center = PdVector.linearCombination(0.5, worldCorners[0], 0.5, worldCorners[2]);
            activeView.setCenter(center);

            double diagonal = PdVector.distance(worldCorners[0], worldCorners[2]);
            // For a rectangle thinner than 1.0e-4 the center has already moved but the zoom stays.
            if (diagonal < 1.0e-4) return;
            activeView.setZoom(diagonal);

            refreshView(103);
            repaint();
            selectCorners.fill(0);
            return;
        }

        // Unmark mode: unmark the vertex at the cursor or all vertices in the rectangle.
        if (mode == 11) {
            selectCorners.data[2] = x;
            selectCorners.data[3] = y;

            if (selected != null) {
                if (selectCorners.data[0] == selectCorners.data[2]
                            && selectCorners.data[1] == selectCorners.data[3]) {
                    int index = selected.selectItemAt(x, y);
                    if (index != -1) selected.deselectItem(index);
                } else {
                    selected.deselectInRectangle(
                            Math.min(selectCorners.data[0], x),
                            Math.min(selectCorners.data[1], y),
                            Math.abs(x - selectCorners.data[0]),
                            Math.abs(y - selectCorners.data[1]));
                }
            }

            if (selectedGeometry != null)
                selectedGeometry.update(selectedGeometry);
            dragged = false;

            repaint();
            selectCorners.fill(0);
        }
    }

    /**
     * Draws the selection rectangle.
     */
    private final void drawSelectionRect(Graphics g) {
        if (selectCorners == null || selectCorners.size() < 4) return;
        if (selectCorners.size() < 4) return;
        int[] corners = selectCorners.data;

        // Draws the four edges from the two corners, whichever order they were dragged in.
        g.drawLine(corners[0], corners[1], corners[2], corners[1]);
        g.drawLine(corners[2], corners[1], corners[2], corners[3]);
        g.drawLine(corners[2], corners[3], corners[0], corners[3]);
        g.drawLine(corners[0], corners[3], corners[0], corners[1]);
    }

    /**
     * Loads the background image from the given path, relative to the code base
     * when running as applet.
     *
     * @param background the name of the image to load
     */
    public final void loadBackground(String background) {
        Image bgImage;
        // As applet the path is resolved against the code base; standalone it is a file path.
        if (!AppConfig.standalone)
            bgImage = AppConfig.applet.getImage(AppConfig.applet.getCodeBase(), background);
        else
            bgImage = Toolkit.getDefaultToolkit().getImage(background);
        // Toolkit.getImage returns at once and loads later, so the image may not be complete when
        // it is first drawn.
        if (bgImage == null) return;

        setBackgroundImage(bgImage);
    }

    /**
     * Sets the background image and shows it; <code>null</code> removes and hides it.
     *
     * @param background the image
     */
    public final void setBackgroundImage(Image background) {
        if (background == null) {
            backgroundImage = null;
            backgroundVisible = false;
            return;
        }

        backgroundImage = background;
        backgroundVisible = true;
    }

    /**
     * Returns whether depth shading is on; always false unless the perspective view is active.
     */
    public final boolean isDepthShading() {
        // Depth shading applies only in the perspective view, projection mode 0.
        if (activeView.projectionMode == 0)
            return depthShading;
        return false;
    }

    /**
     * Zooms and centers the view such that the bounds of the scene fit.
     */
    public final void fitView() {
        if (scene == null) return;

        // Skipped before the first layout; resizeBuffers fits the view later.
        if (height <= 0) return;

        PdVector[] g = scene.getBounds();
        if (g == null) return;
        // The zoom is the diagonal of the bounds box: bounds (0,0,0) to (2,2,1) give zoom 3 and
        // center (1,1,0.5).
        double diagonal = PdVector.distance(g[0], g[1]);
        activeView.setZoom(diagonal);

        PdVector c = new PdVector(3);
        c.setLinearCombination(0.5, g[0], 0.5, g[1]);
        activeView.setCenter(c);

        activeView.checkVisibility(activeView);

        refreshView(101);
    }

    /**
     * Centers the view at the center of the bounds of the scene without zooming.
     */
    public final void frameScene() {
        if (scene == null) return;

        PdVector[] g = scene.getBounds();
        if (g == null) return;

        PdVector c = new PdVector(3);
        c.setLinearCombination(0.5, g[0], 0.5, g[1]);
        activeView.setCenter(c);

        activeView.checkVisibility(activeView);

        refreshView(101);
    }

    /**
     * Tracks the cursor, restarts auto-rotation after a drag and updates the pick highlighting.
     *
     * @param event the event that triggered this method's invocation.
     */
    public final void mouseMoved(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        if (!isCursorMoved(x, y)) return;
        cursorPos.width = x;
        cursorPos.height = height - 1 - y;

        // After a rotation drag the next mouse move restarts auto-rotation if it is enabled.
        if (dragged) {
            if (Math.abs(lastX - x) > 0 || Math.abs(lastY - y) > 0)
                if (autoRotate) startAutoRotate();
            dragged = false;
        }

        // The info box follows the cursor, so every move repaints while it is shown.
        if (hasFlag(256))
            repaint();
        // In pick mode the vertex under the cursor is highlighted; the old highlight is removed
        // first and a repaint happens only if something changed.
        if (selected != null && hasFlag(4096)) {
            boolean changed = false;
            if (pickIndex != -1) {
                selected.deselectItem(pickIndex);
                changed = true;
            }
            pickIndex = selected.selectItemAt(x, y);
            if (pickIndex != -1) changed = true;
            if (changed) {
                repaint();
            }
        }
    }

    public final Dimension getSize() {
        return super.getSize();
    }

    /**
     * Starts the auto-rotation thread unless it is running.
     */
    public final void startAutoRotate() {
        // Only one rotation thread runs at a time, executing this canvas's run.
        if (autoRotateThread == null) {
            autoRotateThread = new Thread(this, "JavaView: Auto-Rotation");
            autoRotateThread.setPriority(Thread.NORM_PRIORITY);
            autoRotateThread.start();
        }
    }

    /**
     * Handles the items of the popup menu.
     *
     * @param event the event that triggered this method's invocation
     */
    public final void actionPerformed(ActionEvent event) {
        Object o = event.getSource();

        // The indexes match the order in which processMouseEvent builds the menu items.
        if (o == popupItems[0]) {
            setCurrentMode(0);
            return;
        }
        if (o == popupItems[1]) {
            setCurrentMode(1);
            return;
        }
        if (o == popupItems[2]) {
            setCurrentMode(3);
            return;
        }
        if (o == popupItems[3]) {
            setCurrentMode(6);
            return;
        }

        if (o == popupItems[4]) {
            if (host != null) {
                host.openNewDisplay();
                return;
            }
            // Without a host, open a new frame showing the same geometries.
            ViewerCanvas canvas = new ViewerCanvas(applet, frame);
            // Without a host the new frame shows the same geometry objects, which are added, not
            // copied.
            AppFrame appFrame = new AppFrame(canvas, "JavaView", null);
            canvas.frame = appFrame;

            Geometry[] g = getGeometries();
            if (g != null) {
                for (int i = 0; i < g.length; i++)
                    canvas.addGeometry(g[i]);

                Geometry item = getSelectedGeometry();
                if (item != null && canvas.isInScene(item))
                    canvas.setSelected(item);
            }

            // The new canvas takes over the projection, grid, bounding box and frame settings.
            canvas.setView(getProjectionIndex());

            canvas.setGridVisible(gridOn);
            canvas.setBoundingBox(isBoundingBoxOn());
            canvas.setFrameVisible(isFrameVisible());
            isSnapEnabled();

            appFrame.setBounds(new Rectangle(50, 50, 400, 300));
            appFrame.setVisible(true);
            return;
        }

        if (o == popupItems[5]) {
            if (host != null) {
                host.acceptsKey(46);
                return;
            }
        } else if (o == popupItems[6]) {
            if (host != null) {
                host.acceptsKey(25);
                return;
            }
        } else if (o == popupItems[7]) {
            if (host != null) {
                host.acceptsKey(24);
                return;
            }
        } else if (o == popupItems[8]) {
            if (host != null) {
                host.acceptsKey(26);
                return;
            }

            // Show the help page in the browser, trying two locations.
            Applet a = AppConfig.applet;
            // Opening the stream checks that the page exists before it is shown; the second
            // location is tried only if the first fails.
            if (!AppConfig.standalone && a != null) {
                int success = 0;
                try {
                    URL u = new URL(AppConfig.codeBase + "jars/help.html");
                    u.openConnection();
                    u.openStream().close();
                    a.getAppletContext().showDocument(u, "Help on Viewer");
                    success = 1;
                } catch (MalformedURLException exc) {
                } catch (IOException exc) {
                } catch (Exception exc) {
                }

                // Every failure of the second attempt is dropped silently.
                if (success == 0) {
                    try {
                        URL u = new URL(AppConfig.codeBase + "help.html");
                        u.openConnection();
                        u.openStream().close();
                        a.getAppletContext().showDocument(u, "Help on Viewer");
                        return;
                    } catch (MalformedURLException exc) {
                        return;
                    } catch (IOException exc) {
                        return;
                    } catch (Exception exc) {
                        return;
                    }
                }
            }
        } else if (o == popupItems[9]) {
            AboutDialog about = new AboutDialog(AppConfig.getFrame());

            int[] bounds = {10, 10, 400, 450};
            about.setLocation(bounds[0], bounds[1]);
            about.setSize(bounds[2], bounds[3]);
            about.validate();
            about.setModal(true);
            about.setVisible(true);
            return;

        } else if (o == popupItems[10]) {
            if (host != null) {
                host.handleCommand(name);
                return;
            }

            Frame f = getOwnerFrame();
            if (f != null) {
                f.dispose();
                return;
            }

        } else if (o == popupItems[11]) {
            if (host != null) {
                host.notifyClosed();
                return;
            }

            // This item is only added to the menu when running standalone.
            System.exit(0);
        }
    }

    public final void mouseEntered(MouseEvent event) {
        mouseInside = true;
        // Taking the focus on entry sends key events to the canvas without a click.
        requestFocus();
    }

    public final int getProjectionIndexOrZero() {
        return getProjectionIndex();
    }

    /**
     * Returns whether a legend is shown.
     */
    public final boolean isLegendOn() {
        return legendOn;
    }

    /**
     * Draws a small cross of size <code>r</code> at the given position.
     *
     * @param g the Graphics object to be used for drawing
     * @param r the pixel radius of the cross
     * @param x x value of the center point
     * @param y y value of the center point
     */
    private final void drawCross(Graphics g, int r, int x, int y) {
        g.drawLine(x - r, y, x + r, y);
        g.drawLine(x, y - r, x, y + r);
    }

    /**
     * The auto-rotation loop. Runs as long as the auto-rotation thread is set.
     */
    public final void run() {
        double last = 0.0, rate = 0.0;

        // Profiling counts frames from the start of this thread.
        if (profiling) {
            frameCount = 0;
            last = new Date().getTime();
        }
        // The loop runs until the thread field no longer holds this thread, so stopping takes
        // effect after the current sleep, and a thread started meanwhile does not keep it going.
        while (autoRotateThread == Thread.currentThread()) {
            // Frames are skipped while a paint is in progress, so rotation steps never overlap
            // drawing.
            if (!painting) {
                if (!animating)
                    activeView.applyDelta();
                refreshView(101);
                repaint();
            }
            // Checked again so a stop during the step above ends before sleeping.
            if (autoRotateThread != Thread.currentThread()) return;
            try {
                Thread.sleep(sleepParam.value);
            } catch (InterruptedException ex) {
            }

            // Average frame rate over the profiling interval.
            if (profiling) {
                double now = new Date().getTime();
                if (now - last > profileInterval * 1000L) {
                    // The reported rate averages the previous rate with the newest one: 50 frames
                    // in 2.5 s give 20, which with a previous 30 gives 25.
                    rate = (rate + frameCount / ((now - last) / 1000.0)) / 2.0;
                    last = now;
                    frameCount = 0;
                }
            }
        }
    }

    /**
     * Returns the geometry of the selected item, or null.
     */
    public final Geometry getSelectedGeometry() {
        if (selected == null) return null;
        return selected.getContainer();
    }

    /**
     * Removes a geometry from the scene and selects the item returned by the scene.
     *
     * @return true if removed or null was given, false if the geometry is not in the scene
     */
    public final boolean removeGeometry(Geometry geometry) {
        if (geometry == null) return true;
        if (!isInScene(geometry)) return false;

        geometry.removeDisplay(this);

        Surface3DView item = scene.findItem(geometry);
        Surface3DView newSelection = scene.removeItem(item);

        // When the scene's selection after removeItem differs from the current one, its container
        // is selected, or the selection is cleared.
        if (selected != newSelection)
            if (newSelection != null && newSelection.getContainer() != null)
                setSelected(newSelection.getContainer());
            else
                setSelected(null);
        return true;
    }

    /**
     * Computes the corners of the selection rectangle and the view direction in world coordinates.
     *
     * @param select the rectangle as <code>{x1, y1, x2, y2}</code>
     * @return the four corners followed by the view direction
     */
    private final PdVector[] buildSelectionQuad(IntVector select) {
        PdVector[] points = PdVector.resizeVectors(null, 5, 4);
        // The corners are normalized to top-left, top-right, bottom-right, bottom-left in screen
        // order, e.g. (50,80) and (20,100) give (20,80), (50,80), (50,100), (20,100).
        points[0].set(Math.min(select.data[0], select.data[2]),
                              Math.min(select.data[1], select.data[3]), 0.0, 1.0);
        points[1].set(Math.max(select.data[0], select.data[2]),
                              Math.min(select.data[1], select.data[3]), 0.0, 1.0);
        points[2].set(Math.max(select.data[0], select.data[2]),
                              Math.max(select.data[1], select.data[3]), 0.0, 1.0);
        points[3].set(Math.min(select.data[0], select.data[2]),
                              Math.max(select.data[1], select.data[3]), 0.0, 1.0);
        // The fifth entry is the view direction, with w 0 so it is not translated.
        points[4].set(0.0, 0.0, -1000.0, 0.0);

        for (int i = 0; i < points.length; i++) {
            points[i].multiplyInPlace(activeView.viewProjectionInverse);
            // The homogeneous component is dropped after the transform.
            points[i].ensureSize(3);
        }
        return points;
    }

    /**
     * Returns whether flag 1024 is set.
     */
    public final boolean isSnapEnabled() {
        return hasFlag(1024);
    }

    /**
     * Returns the enclosing AppFrame, or null if the canvas lies in another frame or in none.
     */
    public final Frame getOwnerFrame() {
        Component cmp = getParent();
        // The walk stops at the first frame; only an AppFrame counts, any other frame gives null.
        while (cmp != null) {
            if (cmp instanceof AppFrame)
                return (Frame) cmp;
            if (cmp instanceof Frame)
                return null;
            cmp = cmp.getParent();
        }
        return (Frame) cmp;
    }

    // Draws a box with the cursor position and the name of the selected geometry.
    private final void drawInfoBox(Graphics g) {

        int x = cursorPos.width;
        int y = height - 1 - cursorPos.height;

        String info = "(" + x + "," + y + ")";
        PdVector vertex = null;

        if (selectedGeometry != null)
            info += "\ngeom     = " + selectedGeometry.getName();

        String[] lines = ArraySorter.splitLines(info, '\n');

        g.setFont(AppConfig.getFont(1));
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getHeight();
        // The box is at least twenty digit widths wide, wider for longer lines.
        int textWidth = 20 * fm.charWidth('0');
        for (int i = 0; i < lines.length; i++)
            textWidth = Math.max(textWidth, fm.stringWidth(lines[i]));

        // Keep the box inside the canvas.
        int diff = 7, offset = 3;
        // Moves the box left and up so it stays inside the canvas near the right and bottom edges.
        x = Math.min(x, width - textWidth - 2 * offset - diff - 5);
        y = Math.min(y, height - lines.length * lineHeight - 2 * offset - diff - 5);

        g.setColor(Color.white);
        g.fillRect(x + diff, y + diff, textWidth + 2 * offset, lines.length * lineHeight + 2 * offset);

        g.setColor(Color.black);
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], x + diff + offset, y + diff + offset + (i + 1) * lineHeight);

        if (vertex != null) {
            int[] result = projectToScreen(vertex);
            int px = result[0], py = result[1];
            g.setColor(Color.red);
            g.drawOval(px - 5, py - 5, 10, 10);
            drawCross(g, 5, px, py);
        }
    }

    // Returns the items of the scene whose geometry is not in hiddenItems.
    public final Surface3DView[] getVisibleItems() {
        Surface3DView[] list = getItems();
        if (list == null) return null;

        // Returns null rather than an empty array when nothing is visible, so callers must check
        // for null.
        int size = list.length - hiddenItems.size();
        if (size == 0) return null;
        if (size < 0) return null;

        Surface3DView[] visibleItems = new Surface3DView[size];

        int count = 0;

        for (int i = 0; i < list.length; i++)
            if (!hiddenItems.contains(list[i].getContainer()))
                visibleItems[count++] = list[i];

        return visibleItems;
    }

    /**
     * Returns all items of the scene.
     */
    public final Surface3DView[] getItems() {
        return scene.getItems();
    }

    /**
     * Builds the pick ray through the given screen position: its start point and its
     * normalized direction.
     */
    private final PdVector[] buildPickRay(int x, int y) {
        // Same ray as in mousePressed, but only the selected item's transform is applied.
        PdVector a = new PdVector(x, y, 10000.0, 1.0);
        PdVector b = new PdVector(0.0, 0.0, -1000.0, 0.0);
        a.multiplyInPlace(activeView.viewProjectionInverse);
        b.multiplyInPlace(activeView.viewProjectionInverse);

        if (selected != null && selected.hasTransform()) {
            Matrix m = new Matrix(4);
            m.copyFrom(selected.getTransform());
            a.multiplyInPlace(m);
            b.multiplyInPlace(m);
        }

        a.ensureSize(3);
        b.ensureSize(3);
        b.normalize();

        return new PdVector[]{a, b};
    }

    /**
     * Sets the mode which is also restored when a key is released.
     */
    public final void setCurrentMode(int mode) {
        // savedMode is what a key release restores, so a mode set here sticks; the index must be
        // valid for modeNames.
        savedMode = mode;
        setMode(savedMode);
        if (activeView != null) activeView.interactionMode = savedMode;
        Console.showStatus(modeNames[savedMode]);
    }

    /**
     * Picks the geometry at the given screen position. If nothing is hit, the returned
     * intersection holds the pick ray.
     */
    public final Intersection pickAt(int x, int y) {
        PdVector[] rays = buildPickRay(x, y);
        PdVector startVec = rays[0], dirVec = rays[1];

        Intersection hit = null;

        // The selected geometry is tried first, then the others.
        if (mode != 8) {
            // The selected geometry is tried first; after that the first other active geometry hit
            // wins, not the nearest.
            if (selectedGeometry != null
                        && selectedGeometry.isActive()) {
                hit = selectedGeometry.intersect(startVec, dirVec);
                if (hit != null)
                    hit.geometry = selectedGeometry;
            }
            if (hit == null) {
                Geometry[] g = getGeometries();
                if (g != null)
                    for (int i = 0; i < g.length; i++)
                        if (g[i] != selectedGeometry && g[i].isActive()) {
                            Intersection otherHit = g[i].intersect(startVec, dirVec);
                            if (otherHit != null) {
                                otherHit.geometry = g[i];
                                hit = otherHit;
                                break;
                            }
                        }
            }
        }

        // A miss returns the ray itself at distance 0 with no geometry, so callers never receive
        // null.
        if (hit == null) {
            hit = new Intersection(3);
            hit.setPoint(startVec);
            hit.distance = 0.0;
            hit.setDirection(dirVec);
        }

        hit.setScreenPosition(new Point(x, y));
        return hit;
    }

    /**
     * Shows the popup menu on a popup trigger and passes the event to the superclass.
     *
     * @param e the event
     */
    public final void processMouseEvent(MouseEvent e) {
        if (e.isPopupTrigger()) {
            // popup is cleared after showing, so the menu is rebuilt on every trigger and the host
            // and frame checks see the current state.
            if (popup == null) {
                popup = new PopupMenu(AppConfig.getMessage("pTitle"));
                // Room for 20 items with 12 used; the listener loop skips the empty slots.
                popupItems = new MenuItem[20];

                popupItems[0] = new MenuItem(AppConfig.getMessage("pOrbit"));
                popupItems[1] = new MenuItem(AppConfig.getMessage("pScale"));
                popupItems[2] = new MenuItem(AppConfig.getMessage("pTranslate"));
                popupItems[3] = new MenuItem(AppConfig.getMessage("pPick"));
                popupItems[4] = new MenuItem(AppConfig.getMessage("pDisplay"));

                popupItems[5] = new MenuItem(AppConfig.getMessage("pEPS"));
                popupItems[6] = new MenuItem(AppConfig.getMessage("pConsole"));
                popupItems[7] = new MenuItem(AppConfig.getMessage("pControl"));

                popupItems[8] = new MenuItem(AppConfig.getMessage("pHelp"));
                popupItems[9] = new MenuItem(AppConfig.getMessage("pAbout"));
                popupItems[10] = new MenuItem(AppConfig.getMessage("pClose"));
                popupItems[11] = new MenuItem(AppConfig.getMessage("pExit"));

                for (int i = 0; i < popupItems.length; i++)
                    if (popupItems[i] != null)
                        popupItems[i].addActionListener(this);

                popup.add(popupItems[0]);
                popup.add(popupItems[1]);
                popup.add(popupItems[2]);
                popup.add(popupItems[3]);
                popup.addSeparator();
                popup.add(popupItems[4]);

                // These items are handled by the host only.
                if (host != null) {
                    // These items are only reachable through the host.
                    popup.add(popupItems[5]);
                    popup.add(popupItems[6]);
                    popup.add(popupItems[7]);
                }
                popup.addSeparator();
                popup.add(popupItems[8]);
                popup.add(popupItems[9]);

                if (getOwnerFrame() != null)
                    popup.add(popupItems[10]);

                if (AppConfig.standalone)
                    popup.add(popupItems[11]);
                add(popup);
            }
            popup.show(this, e.getX(), e.getY());
            popup = null;
        }

        // The event is still passed on so the mouse listeners receive it.
        super.processMouseEvent(e);
    }

    /**
     * Copies the offscreen image to the screen, creating it if needed.
     */
    public final void paint(Graphics g) {
        if (!hasFlag(1)) return;
        painting = true;

        // paint copies the existing buffer; the scene is only redrawn into it when the size
        // changed.
        if (resizeBuffers()) {
            if (offscreen != null)
                g.drawImage(offscreen, 0, 0, this);
        }
        painting = false;
    }

    /**
     * Creates the offscreen image if the canvas size changed and paints the scene into it.
     *
     * @return true when a buffer exists, false if none could be allocated.
     */
    private final boolean resizeBuffers() {
        Dimension d = getSize();

        // A canvas without size gets no buffer and nothing is drawn.
        if (d.width == 0 || d.height == 0) return false;

        // The buffer is reused as long as the size stays the same.
        if (offscreen != null && d.width == width && d.height == height)
            return true;

        // The first size becomes the default size.
        if (height == -1) defaultSize = d;

        // The new size is pushed into the width and height parameters.
        height = d.height;
        heightParam.setValue(d.height);
        width = d.width;
        widthParam.setValue(d.width);

        // The size can only be edited when the canvas lies in its own frame.
        Frame f = getOwnerFrame();
        // The size parameters can only be edited when the canvas lies in an AppFrame.
        boolean allowResize = f != null;

        heightParam.setEnabled(allowResize);
        widthParam.setEnabled(allowResize);
        activeView.setSize(width, height);

        // Component.createImage returns null while the canvas is not displayable; the z-buffer is
        // sized first either way.
        offscreen = createImage(width, height);
        if (zBufferOn) ensureZBuffer(width, height);
        if (offscreen == null) return false;

        offGraphics = offscreen.getGraphics();

        // The view is fitted once, after the first layout with a selected item.
        if (selected != null) {
            // The view is fitted once, after the first layout that has a selected item.
            updateTitle(selected.getContainer());
            if (!firstLayout) {
                firstLayout = true;
                fitView();
                frameScene();
            }
        }

        painting = true;
        paintScene(offGraphics);
        painting = false;
        return true;
    }

    /**
     * Paints the background, the scene and the overlays into the given graphics.
     *
     * @param graphics the drawing area to be used for drawing
     */
    public final void paintScene(Graphics graphics) {

        // Counted before the flag check, so frames are counted even when painting is off.
        frameCount++;

        if (!hasFlag(1)) return;

        // Bit 8192 enables the background pass, bit 2 the fill with the background color.
        if (hasFlag(8192)) {
            if (hasFlag(2)) {
                graphics.setColor(backgroundColor.getColor());
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(foregroundColor.getColor());
            }
            if (backgroundVisible && backgroundImage != null) {
                int w = backgroundImage.getWidth(this);
                int h = backgroundImage.getHeight(this);
                switch (backgroundMode) {
                    // centered
                    case 0:
                        // Centered: a 64-pixel image on a 300-pixel canvas starts at x 118.
                        graphics.drawImage(backgroundImage,
                                (width - w) / 2, (height - h) / 2, w, h,
                                backgroundColor.getColor(), this);
                        break;

                    // tiled
                    case 1:
                        // One extra tile per axis covers the remainder, e.g. 300 / 64 gives 5
                        // columns reaching 320 pixels.
                        int wCount = 1 + width / w, hCount = 1 + (height / h);
                        for (int row = 0; row < hCount; row++)
                            for (int col = 0; col < wCount; col++)
                                graphics.drawImage(backgroundImage,
                                        col * w, row * h, w, h, backgroundColor.getColor(), this);
                        break;

                    // stretched
                    case 2:
                        graphics.drawImage(backgroundImage, 0, 0, width, height, this);
                        break;
                }
            }

            // The z-buffer is cleared each frame, after the background.
            if (zBufferOn) resetZBuffer();
        }

        // The scene is painted under its lock, and only when an item is selected; otherwise only
        // the background and overlays appear.
        synchronized (scene) {
            if (scene != null && selected != null)
                scene.paint(graphics, this);
        }

        if (hasFlag(4))
            Element.drawPanel(this, graphics, 2);

        // The info box is not drawn while the scale flag 8 is set.
        if (hasFlag(256)
                    && !hasFlag(8))
            drawInfoBox(graphics);

        // The cursor cross is drawn at screen y, converted back from the bottom-up height.
        if (hasFlag(16))
            drawCross(graphics, 2, cursorPos.width, height - 1 - cursorPos.height);

        // The selection rectangle is drawn while a rectangle mode drags.
        if ((mode == 9 || mode == 11 || mode == 2)
                    && mousePressed)
            drawSelectionRect(graphics);
    }

    /**
     * Sets the foreground color.
     */
    public final void setForegroundColor(Color val) {
        foregroundColor.setColor(val);
        // The color is also set as the component foreground.
        super.setForeground(foregroundColor.getColor());
    }

    /**
     * Returns the value of the near clip parameter of the active view.
     */
    public final double getNearClip() {
        return activeView.nearClip.value;
    }

    public final void setName(String newName) {
        name = newName;
    }

    public final String getName() {
        return name;
    }

    /**
     * Returns the geometries of the visible items.
     */
    public final Geometry[] getGeometries() {
        Surface3DView[] visibleItems = getVisibleItems();
        if (visibleItems == null) return null;

        Geometry[] result = new Geometry[visibleItems.length];
        for (int i = 0; i < visibleItems.length; i++)
            result[i] = visibleItems[i].getContainer();

        return result;
    }

    /**
     * Returns true if the given geometry is in the scene.
     *
     * @param gm the geometry to be searched; null gives false
     */
    public final boolean isInScene(Geometry gm) {
        if (gm == null) return false;

        return scene.containsItem(gm);
    }

    /**
     * Shows or hides the bounding box of the selected item.
     */
    public final void setBoundingBox(boolean active) {
        if (active) {
            if (!hiddenItems.containsKey("bndbox")) {
                BasePlot bbox = new BasePlot();
                bbox.setDimension(3);
                bbox.setName(AppConfig.getMessage("BoundingBox"));

                bbox.showEdges = false;
                bbox.setShading(true);
                bbox.setFillFaces(false);
                bbox.setLineWidth(1.0);
                bbox.edgeColor = Color.blue;

                // Eight corners and six faces of a box.
                bbox.setDimension(3);
                // Eight corners and six four-sided faces, matching the corner layout
                // updateBoundingBox writes.
                bbox.setPointCount(8);

                bbox.setPolygonSize(3);
                bbox.setPolygonCount(6);
                bbox.getPolygon(0).set(0, 3, 2, 1);
                bbox.getPolygon(1).set(0, 1, 5, 4);
                bbox.getPolygon(2).set(1, 2, 6, 5);
                bbox.getPolygon(3).set(2, 3, 7, 6);
                bbox.getPolygon(4).set(3, 0, 4, 7);
                bbox.getPolygon(5).set(4, 5, 6, 7);

                // Added with mode 1 and stored under "bndbox", so it is never the first regular
                // geometry.
                addGeometryWithMode(bbox, 1);
                hiddenItems.put("bndbox", bbox);
            }

            // Refitted on every enable to the item selected at that moment.
            updateBoundingBox();
        } else {
            if (hiddenItems.containsKey("bndbox")) {
                removeGeometry((Geometry) hiddenItems.get("bndbox"));
                hiddenItems.remove("bndbox");
            }
        }
        // Flag 128 is set only once the box exists, since updateBoundingBox is called elsewhere
        // whenever the flag is on.
        setFlag(128, active);
        notifyChanged(this);
    }

    /**
     * Returns whether the bounding box is shown.
     */
    public final boolean isBoundingBoxOn() {
        return hasFlag(128);
    }

    /**
     * Called after the view changed. Does nothing without an active view.
     */
    public final void refreshView(int refreshCode) {
        if (activeView == null)
            return;
    }

    /**
     * Returns <code>allVisible</code>.
     */
    public final boolean isVisibleAll() {
        return allVisible;
    }

    /**
     * Maps a screen position to normalized coordinates, where the shorter side of the
     * canvas spans [-1, 1] and y points upwards.
     *
     * @param result receives the two normalized coordinates
     * @param x      the x-coordinate
     * @param y      the y-coordinate
     * @param width  the canvas width
     * @param height the canvas height
     */
    public static void computeNdc(double[] result, int x, int y, int width, int height) {
        // Samples pixel centers and flips y so it points upwards.
        double xp = (x + 0.5);
        double yp = (height - 1.0 - y - 0.5);
        double sc = Math.min(width, height);
        // A zero width or height gives (0,0) instead of dividing by zero.
        if (sc < 1.0e-10) {
            result[1] = 0.0;
            result[0] = 0.0;
        } else {
            result[0] = (2.0 / (sc - 1.0)) * xp - (width - 1.0) / sc;
            result[1] = (2.0 / (sc - 1.0)) * yp - (height - 1.0) / sc;
        }
    }

    /**
     * Shows or hides the coordinate frame.
     */
    public final void setFrameVisible(boolean active) {
        if (active) {
            if (!hiddenItems.containsKey("frame")) {
                BasePlot axes = new BasePlot();
                axes.setDimension(3);
                axes.setName(AppConfig.getMessage("CoordinateFrame"));
                axes.setEdgeMode(true);
                axes.showPointNames = true;
                axes.edgeLabels = true;
                axes.vertexMarks = false;
                axes.showEndArrow = true;
                axes.setEdgeWidth(1.0);
                axes.defaultPolylineColor = Color.black;
                axes.setDimension(3);
                axes.setPointCount(4);
                // Origin and the unit points of the three axes.
                axes.setPointAt(0, new PdVector(0.0, 0.0, 0.0));
                axes.setPointAt(1, new PdVector(1.0, 0.0, 0.0));
                axes.setPointAt(2, new PdVector(0.0, 1.0, 0.0));
                axes.setPointAt(3, new PdVector(0.0, 0.0, 1.0));
                axes.getVertex(1).name = "X";
                axes.getVertex(2).name = "Y";
                axes.getVertex(3).name = "Z";
                axes.setEdgeSize(2);
                axes.setEdgeCount(3);
                axes.getEdge(0).set(0, 1);
                axes.getEdge(1).set(0, 2);
                axes.getEdge(2).set(0, 3);
                addGeometryWithMode(axes, 1);
                hiddenItems.put("frame", axes);
                scene.findItem(axes).viewAxes = new int[]{100, 100};
            }
        } else if (hiddenItems.containsKey("frame")) {
            removeGeometry((Geometry) hiddenItems.get("frame"));
            hiddenItems.remove("frame");
        }
        // Flag 512 records whether the frame is shown, for isFrameVisible.
        setFlag(512, active);
        notifyChanged(this);
    }

    /**
     * Returns whether the coordinate frame is shown.
     */
    public final boolean isFrameVisible() {
        return hasFlag(512);
    }

    // Projects a vertex with the viewport matrix and the transform of the selected item.
    private final int[] projectToScreen(PdVector vertex) {
        PdVector v = PdVector.copyOf(vertex);
        int size = v.size();
        // A shorter vector is padded to homogeneous form, e.g. (x,y,z) becomes (x,y,z,1); the int
        // casts below truncate toward zero.
        if (size != 4) {
            v.ensureSize(4);
            for (int i = size; i < 4; i++)
                v.setAt(i, 0.0);
            v.setAt(3, 1.0);
        }
        v.multiplyInPlace(activeView.viewProjection);
        if (selected != null && selected.hasTransform())
            v.multiplyInPlace(selected.getTransform());
        return new int[]{(int) v.getAt(0), (int) v.getAt(1), (int) v.getAt(2)};
    }

    /**
     * Sets the background color.
     */
    public final void setBackgroundColor(Color color) {
        backgroundColor.setColor(color);
        super.setBackground(backgroundColor.getColor());
    }

    /**
     * Returns the background color.
     */
    public final Color getBackgroundColor() {
        return backgroundColor.getColor();
    }

    /**
     * Returns the dirty state of the active view.
     */
    public final boolean isViewDirty() {
        return activeView.dirty;
    }
}
