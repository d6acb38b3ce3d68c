/*
 * Feeds key and mouse events through the Viewer helper to a canvas showing the cube, then reads
 * back the Camera's modelView matrix and scale. A mode key is pressed, a drag is made and the key
 * is released, and each effect is judged against snapshots cloned beforehand. The fit test
 * projects the points by painting into an image and bounds them in pixels. In the rotation test
 * the view keeps changing while the test thread sleeps, so its checks depend on elapsed time.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.jupiter.api.Test;

/**
 * Viewing by mouse and keys: orbit, zoom and pan change the camera; F fits, R resets; a rotation
 * step keeps turning the view.
 */
class ViewTest {

  /**
   * Snapshots through clone so that later comparisons have a fixed before state while the camera's
   * matrix keeps changing.
   */
  private static double[][] copy(final Matrix m) {
    return ((Matrix) m.clone()).data;
  }

  @Test
  void orbitZoomAndPanChangeTheCamera() {
    final ViewerCanvas canvas = Viewer.canvas(Viewer.read("models/cube.obj"));
    final Camera camera = canvas.activeView;
    final double scale = camera.getScale();
    final double[][] start = copy(camera.modelView);

    Viewer.drag(canvas, 200, 150, 260, 170);
    // A drag of 60 by 20 pixels must change the first rotation entry by more than 1e-6.
    assertNotEquals(start[0][0], camera.modelView.data[0][0], 1e-6);
    assertEquals(scale, camera.getScale(), 1e-9, "orbit keeps the scale");

    Viewer.press(canvas, KeyEvent.VK_S, false);
    Viewer.drag(canvas, 200, 150, 300, 150);
    Viewer.release(canvas, KeyEvent.VK_S);
    // A 100 pixel drag to the right must raise the scale by more than 10 per cent.
    assertTrue(camera.getScale() > scale * 1.1, "dragging right with S zooms in");
    assertEquals(0, canvas.mode, "releasing S restores the orbit mode");

    final double zoomed = camera.getScale();
    final double[] before = camera.modelView.data[0].clone();
    Viewer.press(canvas, KeyEvent.VK_T, false);
    Viewer.drag(canvas, 200, 150, 300, 150);
    Viewer.release(canvas, KeyEvent.VK_T);
    assertEquals(zoomed, camera.getScale(), 1e-9, "panning keeps the scale");
    assertEquals(before[0], camera.modelView.data[0][0], 1e-9, "panning keeps the orientation");
    // The same 100 pixel drag must raise entry (0,3), the x translation read here, by more than
    // 0.5.
    assertTrue(camera.modelView.data[0][3] > before[3] + 0.5, "dragging right with T moves the view right");

    Viewer.press(canvas, KeyEvent.VK_R, false);
    Viewer.release(canvas, KeyEvent.VK_R);
    assertEquals(start[0][0], camera.modelView.data[0][0], 1e-9, "R brings the first view back");
    assertEquals(scale, camera.getScale(), 1e-9);
  }

  @Test
  void fitShowsTheWholeModelCentred() {
    final ViewerCanvas canvas = Viewer.canvas(Viewer.read("models/cube.obj"));
    Viewer.press(canvas, KeyEvent.VK_T, false);
    // Drags the cube toward the lower right, near the window edge, so the fit has an offset to
    // undo.
    Viewer.drag(canvas, 200, 150, 390, 290);
    Viewer.release(canvas, KeyEvent.VK_T);
    Viewer.press(canvas, KeyEvent.VK_F, false);
    Viewer.release(canvas, KeyEvent.VK_F);
    // Painting refreshes projectedPoints for the moved camera before the bounds are taken.
    Viewer.image(canvas);
    // The minimums start at the window size and the maximums at 0, so any point inside the window
    // moves them.
    int minX = 400, maxX = 0, minY = 300, maxY = 0;
    for (final IntVector p : canvas.selected.projectedPoints) {
      minX = Math.min(minX, p.data[0]);
      maxX = Math.max(maxX, p.data[0]);
      minY = Math.min(minY, p.data[1]);
      maxY = Math.max(maxY, p.data[1]);
    }
    assertTrue(minX > 0 && maxX < 400 && minY > 0 && maxY < 300, "every corner lies in the window");
    // The centre of the box must lie within 40 pixels of the window centre (200, 150).
    assertEquals(200, (minX + maxX) / 2, 40);
    assertEquals(150, (minY + maxY) / 2, 40);
  }

  @Test
  void autoRotationKeepsTurningUntilStopped() throws InterruptedException {
    final ViewerCanvas canvas = Viewer.canvas(Viewer.read("models/cube.obj"));
    final Camera camera = canvas.activeView;
    canvas.rotate(new PdVector(0., 1., 0.), 0.1);
    final Matrix product = new Matrix(4);
    product.setProduct(camera.deltaModel, camera.deltaModelInverse);
    assertEquals(1., product.data[0][0], 1e-9, "the inverse step undoes the step");
    // A step of 0.1 radian about the y axis leaves cos 0.1 in entry (0,0).
    assertEquals(Math.cos(0.1), camera.deltaModel.data[0][0], 1e-9);

    canvas.setAutoRotate(true);
    canvas.startAutoRotate();
    final double[][] before = copy(camera.modelView);
    Thread.sleep(300);
    Viewer.press(canvas, KeyEvent.VK_Q, false);
    assertNotEquals(before[0][0], camera.modelView.data[0][0], 1e-6);
    // Waits for any step already under way to finish after Q, so the snapshot taken next must then
    // stay exactly fixed.
    Thread.sleep(100);
    final double[][] stopped = copy(camera.modelView);
    Thread.sleep(200);
    assertEquals(stopped[0][0], camera.modelView.data[0][0], 0., "Q stops the rotation");
  }
}
