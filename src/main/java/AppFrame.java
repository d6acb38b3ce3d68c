import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.util.Properties;

/**
  *     The AppFrame class is a frame for standalone applications.
  *     It listens to its own window events and disposes itself when the
  *     window is closing.
  */
public class AppFrame extends Frame implements WindowListener, Serializable {

  /**
   * Extends the windowActivated of the WindowListeners to handle with KeyboardCommandListeners.
   */
  public final void windowActivated(WindowEvent e) { 
    // The shared key listener is added on activation and removed on the matching deactivation, so
    // key commands reach only the active frame.
    if ( AppConfig.keyListener!=null )
      addKeyListener( AppConfig.keyListener );
  }

  /**
   * Extends the windowDeactivated of the WindowListeners to handle with 
   * KeyboardCommandListeners.
   */
  public final void windowDeactivated(WindowEvent e) { 
    if ( AppConfig.keyListener!=null )
      removeKeyListener ( AppConfig.keyListener );
  }
  /**
   * Do nothing when Window is opened by calling.
   */
  public final void windowOpened(WindowEvent e) { }
  /**
   * Do nothing when Window is closed by calling.
   */
  public final void windowClosed(WindowEvent e) { }
  /**
   * Do nothing when Window is Deiconfied by calling.
   */
  public final void windowDeiconified(WindowEvent e) { }
  /**
   * Do nothing when Window is Icofied by calling.
   */
  public final void windowIconified(WindowEvent e) { }

  /**
   * Call the dispose() method when closing the Frame window.
   */
  public final void windowClosing(WindowEvent e) {    
      dispose();
  }

  /**
   * Dispatches window events to the listener methods of this frame.
   */
  public final void processWindowEvent (WindowEvent e) {
    // The frame handles its own events here instead of registering as a listener. The
    // constructor's enableEvents call makes this method receive them.
    if(e.getID() == WindowEvent.WINDOW_CLOSING)
      windowClosing( e );
    else if (e.getID() == WindowEvent.WINDOW_ACTIVATED)
      windowActivated( e );
    else if (e.getID() == WindowEvent.WINDOW_DEACTIVATED)
      windowDeactivated( e );
    else if (e.getID() == WindowEvent.WINDOW_OPENED)
      windowOpened( e );
    else if (e.getID() == WindowEvent.WINDOW_CLOSED)
      windowClosed( e );
    else if (e.getID() == WindowEvent.WINDOW_DEICONIFIED)
      windowDeiconified( e );
    else if (e.getID() == WindowEvent.WINDOW_ICONIFIED)
      windowIconified( e );
    // Forwarding to the superclass still notifies any registered WindowListeners.
    super.processWindowEvent (e);    
    }

  /**
   * Parses arguments of the form key=value into the given properties,
   * keys are converted to lower case. Arguments without '=' are stored
   * under the key "model".
   */
  public static void parseArgs(String[] args, Properties ps)
    {
      if (args==null || args.length==0 )
        return;
      for ( int i=0; i<args.length; i++ )
        {
        String s = args[i];
        // Only the first '=' splits: "Lang=a=b" stores key "lang" with value "a=b". A later
        // argument overrides an earlier one with the same key, "model" included.
        int    e = s.indexOf('=');
        if ( e==-1 )
          ps.put("model", s);
        else
          ps.put(s.substring(0,e).toLowerCase(), s.substring(e+1));
      }
  }
  
  /**
   * Initiate a new AppFrame with a new Component at "CENTER", the objects
   * title come from the title parameter and the Properties of System application 
   * are set to the parseArgs Method. 
   */
  public AppFrame(Component content, String title, String[] args) 
    {
      super(title);
      // The pairs go into the system properties, which the whole program shares.
      if (args!=null)
        parseArgs(args, System.getProperties() );
      if (content!=null)
        this.add("Center", content);
      this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

  /**
   * Sets the location of the frame, coordinates outside of the
   * screen range are replaced by 10.
   */
  public final void setLocation(int x, int y) 
    {
      // Example: setLocation(700, -5) moves the frame to (10, 10).
      if ( x<0 || x>635 )
        x = 10;
      if ( y<0 || y>475 )
        y = 10;
      super.setLocation(x, y);
    }

  /**
   * Sets the bounds of this frame enlarged by the frame insets.
   */
  public final void setBounds(Rectangle rect) 
    {
      // The rectangle gives the inner size. With insets top 20, bottom 4, left 4 and right 4, a
      // 400x300 rectangle yields a 408x324 frame at the same position.
      Insets frameInsets = getInsets();
      int heightInsets = frameInsets.bottom + frameInsets.top;
      int widthInsets  = frameInsets.left   + frameInsets.right;
      super.setBounds( new Rectangle( rect.x,     rect.y,
                                     rect.width +widthInsets, 
                                     rect.height+heightInsets));
    }
  
}
