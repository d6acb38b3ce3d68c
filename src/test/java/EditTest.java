/*
 * Edits a cube through the canvas's mouse modes, each held by a key while Viewer sends drags or
 * clicks. P drags a vertex, M and U mark and unmark vertices, A adds a vertex, E builds a polygon
 * from clicked points, and Delete removes the geometry under a click. It also checks ray
 * intersection, the point, line and plane reflection matrices and the D copy, and selection by
 * Control-Tab and Control-click among 21 cubes. Screen positions come from the selected view's
 * projected points after a fresh render.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import org.junit.jupiter.api.Test;

/**
 * Editing the selected geometry through its view: every edit lands in the geometry.
 */
class EditTest {

  /**
   * Each test gets a fresh cube and canvas, so edits in one test never reach another.
   */
  private final BasePlot cube = Viewer.read("models/cube.obj");
  private final ViewerCanvas canvas = Viewer.canvas(cube);

  /** Screen position of vertex i of the selected view. */
  private int[] at(final int i) {
    // Rendering first brings projectedPoints up to date with any edit made since the last frame.
    Viewer.image(canvas);
    return canvas.selected.projectedPoints[i].data;
  }

  @Test
  void pickedVertexFollowsTheDrag() {
    final int[] p = at(2);
    final double[] before = cube.points[2].data.clone();
    Viewer.press(canvas, KeyEvent.VK_P, false);
    Viewer.drag(canvas, p[0], p[1], p[0] + 40, p[1]);
    Viewer.release(canvas, KeyEvent.VK_P);
    // The drag moved 40 pixels along x, so the vertex's x coordinate must have changed.
    assertNotEquals(before[0], cube.points[2].data[0], 0.1);
    assertEquals(p[0] + 40, at(2)[0], 2, "the vertex is drawn where it was dropped");
  }

  @Test
  void marksAndUnmarksVertices() {
    final int[] p = at(6);
    Viewer.press(canvas, KeyEvent.VK_M, false);
    // The rectangle runs from 5 pixels above and left of vertex 6 to the window's lower right
    // corner.
    Viewer.drag(canvas, p[0] - 5, p[1] - 5, 400, 300);
    Viewer.release(canvas, KeyEvent.VK_M);
    for (int i = 0; i < 8; i++) {
      final int[] q = at(i);
      final boolean inside = q[0] >= p[0] - 5 && q[1] >= p[1] - 5;
      // Flag 1 is each vertex's selection flag, and the vertices inside the rectangle must be the
      // ones that carry it.
      assertEquals(inside, cube.points[i].hasFlag(1), "vertex " + i);
    }
    assertTrue(canvas.selected.hasSelectedPoints, "marked vertices are highlighted");
    Viewer.press(canvas, KeyEvent.VK_U, false);
    Viewer.click(canvas, p[0], p[1], false);
    Viewer.release(canvas, KeyEvent.VK_U);
    assertFalse(cube.points[6].hasFlag(1));
  }

  @Test
  void addsVerticesAndAPolygon() {
    Viewer.press(canvas, KeyEvent.VK_A, false);
    Viewer.drag(canvas, 20, 20, 30, 40);
    Viewer.release(canvas, KeyEvent.VK_A);
    // The drag adds vertex 8 and moves it to where the drag ended.
    assertEquals(9, cube.pointCount);
    assertEquals(30, at(8)[0], 2, "the new vertex follows the drag");

    final int[] a = at(0);
    final int[] b = at(1);
    Viewer.press(canvas, KeyEvent.VK_E, false);
    Viewer.click(canvas, a[0], a[1], false);
    Viewer.click(canvas, b[0], b[1], false);
    // This click hits no vertex, so vertex 9 is created and used as the polygon's third corner.
    Viewer.click(canvas, 380, 20, false);
    Viewer.release(canvas, KeyEvent.VK_E);
    assertEquals(7, cube.faceCount);
    assertArrayEquals(new int[] {0, 1, 9}, cube.faceIndices[6].data);
    assertEquals(10, cube.pointCount, "a click beside the vertices adds one");
  }

  @Test
  void rayHitsTheNearestFaceAndDeleteRemovesTheClickedGeometry() {
    final Intersection hit = cube.intersect(new PdVector(0.5, 0.2, 10.), new PdVector(0., 0., -1.));
    // The ray starts at z = 10 heading down and first meets the cube's top at z = 1, which is 9
    // units away.
    assertEquals(9., hit.distance, 1e-9);
    // x = 1.5 lies outside the cube's -1 to 1 range, so this ray misses and gives null.
    assertNull(cube.intersect(new PdVector(1.5, 0., 10.), new PdVector(0., 0., -1.)));

    final BasePlot other = Viewer.read("models/cube.obj");
    for (final PdVector p : other.points)
      p.data[0] += 10.;
    canvas.addGeometry(other);
    canvas.fitView();
    final int[] p = at(0);
    final int[] q = at(2);
    Viewer.press(canvas, KeyEvent.VK_DELETE, false);
    // The midpoint between projected vertices 0 and 2 is taken as a point on the first cube, which
    // lies 10 units away from the shifted copy.
    Viewer.click(canvas, (p[0] + q[0]) / 2, (p[1] + q[1]) / 2, false);
    Viewer.release(canvas, KeyEvent.VK_DELETE);
    assertFalse(canvas.isInScene(cube));
    assertTrue(canvas.isInScene(other));
  }

  @Test
  void reflectionsMapPointsRight() {
    final PdVector x = new PdVector(2., 3., 4., 1.);
    final PdVector through = PdVector.copyOf(x);
    through.multiplyInPlace(ArraySorter.pointMatrix(new PdVector(1., 1., 1.)));
    // Reflection through (1,1,1) maps p to 2·(1,1,1) − p, so (2,3,4) becomes (0,-1,-2).
    assertArrayEquals(new double[] {0., -1., -2., 1.}, through.data, 1e-12);
    final PdVector line = PdVector.copyOf(x);
    line.multiplyInPlace(ArraySorter.lineMatrix(new PdVector(0., 0., 1.), new PdVector(0., 0., 5.)));
    // The line through (0,0,1) and (0,0,5) is the z axis; reflecting in it negates x and y and
    // keeps z.
    assertArrayEquals(new double[] {-2., -3., 4., 1.}, line.data, 1e-12);
    final PdVector plane = PdVector.copyOf(x);
    plane.multiplyInPlace(ArraySorter.planeMatrix(new PdVector(0., 0., 1.), new PdVector(1., 0., 1.),
        new PdVector(0., 1., 1.)));
    // The plane through the three points is z = 1, so z = 4 goes to 2 − 4 = −2.
    assertArrayEquals(new double[] {2., 3., -2., 1.}, plane.data, 1e-12);
    assertNull(ArraySorter.planeMatrix(new PdVector(0., 0., 0.), new PdVector(1., 1., 1.),
        new PdVector(2., 2., 2.)), "points on a line give no plane");

    final int[] p = at(6);
    Viewer.press(canvas, KeyEvent.VK_M, false);
    Viewer.click(canvas, p[0], p[1], false);
    Viewer.release(canvas, KeyEvent.VK_M);
    Viewer.press(canvas, KeyEvent.VK_D, false);
    // With one vertex marked, D adds a reflected copy as the second geometry; its vertex 0 at
    // (3,3,3) fits a point reflection through the marked vertex 6.
    Viewer.release(canvas, KeyEvent.VK_D);
    final BasePlot copy = (BasePlot) canvas.getGeometries()[1];
    assertEquals("Reflect(0) of cube", copy.getName());
    assertArrayEquals(new double[] {3., 3., 3.}, copy.points[0].data, 1e-12);
    assertArrayEquals(new int[] {1, 2, 3, 0}, copy.faceIndices[0].data, "faces turned");
  }

  @Test
  void selectsByControlClickAndControlTabInASceneOfMany() {
    for (int i = 1; i <= 20; i++) {
      final BasePlot other = Viewer.read("models/cube.obj");
      for (final PdVector p : other.points)
        p.data[0] += 3. * i;
      other.setName("cube" + i);
      canvas.addGeometry(other);
    }
    // The count is the original cube plus the 20 shifted copies.
    assertEquals(21, canvas.scene.count);
    Viewer.image(canvas);

    canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0L, InputEvent.CTRL_DOWN_MASK,
        KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED));
    assertNotEquals("cube", canvas.getSelectedGeometry().getName());

    final int[] p = canvas.scene.findItem(cube).projectedPoints[6].data;
    // The last argument true makes this a Control click, and a point just beside vertex 6 selects
    // its cube again.
    Viewer.click(canvas, p[0] - 2, p[1] + 2, true);
    assertSame(cube, canvas.getSelectedGeometry());
  }
}
