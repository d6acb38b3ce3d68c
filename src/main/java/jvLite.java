import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.StringReader;

/** 
This applet is a minimal version of JavaView needed just for showing 3D objects. 
It loads an object specified by applet parameter <b>Model</b>, or inline Maple data
given by applet parameter <b>maple</b>.
Then it displays this object using ViewerCanvas in the following setup:
<ul>
<li> this object fits into the presented frame,
<li> this object is presented from the direction of applet parameter <b>ViewDir</b>,
<li> depth shading is visible if applet parameter <b>Depthcue<b> equals <b>Show</b>,
<li> edge labels are visible if applet parameter <b>EdgeAura<b> equals <b>Show</b>,
<li> border is visible if applet parameter <b>Border<b> equals <b>Show</b>,
<li> background color is determined by applet parameter <b>Background</b>,
</ul>
<p>
<b>Example</b>
<br>
<EMBED 
<br>CODE = "jvLite.class" WIDTH = 660 HEIGHT = 548
<br>Codebase = "."
<br>MODEL = "testobjects/models/Venice/Apollonius2.obj.gz" 
<br>VIEWDIR = 0,0,1
<br>BACKGROUND = "white"
<br>BORDER = "Show"
<br>EDGEAURA = "Show"
<br>DEPTHCUE = "Show"
<br>Autorotate = "Show"
<br>RotDir = 0.02,0.071,0.01
<br>>
<br>alternate text.
<br></EMBED>
*/

public class jvLite extends Applet implements Runnable {

/**
 * This text is drawn by paint until loading finishes or fails.
 */
public String status = "Initializing ..."; 

public void init() {
  setStatus(status);
  // Loading runs in its own thread so init returns at once and the status text can be painted
  // meanwhile.
  Thread jvl = new Thread(this, "jvLite: initializing applet ...");
  jvl.setPriority(Thread.NORM_PRIORITY);
  jvl.start();
}
public Frame frame=null;
public void run() {
  AppConfig.init(this, frame);
  Geometry geo[] = null;
  // model loading:
  String modName=null;
  // frame is set only by main. A non-null frame means the application case, where the model comes
  // from the system property and getParameter returns null.
  if ( frame != null )
    modName = System.getProperty( "model" );
  else
    modName = getParameter( "Model" );
  if (modName != null) {
    // The path is resolved against AppConfig.codeBase, so AppConfig.init must run first.
    String fullModName = AppConfig.codeBase+modName;
    // Formats are matched by substring in the order byu, jvx, mgs, mpl, obj/edg. An unmatched
    // format leaves geo null.
    String format = ArraySorter.detectFormat(modName);
    if ( format.indexOf("byu") != -1 ) {
         Geometry g = ArraySorter.readByu( fullModName );
         if (g != null)
           geo = new Geometry[] { g };
    }
    else if ( format.indexOf("jvx") != -1 )
         geo = ArraySorter.readJvx( fullModName );
    else if ( format.indexOf("mgs") != -1 ) {
         Geometry groups[][] = (new MgsReader()).read( ArraySorter.openStream( fullModName ) );
         // Only the first group of the result is shown.
         if (groups != null && groups[0] != null)
           geo = groups[0];
    } else if ( format.indexOf("mpl") != -1 )
         geo = ArraySorter.readMaple( fullModName );
    else if ( format.indexOf("obj") != -1 ||  format.indexOf("edg")  != -1) {
         Geometry g = (new ObjReader()).read(fullModName);
         if (g != null)
           geo = new Geometry[] { g };
    }
  } else {                             // detect maple data given as parameter:
    String mplString = getParameter("maple");
    if (mplString != null) {
      modName="from parameter";
      geo = ArraySorter.readMaple(new BufferedReader(new StringReader(mplString)));
    }
  }
                                       // start visualizing the geometry:
  if (geo == null) {
      // If neither a model nor maple data was given, modName is null in this message.
      setStatus("Loading failed. Could not load model = "+modName);
      return;
  }
  ViewerCanvas c = new ViewerCanvas( this, frame );
  String bgColor=null;
  if ( (bgColor=getParameter("Background" )) != null)
       c.setBackgroundColor( ColorParam.toColor(bgColor) );
  String backgroundImage=null;
  if ( (backgroundImage=getParameter("BackgroundImage" ) ) != null) {
    c.loadBackground( backgroundImage );
    c.backgroundVisible = true;
  }
  String border;
  if ( (border=getParameter("Border" )) != null)
    c.setFlag( 4, border.equalsIgnoreCase("Show") );
  String boundingBox;
  if ( (boundingBox=getParameter("BoundingBox" )) != null )
    c.setBoundingBox( boundingBox.equalsIgnoreCase("Show") );
  String depthcue;
  if ( (depthcue=getParameter("Depthcue" )) != null)
    c.depthShading = depthcue.equalsIgnoreCase("Show");
  String edgeAura;
  if ( (edgeAura=getParameter("EdgeAura" )) != null)
     c.labelsOn = edgeAura.equalsIgnoreCase("Show");
  String frameVisible;
  if ( (frameVisible=getParameter("Frame" )) != null)
    c.setFrameVisible( frameVisible.equalsIgnoreCase("Show") );
  String viewDir;
  if ( (viewDir=getParameter("ViewDir" )) != null) {
    PdVector vDir=ArraySorter.parseVector(viewDir);
    if (vDir != null)
      c.activeView.setViewDirection(vDir);
  }
  // All geometries are added before fitView, so the fit covers every one of them.
  for (int i=0; i < geo.length; i++)
    c.addGeometry( geo[i] );
  c.fitView();                      // model set, now make it fit into viewer:
  String autorotate;
  // The rotation direction is set whenever Autorotate is present, but rotation starts only for
  // "Show".
  if ( (autorotate=getParameter("Autorotate" )) != null) {
      String rotDir;
      if ( (rotDir=getParameter("RotDir")) != null) {
        PdVector vDir=ArraySorter.parseVector(rotDir);
        if (vDir != null)
          c.rotate( vDir, 0.06283185307179587 );
      } else
       c.rotate( new PdVector(0.,.1,0.), 0.06283185307179587 );
      if (autorotate.equalsIgnoreCase("Show")) {
         c.setAutoRotate( true );
         c.startAutoRotate();
      }
  }
  setLayout(new BorderLayout());
  add("Center", c);
  validate();
}
public String getParameter(String name) {
  // The application frame has no applet context, so every parameter reads as absent.
  if (frame != null) return null;
  return super.getParameter( name );
} 
/** main method to start jvLite application in frame.
@param args command line arguments handed to the application frame.
*/
public static void main(String args[]) {
    jvLite applet_jvLite = new jvLite();
    AppFrame frame = new AppFrame( applet_jvLite, "JavaView Lite v." + "2.00.008", args);
    frame.pack();
    String os = System.getProperty("os.name");
    if (os != null && os.toLowerCase().startsWith("win")) // for windows: leave some top and left space.
      frame.setBounds(new Rectangle(400, 5, 620, 540));
    else
      frame.setSize(620, 540);
    // frame must be set before init, because run chooses between application and applet based on
    // it.
    applet_jvLite.frame = frame;
    applet_jvLite.init();
    frame.setVisible(true);
  }
private final void setStatus(String msg) { 
  status = msg;
  // repaint makes paint show the new status.
  repaint(); 
}
public void paint(Graphics g) {
  g.setColor(Color.blue);
  g.drawString("JavaView"+" v."+"2.00.008", 20, 40);
  g.drawString(status, 20, 60);
}
} // end of jvlite
