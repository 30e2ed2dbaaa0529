import javax.microedition.lcdui.Graphics;

/**
 * Background painter of an item or screen: fills the area with one colour. width is the painter's
 * own width, 0 when it takes the size it is given.
 */
public class ItemIcon extends ItemOverlay
{

    public ItemIcon(int color)
    {
        // With a border width of 0 the inherited frame would draw nothing; paint below replaces it
        // with a fill.
        super(color, 0);
    }

    public void paint(int x, int y, int w, int h, Graphics g)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Polled; true when the painter has moved on and needs a repaint. A fill never animates.
     */
    public boolean animate()
    {
        return false;
    }

    /**
     * 0 by default, meaning the painter takes the size it is given.
     */
    public int width;

}
