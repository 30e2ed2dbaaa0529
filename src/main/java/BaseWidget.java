import javax.microedition.lcdui.Graphics;

/**
 * Base of background painters that draw a picture of their own instead of a plain fill.
 */
public abstract class BaseWidget extends ItemIcon
{

    public BaseWidget()
    {
        // No fill colour; subclasses replace paint with their own picture.
        super(0);
    }

    public abstract void paint(int x, int y, int width, int height, Graphics g);

}
