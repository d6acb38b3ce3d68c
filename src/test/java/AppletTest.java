/*
 * Runs jvLite as an applet behind a stub host and checks what the page parameters do. A model path
 * loads that model, and the display parameters set the background, border, bounding box, depth
 * cue, frame, view direction and auto rotation of the first component, a ViewerCanvas. With
 * neither a model nor Maple data, the status reports the failure. The stub serves parameters from
 * a map, and the after-each step stops the rotation thread and clears the static applet reference.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * jvLite as an applet: the page's parameters, read through the host, choose and set up the view.
 */
class AppletTest {

  /**
   * Kept so the after-each step can stop its auto-rotation thread; each test gets a new instance,
   * so it stays null in the failure test.
   */
  private ViewerCanvas canvas;

  /** Runs jvLite behind a host that answers the page's parameters, names in lower case. */
  private jvLite run(final Map<String, String> page) {
    final jvLite applet = new jvLite();
    applet.setStub(new AppletStub() {
      public boolean isActive() {
        return true;
      }

      public URL getDocumentBase() {
        // The document base is the code base, the working directory, so relative paths such as
        // models/cube.obj resolve from the project folder.
        return getCodeBase();
      }

      public URL getCodeBase() {
        try {
          return new File(System.getProperty("user.dir")).toURI().toURL();
        } catch (MalformedURLException e) {
          throw new IllegalStateException(e);
        }
      }

      public String getParameter(final String name) {
        // Lowercasing the requested name lets the lower-case map keys match whatever case the
        // applet asks with.
        return page.get(name.toLowerCase());
      }

      public AppletContext getAppletContext() {
        return null;
      }

      public void appletResize(final int width, final int height) {
      }
    });
    applet.run();
    return applet;
  }

  @AfterEach
  void stop() {
    if (canvas != null)
      canvas.setAutoRotate(false);
    // AppConfig.applet is static, so it is cleared to keep one test's applet out of the next.
    AppConfig.applet = null;
  }

  @Test
  void loadsTheModelAndAppliesTheParameters() {
    final jvLite applet = run(Map.of("model", "models/cube.obj", "background", "white",
        "border", "Hide", "boundingbox", "Show", "depthcue", "Hide", "frame", "Show",
        "viewdir", "1,0,0", "autorotate", "Show", "rotdir", "0,0,1"));
    assertFalse(AppConfig.standalone);
    canvas = (ViewerCanvas) applet.getComponent(0);
    assertEquals(8, ((BasePlot) canvas.getSelectedGeometry()).pointCount);
    assertEquals(Color.white, canvas.getBackgroundColor());
    assertFalse(canvas.hasFlag(4), "no border");
    assertTrue(canvas.isBoundingBoxOn() && canvas.isFrameVisible());
    assertFalse(canvas.depthShading);
    assertEquals(1., canvas.activeView.getViewDirection().data[0], 1e-9);
    assertTrue(canvas.autoRotate && canvas.autoRotateThread != null);
    // RotDir 0,0,1 is the z axis, and a turn about z puts the cosine of the step angle into entry
    // [0][0] of deltaModel.
    assertEquals(Math.cos(0.06283185307179587), canvas.activeView.deltaModel.data[0][0], 1e-9,
        "the step turns about RotDir");
  }

  @Test
  void withoutModelOrMapleDataLoadingFails() {
    assertEquals("Loading failed. Could not load model = null", run(Map.of()).status);
  }
}
