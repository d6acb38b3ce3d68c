import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
  *     The Console class collects messages, warnings and errors in a buffer
  *     and prints warnings and errors to the system output.
  */

public final class Console {

  static {
    new Rectangle(0, 0, 500, 400);
  }

  /**
   * Flag if messages should be enabled and the buffer is filled up
   * by the method console.message.                                       */
  public static boolean messageEnabled = true;

  /**
   * Flag if warnings should be enabled and the buffer is filled up
   * by the metod console.warning.                                        */
  public static boolean warningEnabled = true;

  /**
   * Flag if error should be enabled and the buffer is filled up
   * by the method console.error.                                         */
  public static boolean errorEnabled = true;

  /**
   * A buffer for print to the console from different objects invoked by
   * the console.message,console.warning and error methods.               */
  public static StringBuffer consoleBuffer = null;
  
  /** The thread running the flusher.                                    */
  public static transient Thread flushThread = null;

  /** Count for Warnings or Error messages.                              */
  public static int   printCount = 0;

  /** Limits the count printCount.                                       */
  public static int   printLimit = 10;
  
  /** 
   * The flusher which is started in its own thread once
   * text has been appended to the console buffer.
   */
  public static ConsoleFlusher flusher=null;
  
  /** 
   * Appends the message text to the consoleBuffer if messages are enabled.
   * If the text is null nothing happens.
   */
  public static final synchronized void message(String text) {
    if ( !messageEnabled ) 
      return;
    if (text==null)
      return;
    appendConsole(text);
  }

  /**
   * Appends a line to the console buffer and starts the flusher thread
   * if a flusher is set and the thread has not been started yet.
   * @param text message
   */
  public static final synchronized void appendConsole(String text)
  {
    if ( consoleBuffer==null )
      consoleBuffer = new StringBuffer();
    consoleBuffer.append(text+"\n");
    // Without a flusher the text only accumulates in the buffer.
    if ( flusher==null ) 
      return;
    // The thread is started at most once. flushThread is never reset here, so later appends start
    // no new thread even after it ends.
    if ( flushThread == null )
    {
      flushThread = new Thread(flusher,"JavaView: Console Flusher");
      flushThread.start();
    } 
  }    

  /**
   * Prints an error message and appends it to the consoleBuffer. If a caller
   * object is given the message is prefixed and the calling position added.
   */
  public static final synchronized void error(String text, Object objectCaller) {
    if ( !errorEnabled ) 
      return;
    if ( text==null ) return;
    // The prefix and calling position are added only when a caller is given. error(String) builds
    // them itself and passes null, so they are not added twice.
    if ( objectCaller != null )
      {
	//Add the Error-String
	 text = AppConfig.getMessage("cError") + ": " + text + 
	   "\n\t" + findCaller(4);
      }
    // Printing is capped by printLimit, but the buffer receives every error.
    printLine(text);
    appendConsole(text);
    if ( objectCaller!=null )
      appendConsole("\n\tObject = "+objectCaller.toString());
  }

  /**
   * Refer to the error-Method above with the text only.
   * @param errMsg Text for errorMessage
   */
  public static final synchronized void error(String errMsg) 
  { 
     if ( !errorEnabled ) 
       return;
     // A null errMsg becomes the text "null" here, so this path always produces output.
     error( AppConfig.getMessage("cError") + ": " + errMsg + "\n\t" +
            findCaller(4), null); 
  }

  /**
   * Finds the calling position of a PsDebug method in the current stack trace.
   * The kind selects the method: 1 message, 2 notify, 3 warning, 4 error.
   * @return the calling position, or an empty string if not found
   */
  public static final String findCaller( int kind )
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The printed trace puts each frame on its own line beginning with "at ".
    new Throwable().printStackTrace(pw);
    String stack = sw.toString();
    if ( stack==null ) return "";
    int start = -1;
    switch(kind)
    {
      case 3: 
        start = stack.indexOf("PsDebug.warning"); break;
      case 4: 
        start = stack.indexOf("PsDebug.error"); break;
      case 2: 
        start = stack.indexOf("PsDebug.notify"); break;
      case 1: 
        start = stack.indexOf("PsDebug.message"); break;
    }
   // Returns "" for an unknown kind or when no matching method is on the stack.
   if ( start==-1 ) return "";
   //Obtain the string for error or Warning.
   start = stack.indexOf("at ", start);
   // The first "at " after the marker begins the next frame, which is the caller of the matched
   // method. The result runs up to its closing parenthesis, e.g. "at Foo.bar(Foo.java:12)".
   if ( start==-1 ) return "";
   int end = stack.indexOf(")",  start);
   if ( end==-1 ) return "";

   return stack.substring(start, end+1);
  }

  /**
   * Shows the text in the status line of the applet if not standalone.
   * @param text 
   */
  public static final synchronized void showStatus(String text) {
    if (text==null)
      return;
    // Standalone applications have no status line, so nothing happens there.
    if (!AppConfig.standalone)
      {
        Applet a = AppConfig.applet;
        if (a==null) return;
        AppletContext c = a.getAppletContext();
        if (c==null) return;
        a.showStatus(text); 
      }
  }

  /**
   * Refer to the warning-Method below with the text only.
   * @param warningText Text for warning
   */
  public static final synchronized void warning(String warningText) 
  { 
     if ( !warningEnabled ) 
       return;
     warning( AppConfig.getMessage("cWarning") + ": " + warningText + "\n\t" +
              findCaller(3), null);
  }

  /**
   * The method warning prints a message on the out stream
   */
  public static final synchronized void warning(String text, Object objectCaller) {
    if ( !warningEnabled ) 
      return;
    if ( text==null ) 
      return;
    if ( objectCaller != null )
      {
      	text = AppConfig.getMessage("cWarning") + ": " + text + "\n\t" + 
	  findCaller(3);    
      }
    printLine(text);
    appendConsole(text);
    if (objectCaller!=null)
    appendConsole("\n\tObject = "+objectCaller.toString());
  }

  /**
   * Prints the message to the system output and beeps, up to printLimit times.
   * @param message
   */
  public static void printLine(String message)
    {
      // check if we hat too much requests to print something to the console
      if ( printCount++ >= printLimit )
        return;
      // Every call is counted, suppressed ones included. With the default limit of 10, only the
      // first ten calls print and beep, and the count is never reset here.
      System.out.println(message);
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      if ( toolkit!=null )
        toolkit.beep();
    }
}
