/*
 * Stand-in for a browser's applet host. It does the host's part for jvLite and no more: the page's
 * parameters come from the command line, the working directory is the code and document base,
 * status text and document requests are printed on standard output.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs jvLite as a page would: {@code java AppletHost Model=models/cube.obj Background=white}.
 * Parameter names are matched without regard to case; width and height give the applet's size.
 */
public class AppletHost implements AppletStub, AppletContext {

  private final Map<String, String> parameters = new HashMap<>();
  private final URL base;
  private final Applet applet;
  private boolean active;

  public AppletHost(final Applet applet, final String[] args) throws MalformedURLException {
    this.applet = applet;
    for (final String arg : args) {
      final int equals = arg.indexOf('=');
      if (equals > 0)
        parameters.put(arg.substring(0, equals).toLowerCase(), arg.substring(equals + 1));
    }
    base = new File(System.getProperty("user.dir")).toURI().toURL();
  }

  public static void main(final String[] args) throws MalformedURLException {
    final jvLite applet = new jvLite();
    final AppletHost host = new AppletHost(applet, args);
    applet.setStub(host);
    applet.setPreferredSize(new Dimension(host.size("width", 660), host.size("height", 548)));
    final Frame frame = new Frame("Applet jvLite");
    frame.add(applet);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(final WindowEvent e) {
        host.active = false;
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    frame.pack();
    frame.setVisible(true);
    applet.init();
    host.active = true;
    applet.start();
  }

  private int size(final String name, final int absent) {
    final String value = parameters.get(name);
    return (value == null) ? absent : Integer.parseInt(value.trim());
  }

  // AppletStub

  public boolean isActive() {
    return active;
  }

  public URL getDocumentBase() {
    return base;
  }

  public URL getCodeBase() {
    return base;
  }

  public String getParameter(final String name) {
    return parameters.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(final int width, final int height) {
    applet.setSize(width, height);
  }

  // AppletContext

  public AudioClip getAudioClip(final URL url) {
    return null;
  }

  public Image getImage(final URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(final String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.enumeration(Collections.singletonList(applet));
  }

  public void showDocument(final URL url) {
    showDocument(url, "_self");
  }

  public void showDocument(final URL url, final String target) {
    System.out.println("showDocument " + url + " in " + target);
  }

  public void showStatus(final String status) {
    System.out.println("status: " + status);
  }

  public void setStream(final String key, final InputStream stream) {
  }

  public InputStream getStream(final String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return Collections.emptyIterator();
  }
}
