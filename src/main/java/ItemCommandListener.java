/*
 * Callback receiving an item command together with the item that owns it.
 */
import javax.microedition.lcdui.Command;

public interface ItemCommandListener
{

    public abstract void onItemCommand(Command command, Event item);
}
