import java.applet.Applet;
import java.awt.Font;
import java.awt.Frame;
import java.util.Locale;
import java.util.ResourceBundle;

/**
  *   The  application configuration class contains information about how the
  *   application is currently used. It tells wether we are in standalone mode 
  *   or web mode and it tells the codeBase the application needs
  *   for file and image access.
  *   It also provides localized messages and platform dependent fonts.
  */
 
public final class AppConfig {  
  
  /**
   *	The codebase for all file and resource requests. It is set by the
   * applet or the application using the init method below.
   */
  public static String codeBase   = null;  // resource files
  
  /** The path separator to be used with java 1.0.                       */
  public static char separator = '/';

  /** The frame on which the GUI is provided.                            */
  public static Frame frame=null;

  /**
   * Specifies whether I am running as an applet or as a
   * standalone application.                                         */
  public static boolean standalone = false;                 

  /** A static reference to the applet. Set by the applet.             */
  public static Applet applet=null;
  
  /**
   * Authors of the application.  */
  public static final String authors[] = 
    {
    "Anna Berg", "Bernd Claus", "Clara Dietz", "Dieter Ebert" 
    };
  
  /** String containing the names of authors of some modules.       */
  public static String[] credits;

  /**
   * Index of the platform selecting the row of the font tables.  */
  public static int platformIndex = 0;
  
  /**
   * This is the name of the installed operating system.             */
  public static String osName = null;

  /**
   * Font list for the used fonts.                                   */
  public static String[][] fontNames =
    {{"Helvetica", 
      "Courier",
      "Helvetica", 
      "Helvetica",
      "Helvetica"
      },
     {"Helvetica", 
      "Courier",
      "Helvetica", 
      "Helvetica",
      "Helvetica"
      },
     {"Helvetica", 
      "Courier",
      "Helvetica", 
      "Helvetica",
      "Helvetica"
      },
     {"Helvetica", 
      "Courier",
      "Helvetica", 
      "Helvetica",
      "Helvetica"
      },
     {"Helvetica", 
      "Courier",
      "Helvetica", 
      "Helvetica",
      "Helvetica"
      }};

  /**
   * List of font styles.                                            */
  public static int[][] fontStyles =
    {{0, 
      0,
      Font.BOLD, 
      Font.BOLD,
      Font.BOLD
     },
     {0, 
      0,
      Font.BOLD, 
      Font.BOLD,
      Font.BOLD
     },
     {0, 
      0,
      Font.BOLD, 
      Font.BOLD,
      Font.BOLD
     },
     {0, 
      0,
      Font.BOLD, 
      Font.BOLD,
      Font.BOLD
     },
     {0, 
      0,
      Font.BOLD, 
      Font.BOLD,
      Font.BOLD
     }};

  /**
   * Font sizes.                                                     */
  public static int[][] fontSizes = 
    {{12,    
      12,
      14, 
      14,
      12,
     },
     { 8,
       8,
      10, 
      10,
       8,
     },
     {10,
      10,
      12,
      12,
      10,
     },
     {10,
      10,
      12,
      12,
      10,
     },
     { 8,
       8,
      10, 
      10,
       8,
     }}; 

  /**
   * The fonts to be used.                                         */
  public static Font[] fonts = null;

  /** The resource bundle of the selected language.                          */
  public static ResourceBundle bundle = null;
  
  public static KeyCommandListener       keyListener = null;

  /**
   * Gets the Frame.
   *@return frame 
   */
  public static Frame getFrame() 
  {  
    if (frame==null)
    {
      // Created only when no frame was set. Later calls return this same frame until init replaces
      // it.
      frame = new Frame("JavaView"
                        + " v" + "2.00.008");
    }  
    return frame;
  }
  
  /**
   * Sets the codeBase. Backslashes are replaced by slashes and in file
   * URLs "%20" is replaced by a space. In standalone mode the separator
   * is appended.
   */
  public static void setCodeBase(String cb) 
  {  
    codeBase = cb;
    if ( codeBase != null ) 
      {
        // Backslashes become slashes first, so Windows paths go through the same handling.
        codeBase = codeBase.replace('\\','/');
        if (codeBase.startsWith("file:"))
          {
            String qualifiedBase = "";
            int index=0, lastIndex=0;
            // Example: "file:/a%20b/" gives "file:/a " and then the tail "b/", so codeBase becomes
            // "file:/a b/".
            while ( (index=codeBase.indexOf("%20", lastIndex))>=lastIndex )
              {
                qualifiedBase += codeBase.substring(lastIndex, index)+" ";
                lastIndex = index+3;
              }
            // lastIndex stays 0 when nothing was replaced, so qualifiedBase stays "" and codeBase
            // is kept as is. A "%20" at the very end needs no tail.
            if (lastIndex>0 && lastIndex<codeBase.length())
              qualifiedBase += codeBase.substring(lastIndex, codeBase.length());
            if (!"".equals(qualifiedBase)) 
              codeBase = qualifiedBase;
          }
        // This relies on standalone being set before the call; init sets it before calling
        // initPlatform.
        if (standalone) 
          codeBase += separator;
      }
    Console.message("codeBase = "+codeBase);
  }
  
  /**
   * Gets the localized message of a key, falling back to the
   * default resource strings.
   */
  public static String getMessage(final String tag) 
  {
    String message = null;      
     // Get the resource with provided language and key
      if(bundle!=null)
        try {
          // A missing key throws MissingResourceException, which is caught so that the default
          // strings are used.
          message = bundle.getString(tag);
        }
      catch(Exception e) {} 
      if (message==null) 
        message = ResourceStrings.getString(tag);
    return message;
  }
  
  /**
   *  Sets the codeBase if given and selects the platform from the name of
   *  the operating system (win, irix, sun, linux). If no codeBase is set
   *  the user directory is used.
   */
  public static void initPlatform(String cb) 
  {
    // A given codeBase is set before the OS check. The user directory is only a fallback when
    // codeBase is still null afterwards.
    if (cb!=null)
        AppConfig.setCodeBase(cb);
    try 
      {
        // A null or unrecognized OS name keeps the current platformIndex.
        osName = System.getProperty("os.name");
        // the platform index selects the row of the font tables
        if(osName != null) 
          if(osName.toLowerCase().startsWith("win")) 
            {
              if ( standalone )
                System.getProperties().put("file", "stdin");
              platformIndex = 0;
            } 
          else if(osName.toLowerCase().startsWith("irix")) 
            {
              platformIndex = 1;
            } 
          else if(osName.toLowerCase().startsWith("sun")) 
            {
              platformIndex = 2;
            } 
          else if(osName.toLowerCase().startsWith("linux")) 
            {
              platformIndex = 3;
            } 
        if (AppConfig.codeBase==null)
          { 
            cb = System.getProperty("user.dir");
            if (cb!=null)
              setCodeBase(cb);
          }
      }
    catch ( SecurityException e )
      {
        // Returning here skips the user directory fallback, so codeBase may stay null.
        System.out.println("... not succeeded to access OS.NAME !!!");
        return;
      }
  }

  /**
   * Creates info string about authors and credits.
   */
  public static String getAuthors() {
    // Expects at least one author. The result joins them as "a, b, c".
    String result = authors[0];
    for(int i = 1; i < authors.length; i++) 
      result += ", " + authors[i];
    return result;
  } 
  
  /**
   * Creates info string about credits of authors of some modules.
   * @return credits 
   */
  public static String[] getCredits() 
  { 
    // Built anew on each call, so the texts come from the message bundle current at call time.
    credits = new String[] {  
    "Alan Brook / Example Centre <alan.brook@mail.example, www.centre.example> "       
      + AppConfig.getMessage("CoordinateAxes")
      + ", " + AppConfig.getMessage("Ruler") + ", Maple",
    
    "Boris Lind <boris.lind@mail.example> " 
    		+ AppConfig.getMessage("ClippingOfSurfaces")
    		+ ", " + AppConfig.getMessage("Booknot"),
    
    "Carl Moss <carl.moss@mail.example> " 
		+ AppConfig.getMessage("ClippingOfSurfaces")
		+ ", " + AppConfig.getMessage("Booknot"),
		
	"Dirk Nolte <dirk.nolte@mail.example> " 
		+ AppConfig.getMessage("AdaptiveRefinement"),
		
	"Emil Ortmann <emil.ortmann@mail.example> "
		+ AppConfig.getMessage("VRMLFilter"),
	
    "Felix Pratt / Example Labs < > "       
    	+ AppConfig.getMessage("PSGrPostScriptGraphics"),                        
    
    "Gregor Quinn <gregor.quinn@mail.example> "                          
    	+ AppConfig.getMessage("ExpressionParsing"),                           
      
    "Hugo R. Stone <hugo.stone@mail.example> "                 
    	+ AppConfig.getMessage("GuiStackLayoutManager"),        
    
    "Ivan Tell <ivan.tell@mail.example, www.tell.example/java> "        
    	+ AppConfig.getMessage("ImageExport") + ", "   
    	+ AppConfig.getMessage("MessageBoxes"),                      
    
    "Jonas Vogt <jonas.vogt@mail.example, www.vogt.example/~vogt> "
    	+ AppConfig.getMessage("ImageLabel")+ ", "
      + AppConfig.getMessage("ThickEdges")
    };
    return credits;
  }
  
  /**
   *	Initialize the config. If a frame is missing and an applet is given we
   *  run as applet: the applet info is logged, the platform is initialized
   *  with the codebase of the applet and the language is read from the applet
   *  parameter. Otherwise we run standalone and the language is read from
   *  the system properties. The default language is english.
   */
  public static void init(Applet a, Frame f) 
  {
    applet   = a;
    frame    = f;
    String language = null;
    // A given frame always means standalone mode, even when an applet is passed too.
    if ( AppConfig.frame==null && applet!=null )
    {
      // Set before initPlatform because setCodeBase appends the separator only in standalone mode.
      standalone = false;
      String info = AppConfig.applet.getAppletInfo();
      if (info!=null) 
      {
        info = info.replace('\n','\t');
        info = info.replace('\r','\n');
        Console.message("*** Info of Current Applet ***\n\t"+info);
      }
      StringBuffer buf = new StringBuffer("");
      buf.append("codeBase = "+AppConfig.applet.getCodeBase()+"\n");
      buf.append("codeBase.getFile() = "
                  +AppConfig.applet.getCodeBase().getFile()+"\n");
      buf.append("codeBase.getHost() = "
                  +AppConfig.applet.getCodeBase().getHost()+"\n");
      buf.append("codeBase.getProtocol() = "
                  +AppConfig.applet.getCodeBase().getProtocol()+"\n");      
      buf.append("docBase = "+AppConfig.applet.getDocumentBase()+"\n");
      AppConfig.initPlatform(AppConfig.applet.getCodeBase().toString());
      language = applet.getParameter("language");
    }
    else    
    { 
      // Set before initPlatform, so a codeBase taken from the user directory gets the trailing
      // separator.
      standalone = true;
      AppConfig.initPlatform(null);
      try { 
        language = System.getProperty("language");
      } catch ( SecurityException e ) { language = null; }
    }
    // Without a language setting, English is used.
    if(language != null) 
      Console.message("User defined language = "+language);                        
    else
      language = "en";    
    setLanguage(language);
  }

  /**
   * Returns the platform dependent font of the given index.
   */
  public static Font getFont(int index) 
  { 
    // An out-of-range index falls back to font 0.
    if ( index<0 || index>=5 )
        index=0;
    if (fonts==null) 
        fonts = new Font[5];
    // Fonts are created once per index and cached, so a later change of platformIndex does not
    // rebuild them. Example: platformIndex 3 with index 2 gives bold Helvetica at size 12.
    if (fonts[index]==null) 
      fonts[index] = new Font(
                    AppConfig.fontNames[platformIndex][index],
                    AppConfig.fontStyles[platformIndex][index],
                    AppConfig.fontSizes[platformIndex][index]);
    return fonts[index]; 
  }

  /**
   *Sets the language for the Messages with the logicalKeys.
   *   @param language messages for the module
   *
   */
  public static void setLanguage(String language)
  {
    // A language not listed below leaves bundle unchanged while locale stays English. The final
    // check then drops a previously loaded bundle whose _language is not "en".
    Locale locale = Locale.ENGLISH;
    try
    {
      // A null language throws NullPointerException here, which is caught below and leaves no
      // bundle.
      if(language.equalsIgnoreCase("de")) {
        // Create a Locale for the German language
        locale = Locale.GERMAN;
        // Get the resourcebundle for the German locale
        bundle = ResourceBundle.getBundle("rsrc/Messages", locale);
      } else if(language.equalsIgnoreCase("fr")) {
        // French
        locale = Locale.FRENCH;
        bundle = ResourceBundle.getBundle("rsrc/Messages", locale);
      } else if(language.equalsIgnoreCase("pt")) {
        // Portuguese
        locale = new Locale("pt","");
        bundle = ResourceBundle.getBundle("rsrc/Messages", locale);
      } else if(language.equalsIgnoreCase("ru")) {
        // Russian
        locale = new Locale("ru","");
        bundle = ResourceBundle.getBundle("rsrc/Messages", locale);
      } else if(language.equalsIgnoreCase("en")) {
        // English by default
        locale = null;
        // With locale null, the bundle check below is skipped, since it would otherwise fail on
        // locale.
        bundle = null;
      }
    }
    catch(Exception e) 
      { bundle = null; }
    if ( bundle!=null )
    {
      // getBundle may fall back to a bundle for another locale. A bundle whose _language or
      // _country differs from the requested locale is discarded, so getMessage uses the default
      // strings. Every locale here has an empty country, so _country must be empty.
      if ( !locale.getLanguage().equals(bundle.getString("_language")) ||
           !locale.getCountry().equals(bundle.getString("_country")) )
        bundle = null;
    }
  }
}
