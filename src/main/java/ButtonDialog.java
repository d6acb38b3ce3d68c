import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;

/**
  * ButtonDialog is a modal or non modal Dialog with pluggable buttons.
  * ButtonDialog listens to window and button events.
  */
public class ButtonDialog extends Dialog
                          implements Updatable, java.awt.event.WindowListener,
                                    java.awt.event.ActionListener, 
                                    java.awt.event.ItemListener {

  /** The parent changed by window closed event.                        */
  public Updatable parent=null;   
  /** The buttons which may be placed on the button panel.              */
  public Button       okButton, cancelButton, resetButton, hideButton, closeButton, saveButton;

  /** 
   * Called by overwriting the window event processing method, processWindowEvent.
   * Does nothing - not needed.
   */
  public final void windowIconified(WindowEvent e) {}

  /** 
   * Sets the first configured font of the AppConfig as font of the dialog.
   */
  public void init() {
    // The constructor calls this only for classes whose name ends in "PsDialog".
    setFont(AppConfig.getFont(0));
  }

  /**
   * Creates a default button-panel with Buttons.
   * The flags select the buttons: 4 ok, 1 cancel, 8 reset, 2 hide,
   * 16 close and 32 save.
   * Returns the resulting panel so that it's easy to plug in other panels.
   */
  public final Panel createButtonPanel(int buttons) {
    Panel panel = new Panel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    // The buttons are added in the order of these checks (ok, cancel, reset, hide, close, save),
    // whatever the flag values.
    if ( ArraySorter.hasFlag(buttons, 4))
    {
      okButton = new Button(AppConfig.getMessage("bOk"));
      okButton.addActionListener(this);
      panel.add(okButton);
    }
    if ( ArraySorter.hasFlag(buttons, 1))
    {
      cancelButton = new Button(AppConfig.getMessage("bCancel"));
      cancelButton.addActionListener(this);
      panel.add(cancelButton);
    }
    if ( ArraySorter.hasFlag(buttons, 8))
    {
      resetButton  = new Button(AppConfig.getMessage("bReset"));
      resetButton.addActionListener(this);
      panel.add(resetButton);
    }
    if ( ArraySorter.hasFlag(buttons, 2))
    {
      hideButton   = new Button(AppConfig.getMessage("bHide"));
      hideButton.addActionListener(this);
      panel.add(hideButton);
    }
    if ( ArraySorter.hasFlag(buttons, 16))
    {
      closeButton  = new Button(AppConfig.getMessage("bClose"));
      closeButton.addActionListener(this);
      panel.add(closeButton);
    }
    if ( ArraySorter.hasFlag(buttons, 32))
    {
      saveButton  = new Button(AppConfig.getMessage("Save"));
      saveButton.addActionListener(this);
      // Save is enabled only when running standalone.
      saveButton.setEnabled(AppConfig.standalone);
      panel.add(saveButton);
    }
    return panel;
  }

  /**
   * Checks whether the class name of this dialog ends with the given name.
   */
  public final boolean isNamed(String name)
    {
      String myName = getClass().getName();
      // The full class name, package included, is tested, so "PsDialog" also matches a class named
      // "MyPsDialog".
      return myName.endsWith(name);
    }
  /**
   * Does nothing -> no use at now.
   */
  public final void windowActivated(WindowEvent e) { }
  /**
   * Does nothing -> no use at now.
   */
  public final void windowDeiconified(WindowEvent e) { }

  /**
   * Notifies the parent when the window has been closed.
   */
  public final void windowClosed(final WindowEvent e) { 
    // Disposing through ok, cancel, close or save leads here, so the parent learns of every
    // closing. Hiding does not close the window and sends nothing.
    if ( parent!=null )
      parent.update(this);
    }
  
  /**
   * Does nothing -> no use at now.
   */
  public final void windowOpened(WindowEvent e) { }
  /**
   * Does nothing by calling.
   */
  public final void windowDeactivated(WindowEvent e) { }

  /**
   * Responds to an ActionEvent of the buttons.
   */
  public void actionPerformed( ActionEvent ae ) {
    Object src = ae.getSource();
      // Ok, cancel, close and save all just dispose here, while hide keeps the dialog for reuse.
      // Buttons that were never created are null and never match a source.
      if ( src == okButton ) {
        dispose();
        return;
      }
      else if ( src == cancelButton ) {
        dispose();
        return;
      }
      else if ( src == resetButton ) {
        reset();
        return;
      }
      else if ( src == hideButton ) {
        setVisible(false);
        return;
      }
      else if ( src == closeButton ) {
        dispose();
        return;
      }
      else if ( src == saveButton ) {
        dispose();
        return;
      }
  }

  /**
   * Reset the parent with the current state if the parent is not null.
   */
  public final void reset() {
    // The parent receives itself as the argument, not this dialog.
    if ( parent!=null )
      parent.update(parent);
  }
  
  /**
   * Reacts on potential itemEvents, not used yet.
   */
  public void itemStateChanged(ItemEvent e) { 
  }

  /**
   * Generate the ButtonDialog object with the specified frame as parent window.
   */
  public ButtonDialog(Frame frame, String title, boolean modal) {
    super(frame, title,modal);
    addWindowListener(this);
    setLayout( new VerticalLayout(5) );
    // This runs during construction, so a subclass override of init runs before that
    // subclass's own field initializers.
    if ( isNamed("PsDialog") )
      init();      
  }

   /**
   * Disposes the dialog when the window is closing.
   */
  public final void windowClosing(WindowEvent e) { 
  dispose();
  }

  /**
   * Sets the location of the dialog, coordinates outside of the
   * screen range are replaced by 10.
   */
  public final void setLocation(int x, int y) 
    {
      if ( x<0 || x>635 )
        x = 10;
      if ( y<0 || y>475 )
        y = 10;
      super.setLocation(x, y);
    }
  
  /**
   * Passes an update without event object on to the parent.
   * Returns false for any non-null event.
   */
  public final boolean update(Object event) { 
    // Only a null event is passed on, and the parent then sees this dialog as the caller.
    if ( event!=null  )
        return false;
    if ( parent!=null )
      return parent.update(this);
    return false;
  } 
}
