/*
 * Builds the modal about dialog in three stacked areas. The top area holds the version line and
 * contact labels. The middle area holds the author names in a grid and a read-only text area of
 * credits. The bottom area holds the button panel from the superclass. The constructor passes a
 * localized title and the modal flag to the superclass and then calls init, which runs super.init
 * before adding any components.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;

final public class AboutDialog extends ButtonDialog {

  public void init() {
    super.init();

    setLayout(new BorderLayout());

    Panel mainPanel=new Panel();
    mainPanel.setLayout(new VerticalLayout(2));
    Label l=new Label(
      "JavaView" + "\u00a9  "
        + AppConfig.getMessage("Version") + " " + "2.00.008", Label.CENTER);
    l.setFont(AppConfig.getFont(3));
    mainPanel.add(l);
    mainPanel.add(new Label("http://www.project.example/", Label.CENTER));
    mainPanel.add(new Label("contact@project.example", Label.CENTER));
    // An empty label acts as a vertical spacer below the contact lines.
    mainPanel.add(new Label(""));

    add("North", mainPanel);

    Panel creditsPanel=new Panel();
    creditsPanel.setLayout(new BorderLayout());
    Panel authorsPanel=new Panel();
    authorsPanel.setLayout(new VerticalLayout(2));
    l=new Label(AppConfig.getMessage("Authors"), Label.CENTER);
    l.setFont(AppConfig.getFont(3));
    authorsPanel.add(l);
    // GridLayout with two rows adds columns when there are more than four author names.
    Panel namesPanel=new Panel(new GridLayout(2, 2));
    for(int i=0; i<AppConfig.authors.length; i++)
      namesPanel.add(new Label(AppConfig.authors[i], Label.CENTER));
    authorsPanel.add(namesPanel);
    authorsPanel.add(new Label(""));
    l=new Label(AppConfig.getMessage("Contributors"), Label.CENTER);
    l.setFont(AppConfig.getFont(3));
    authorsPanel.add(l);

    creditsPanel.add("North", authorsPanel);

    TextArea creditsText=new TextArea("", 10, 80);
    creditsText.setEditable(false);
    String[] credits=AppConfig.getCredits();
    // getCredits may return null, and the text area then stays empty.
    if(credits!=null)
      for(int i=0; i<credits.length; i++)
        creditsText.append(credits[i]+"\n");
    creditsPanel.add("Center", creditsText);
    add("Center", creditsPanel);

    add("South", super.createButtonPanel(2));
    // pack runs after every panel is added, so the dialog is sized to fit all of its contents.
    pack();
  }
  /**
   * @param owner javaview app frame
   */
  public AboutDialog(Frame owner) {
    super(owner, AppConfig.getMessage("aboutJavaView"), true);
    init();
  }

}
