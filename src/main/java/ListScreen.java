/*
 * Scrollable screen titled "List" with style name "list"; removing a command also forgets it as
 * lastCommand before the menu bar drops it.
 */
import javax.microedition.lcdui.Command;

public class ListScreen extends Layout
{

    public ListScreen()
    {
        super("List", null, true);
    }

    public void removeCommand(Command c)
    {
        if(c == lastCommand)
            lastCommand = null;
        super.removeCommand(c);
    }

    public String getScreenName()
    {
        return "list";
    }

    public static final Command selectCommand = new Command("Select", Command.ITEM, 10);
    private Command lastCommand;

}
