import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar of a screen. The BACK command goes on the right soft key and the others on the
 * left one: a single command fires at once, several open a list ordered by priority. Commands fire
 * through the screen's dispatchCommand.
 */
public class MenuBar extends Event
{

    public MenuBar(Layout screen, Resources style)
    {
        super(null, 0, 0, style);
        this.screen = screen;
    }

    public void addCommand(Command c)
    {
        // The commands are sorted again after every change, so back and others always match them.
        super.addCommand(c);
        sortCommands();
    }

    public void removeCommand(Command c)
    {
        super.removeCommand(c);
        sortCommands();
    }

    // The first BACK command takes the right key; the rest are kept by priority for the left key.
    private void sortCommands()
    {
        back = null;
        CommandSet left = new CommandSet();
        for(int i = 0; commands != null && i < commands.size(); i++)
        {
            Command c = (Command)commands.get(i);
            // Only the first BACK command takes the right key; any later one joins the left list.
            if(back == null && c.getCommandType() == Command.BACK)
            {
                back = c;
                continue;
            }
            int j = 0;
            // Each command goes in after all equal priorities, so lower values come first and
            // equal ones keep the order they were added.
            while(j < left.size() && ((Command)left.get(j)).getPriority() <= c.getPriority())
                j++;
            left.insert(j, c);
        }
        others = (Command[])left.toArray(new Command[left.size()]);
        // With fewer than two left commands there is no list, so an open one closes. A selection
        // past the new end goes back to 0.
        if(others.length < 2)
            close();
        else
        if(selected >= others.length)
            selected = 0;
    }

    private void close()
    {
        open = false;
        ownsArrows = false;
    }

    /**
     * Takes raw key codes. While the list is open every key is used: up and down move, the left
     * soft key or select fires, the right soft key closes.
     */
    public boolean handleKey(int keyCode, int gameAction)
    {
        if(open)
        {
            if(keyCode == UP)
                selected = (selected + others.length - 1) % others.length;
            else
            if(keyCode == DOWN)
                selected = (selected + 1) % others.length;
            else
            if(keyCode == SOFT1 || keyCode == SELECT)
            {
                // The list is closed before dispatch, so the command's action sees the bar closed.
                close();
                screen.dispatchCommand(others[selected]);
            } else
            if(keyCode == SOFT2)
                close();
            // Every key is used while the list is open, unknown ones included.
            return true;
        }
        if(keyCode == SOFT1 && others.length == 1)
        {
            screen.dispatchCommand(others[0]);
            return true;
        }
        if(keyCode == SOFT1 && others.length > 1)
        {
            open = true;
            selected = 0;
            // The list covers the content, so the content's scroll arrows are hidden.
            ownsArrows = true;
            showArrows = false;
            return true;
        }
        if(keyCode == SOFT2 && back != null)
        {
            screen.dispatchCommand(back);
            return true;
        }
        return false;
    }

    public void measure(int width, int maxWidth)
    {
        // The bar spans the full width and is one line of text high.
        extraWidth = maxWidth;
        extraHeight = style.textFont.getHeight();
    }

    public void paintItem(int x, int y, int left, int right, Graphics g)
    {
        Font font = style.textFont;
        g.setFont(font);
        g.setColor(style.textColor);
        // With no left commands the left label stays empty.
        if(others.length == 1)
            g.drawString(others[0].getLabel(), left, y, Graphics.TOP | Graphics.LEFT);
        else
        if(others.length > 1)
            g.drawString(open ? "Select" : "Options", left, y, Graphics.TOP | Graphics.LEFT);
        if(open)
            g.drawString("Cancel", right, y, Graphics.TOP | Graphics.RIGHT);
        else
        if(back != null)
            g.drawString(back.getLabel(), right, y, Graphics.TOP | Graphics.RIGHT);
        if(open)
        {
            // The list sits just above the bar, the selected row highlighted.
            int rowHeight = font.getHeight() + 2;
            // Example: font height 16 gives rowHeight 18. With 3 commands, top is y - marginTop -
            // 56 and the fill is 56 high, so it ends at the bar's top edge.
            int top = y - marginTop - others.length * rowHeight - 2;
            g.setColor(0x0f0080);
            // The fill runs from x 0 to past the right margin, so it spans the full screen width.
            g.fillRect(0, top, right + marginRight, others.length * rowHeight + 2);
            for(int i = 0; i < others.length; i++)
            {
                int rowY = top + 1 + i * rowHeight;
                if(i == selected)
                {
                    g.setColor(0xffba00);
                    // The highlight is inset 1 pixel on each side of the list.
                    g.fillRect(1, rowY, right + marginRight - 2, rowHeight);
                    g.setColor(0);
                } else
                {
                    g.setColor(0xffffff);
                }
                g.drawString(others[i].getLabel(), left, rowY + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public String getTypeName()
    {
        return "menubar";
    }

    public static final int SOFT1 = -6;
    public static final int SOFT2 = -7;
    public static final int SELECT = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public boolean open;
    public boolean ownsArrows;
    public boolean showArrows;
    public boolean showUpArrow;
    public boolean showDownArrow;
    private Command back;
    private Command others[] = new Command[0];
    private int selected;

}
