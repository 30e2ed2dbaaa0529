import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Custom item: a subclass sizes itself, draws itself at the origin of its box and takes the
 * direction keys through handleInput; other keys reach onKeyAction.
 */
public abstract class BaseScreen extends Event
{

    public BaseScreen(String label, Resources style)
    {
        // Weight 1 lets a custom item take the focus, unlike weight-0 items such as ImageItem.
        super(label, 0, 1, style);
    }

    public abstract void paint(Graphics g, int width, int height);

    public abstract int getItemHeight(int width);

    public abstract int getItemWidth(int height);

    /**
     * direction is a Canvas game action. Returns true when the key was used, false to let the
     * container move the focus.
     */
    public abstract boolean handleInput(int direction, int width, int height, int rect[]);

    public void onKeyAction(int keyCode)
    {
    }

    public void measure(int width, int maxWidth)
    {
        // The item is first asked for its natural width with no height limit. That width is capped
        // at maxWidth, and the height follows from the final width.
        extraWidth = getItemWidth(-1);
        if(extraWidth > maxWidth)
            extraWidth = maxWidth;
        extraHeight = getItemHeight(extraWidth);
    }

    /**
     * The clip is saved and restored around paint, which may change it.
     */
    public void paintItem(int x, int y, int left, int right, Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The subclass draws with its box at 0,0. The translation is undone so that later items
        // keep their own coordinates.
        g.translate(x, y);
        paint(g, extraWidth, extraHeight);
        g.translate(-x, -y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public String getTypeName()
    {
        return "custom";
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        if(gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
        {
            // No rectangle is passed. When handleInput declines a key, it falls through to Event
            // so the container can move the focus.
            if(handleInput(gameAction, extraWidth, extraHeight, null))
                return true;
        } else
        {
            // Other keys reach onKeyAction first and then Event's own handling as well.
            onKeyAction(keyCode);
        }
        return super.handleKey(keyCode, gameAction);
    }

    /**
     * Asks the screen for a repaint; the whole screen is repainted.
     */
    public void repaintArea(int x, int y, int width, int height)
    {
        Layout screen = getScreen();
        // An item not yet placed on a screen has nothing to repaint.
        if(screen != null)
            screen.requestRepaint();
    }

    public void notifyChanged()
    {
        requestFocus();
    }

    /**
     * The size may have changed, so the item is laid out again.
     */
    public void refresh()
    {
        layoutValid = false;
        invalidate();
    }

    public int gameAction(int keyCode)
    {
        // The item must already be on a screen, or this throws NullPointerException.
        return getScreen().getGameAction(keyCode);
    }

}
