/*
 * Drives a ViewerCanvas through the Viewer key helpers. B, F and G pressed with Shift add the
 * bounding box, the coordinate frame and the xy grid to the scene, and pressing them again removes
 * them, while R removes all three at once. Two z-buffer tests render to an image and read pixels:
 * one checks per-pixel depth between crossing squares, the other that a non-convex face is not
 * filled across its notch. A last test drags a rectangle in X mode and checks the zoom and the new
 * center through the inverse view-projection matrix.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/**
 * The display helpers that Shift toggles, and the rectangle zoom.
 */
class DisplayTest {

  /**
   * Presses and releases the key with the Shift flag, then takes the helper kept under its name in
   * hiddenItems and checks that it has entered the scene.
   */
  private static BasePlot toggle(final ViewerCanvas canvas, final int keyCode, final String name) {
    Viewer.press(canvas, keyCode, true);
    Viewer.release(canvas, keyCode);
    final BasePlot helper = (BasePlot) canvas.hiddenItems.get(name);
    assertNotNull(canvas.scene.findItem(helper), name + " is in the scene");
    return helper;
  }

  private static void toggleOff(final ViewerCanvas canvas, final int keyCode, final BasePlot helper) {
    Viewer.press(canvas, keyCode, true);
    Viewer.release(canvas, keyCode);
    assertNull(canvas.scene.findItem(helper), "pressed again it leaves");
    // One item, the model, is left in the scene.
    assertEquals(1, canvas.getItems().length);
  }

  @Test
  void boundingBoxFrameAndGridEnterAndLeave() {
    final ViewerCanvas canvas = Viewer.canvas(Viewer.read("models/cube.obj"));

    final BasePlot box = toggle(canvas, KeyEvent.VK_B, "bndbox");
    assertEquals(8, box.pointCount);
    assertEquals(6, box.faceCount);
    // The box spans the cube's extent: corner 0 is the minimum (-1,-1,-1) and corner 6 the maximum
    // (1,1,1).
    assertArrayEquals(new double[] {-1, -1, -1}, box.points[0].data);
    assertArrayEquals(new double[] {1, 1, 1}, box.points[6].data);
    assertFalse(box.showFills);
    assertEquals(Color.blue, canvas.scene.findItem(box).edgeColor);
    toggleOff(canvas, KeyEvent.VK_B, box);

    final BasePlot frame = toggle(canvas, KeyEvent.VK_F, "frame");
    assertEquals(3, frame.polylineCount);
    // Entry 1 of each polyline is the axis tip, and that point carries the axis label.
    assertEquals("X", frame.points[frame.polylines[0].data[1]].name);
    assertEquals("Z", frame.points[frame.polylines[2].data[1]].name);
    final Surface3DView frameView = canvas.scene.findItem(frame);
    assertTrue(frameView.showPointNames && frameView.showEndArrow);
    assertNotNull(frameView.viewAxes, "the frame is pinned to the lower left");
    toggleOff(canvas, KeyEvent.VK_F, frame);

    final BasePlot grid = toggle(canvas, KeyEvent.VK_G, "xy-grid");
    // 81 points and 64 faces form a 9 by 9 lattice of 8 by 8 cells from -20 to 20 in x and y, so
    // each cell is 40 / 8 = 5 wide.
    assertEquals(81, grid.pointCount);
    assertEquals(64, grid.faceCount);
    assertArrayEquals(new double[] {-20, -20, 0}, grid.points[0].data);
    assertArrayEquals(new double[] {20, 20, 0}, grid.points[80].data);
    assertEquals(-1, canvas.scene.findItem(grid).dragMode, "the grid is drawn behind the model");
    toggleOff(canvas, KeyEvent.VK_G, grid);
  }

  @Test
  void zBufferDrawsIntersectingFacesPixelByPixel() {
    // Two squares crossing along the y axis: seen from above, red is in front on the right,
    // green on the left.
    final BasePlot red = new BasePlot(3);
    final BasePlot green = new BasePlot(3);
    red.setPointCount(4);
    green.setPointCount(4);
    final double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
    for (int i = 0; i < 4; i++) {
      // z equals x for red and -x for green, so red is higher wherever x > 0 and green wherever x
      // < 0.
      red.points[i].set(corners[i][0], corners[i][1], corners[i][0]);
      green.points[i].set(corners[i][0], corners[i][1], -corners[i][0]);
    }
    red.setPolygonCount(1);
    green.setPolygonCount(1);
    red.getPolygon(0).set(0, 1, 2, 3);
    green.getPolygon(0).set(0, 1, 2, 3);
    red.fillColor = Color.red;
    green.fillColor = Color.green;
    final ViewerCanvas canvas = Viewer.canvas(red, green);
    // Looking along -z makes higher z nearer, and fitView centres the squares so that x = 0 falls
    // near the window's middle column.
    canvas.activeView.setViewDirection(new PdVector(0., 0., -1.));
    canvas.fitView();

    Viewer.press(canvas, KeyEvent.VK_Z, true);
    assertTrue(canvas.zBufferOn);
    final BufferedImage image = Viewer.image(canvas);
    // Columns 170 and 230 lie on either side of the crossing, at mid height.
    final Color left = new Color(image.getRGB(170, 150));
    final Color right = new Color(image.getRGB(230, 150));
    assertTrue(left.getGreen() > left.getRed(), "green in front on the left: " + left);
    assertTrue(right.getRed() > right.getGreen(), "red in front on the right: " + right);
  }

  @Test
  void resetTakesTheShownHelpersAway() {
    final ViewerCanvas canvas = Viewer.canvas(Viewer.read("models/cube.obj"));
    final BasePlot box = toggle(canvas, KeyEvent.VK_B, "bndbox");
    final BasePlot frame = toggle(canvas, KeyEvent.VK_F, "frame");
    final BasePlot grid = toggle(canvas, KeyEvent.VK_G, "xy-grid");
    // R is pressed without Shift and still takes away all three helpers.
    Viewer.press(canvas, KeyEvent.VK_R, false);
    Viewer.release(canvas, KeyEvent.VK_R);
    assertNull(canvas.scene.findItem(box));
    assertNull(canvas.scene.findItem(frame));
    assertNull(canvas.scene.findItem(grid));
  }

  @Test
  void zBufferLeavesTheNotchOfANonConvexFaceOpen() {
    // A square with a V cut into its top edge; five corners are drawn as three triangles.
    final BasePlot face = new BasePlot(3);
    // Corner 2 at (2,1) is the bottom of the V between the top corners 1 and 3.
    final double[][] corners = {{4, 0}, {4, 4}, {2, 1}, {0, 4}, {0, 0}};
    face.setPointCount(5);
    for (int i = 0; i < 5; i++)
      face.points[i].set(corners[i][0], corners[i][1], 0.);
    face.setPolygonCount(1);
    face.getPolygon(0).set(new int[] {0, 1, 2, 3, 4});
    final ViewerCanvas canvas = Viewer.canvas(face);
    canvas.activeView.setViewDirection(new PdVector(0., 0., -1.));
    canvas.fitView();

    Viewer.press(canvas, KeyEvent.VK_Z, true);
    final BufferedImage image = Viewer.image(canvas);
    // Pixel (5,5) is taken as background; (200,110) lies inside the V and (200,215) in the solid
    // part below it.
    assertEquals(image.getRGB(5, 5), image.getRGB(200, 110), "the notch shows the background");
    assertNotEquals(image.getRGB(5, 5), image.getRGB(200, 215), "the face below it is drawn");
  }

  @Test
  void rectangleZoomMovesTheCenterAndScales() {
    final ViewerCanvas canvas = Viewer.canvas(Viewer.read("models/cube.obj"));
    final Camera camera = canvas.activeView;
    final double scale = camera.getScale();
    // The middle of the rectangle dragged next, ((220+300)/2, (160+220)/2) = (260,190), taken back
    // to world coordinates before the zoom.
    final PdVector center = new PdVector(260., 190., 0., 1.);
    center.multiplyInPlace(camera.viewProjectionInverse);
    Viewer.press(canvas, KeyEvent.VK_X, false);
    Viewer.drag(canvas, 220, 160, 300, 220);
    Viewer.release(canvas, KeyEvent.VK_X);
    // An 80 by 60 pixel rectangle is zoomed up to the window, so the scale must grow clearly; the
    // test asks for more than 1.5 times.
    assertTrue(camera.getScale() > scale * 1.5, "zoomed in");
    // 199.5, 149.5 is taken as the window's middle pixel; after the zoom it must map to the same
    // world point as the rectangle's middle did before.
    final PdVector middle = new PdVector(199.5, 149.5, 0., 1.);
    middle.multiplyInPlace(camera.viewProjectionInverse);
    assertTrue(Math.abs(center.data[0] - middle.data[0]) + Math.abs(center.data[1] - middle.data[1])
        < 0.1, "the rectangle's middle is now the window's middle");
  }
}
