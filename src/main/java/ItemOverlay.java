import javax.microedition.lcdui.Graphics;

/**
 * Painter drawn over an item or screen after its content: a frame borderWidth pixels thick.
 */
public class ItemOverlay
{

    public ItemOverlay(int color, int borderWidth)
    {
        this.color = color;
        this.borderWidth = borderWidth;
    }

    public void paint(int x, int y, int width, int height, Graphics g)
    {
        g.setColor(color);
        // Each pass draws one rectangle 1 pixel further in. drawRect covers width + 1 pixels,
        // hence the -1. Example: borderWidth 2 on 10x10 gives 9x9 at 0,0 and 7x7 at 1,1. A width
        // of 0 draws nothing.
        for(int i = 0; i < borderWidth; i++)
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
    }

    public int color;
    public int borderWidth;

}
