import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Editable text field (MIDP TextField): a label and the current text. FIRE opens a native TextBox
 * with the same size and constraints; OK keeps the new text, reports the change with
 * requestFocus and both commands return to the form.
 */
public class TextEvent extends CountryList implements CommandListener {
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    private int maxSize;
    private int constraints;
    public TextEvent(String label, String text, int maxSize, int constraints) {
        this(label, text, maxSize, constraints, null);
    }
    public TextEvent(String label, String text, int maxSize, int constraints, Resources resources) {
        // A null text becomes "", so getText2 never starts as null.
        super(label, text == null ? "" : text, 1, resources);
        this.maxSize = maxSize;
        this.constraints = constraints;
    }
    public String getText() {
        return getText2();
    }
    public void setText(String text) {
        setText2(text);
    }
    public boolean handleKey(int keyCode, int gameAction) {
        if(gameAction == Canvas.FIRE) {
            // MIDP's TextBox throws IllegalArgumentException when the text is longer than maxSize
            // or breaks the constraints.
            TextBox box = new TextBox(getTitle(), getText2(), maxSize, constraints);
            box.addCommand(okCommand);
            box.addCommand(cancelCommand);
            box.setCommandListener(this);
            Constants.display.setCurrent(box);
            return true;
        }
        // Keys other than FIRE keep the base behaviour.
        return super.handleKey(keyCode, gameAction);
    }
    public void commandAction(Command c, Displayable d) {
        // The form comes back first, for OK and Cancel alike. Cancel leaves the text as it was.
        Constants.display.setCurrent(getScreen());
        if(c == okCommand) {
            // d is the TextBox, since this listener is set only on the box.
            setText2(((TextBox) d).getString());
            requestFocus();
        }
    }
    public String getTypeName() {
        return "textfield";
    }
}
