/*
 * Starts jvLite inside an AppFrame with command-line style arguments. A model given as model=path
 * is shown, and the frame title ends in its base name; arguments naming no loadable model leave a
 * failure status and an applet with no components.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starting the application on a model: the window shows it and names it in its title, or tells
 * that loading failed.
 */
class ApplicationTest {

  private AppFrame frame;

  private jvLite start(final String... args) {
    final jvLite applet = new jvLite();
    frame = new AppFrame(applet, "jvLite", args);
    applet.frame = frame;
    applet.run();
    frame.setSize(620, 540);
    frame.setVisible(true);
    return applet;
  }

  @AfterEach
  void close() {
    frame.dispose();
    // The model system property is removed so it does not carry into the next test.
    System.getProperties().remove("model");
  }

  @Test
  void showsTheModelAndNamesItInTheTitle() throws InterruptedException {
    final jvLite applet = start("model=models/cube.obj");
    final ViewerCanvas canvas = (ViewerCanvas) applet.getComponent(0);
    assertEquals(8, ((BasePlot) canvas.getSelectedGeometry()).pointCount);
    // The title may change after run returns, so it is polled up to 50 times at 100 ms intervals
    // before the check.
    for (int i = 0; i < 50 && !frame.getTitle().endsWith(": cube"); i++)
      Thread.sleep(100);
    assertTrue(frame.getTitle().endsWith(": cube"), frame.getTitle());
  }

  @Test
  void tellsWhenTheModelCannotBeLoaded() {
    for (final String model : new String[] {"models/none.obj", "models/cube.txt"}) {
      final jvLite applet = start(model);
      assertEquals("Loading failed. Could not load model = " + model, applet.status);
      assertEquals(0, applet.getComponentCount());
      // Each start opens a new frame and the after-each step disposes only the last, so earlier
      // ones are closed here.
      frame.dispose();
    }
  }
}
