import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Zoom: the picture at full size on a screen of its own. A picture smaller than the screen is
 * centred; a larger one scrolls with the direction keys. Back returns to the previous screen
 * through the midlet's history, since RateMe has no command case for this screen.
 */
public class PicScreen extends Layout implements CommandListener {
    private Image image;
    private RateMe midlet;
    private int scrollX, scrollY;
    public PicScreen(byte imageData[], RateMe midlet) {
        super(null, Constants.SCREEN_TEXT, false);
        this.midlet = midlet;
        // Bytes that don't decode make createImage throw, so no screen is built.
        image = Image.createImage(imageData, 0, imageData.length);
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }
    public String getScreenName() {
        return "zoom";
    }
    public void paintContent(Graphics g) {
        int x = -scrollX;
        int y = -scrollY;
        // A side smaller than the screen is centred and ignores the scroll. The clamp keeps that
        // scroll at 0.
        if(image.getWidth() < SCREEN_WIDTH) x = (SCREEN_WIDTH - image.getWidth()) / 2;
        if(image.getHeight() < contentBottom) y = (contentBottom - image.getHeight()) / 2;
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    public boolean handleGameKey(int keyCode, int gameAction) {
        switch(gameAction) {
            case Canvas.UP:
                scrollY -= 20;
                break;
            case Canvas.DOWN:
                scrollY += 20;
                break;
            case Canvas.LEFT:
                scrollX -= 20;
                break;
            case Canvas.RIGHT:
                scrollX += 20;
                break;
            default:
                return false;
        }
        // The scroll stays between 0 and the overflow. An image 400 wide on a screen 240 wide
        // scrolls 0 to 160; a narrower image gives max(0, negative), which is 0.
        scrollX = Math.max(0, Math.min(scrollX, image.getWidth() - SCREEN_WIDTH));
        scrollY = Math.max(0, Math.min(scrollY, image.getHeight() - contentBottom));
        return true;
    }
    public void commandAction(Command c, Displayable d) {
        // Every command on this screen means Back.
        midlet.nextTransition().show(midlet);
    }
}
