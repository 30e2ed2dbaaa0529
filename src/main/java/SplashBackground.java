import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashBackground extends BaseWidget {
    private byte kind;
    /**
     * Shared cache state: 1 means bg.png plus the soft bar, 2 the soft bar only, 99 the splash. An
     * image is reloaded only when the cached kind differs.
     */
    public static byte currentKind;
    public static Image backgroundImage;
    public static Image softBarImage;

    static {
        SplashBackground.currentKind = -1;
        SplashBackground.backgroundImage = null;
        SplashBackground.softBarImage = null;
    }

    public SplashBackground(byte kind) {
        super();
        this.kind = kind;
        return;
    }

    public void paint(int x, int y, int width, int height, Graphics graphics) {
        try {
            switch (kind) {
                case 3:
                    if (currentKind == 2 && softBarImage != null) {
                        break;
                    }
                    buildSoftBar();
                    currentKind = 2;
                    break;
                case 99:
                    if (currentKind == 99 && backgroundImage != null) {
                        break;
                    }
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/splash.png");
                    currentKind = 99;
                    break;
                default:
                    // Loading may fail. The error is swallowed, and painting below falls back to
                    // the drawn frame when no background image exists.
                    if (kind != 3 && (currentKind != 1 || backgroundImage == null)) {
                        backgroundImage = null;
                        currentKind = 1;
                        buildSoftBar();
                        backgroundImage = Image.createImage("/bg.png");
                    }
                    break;
            }
        } catch (Exception e) {}
        if (kind != 3) {
            if (backgroundImage != null) {
                // Anchor 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. Transform 2 is
                // TRANS_MIRROR, so the right corner is the left piece flipped.
                graphics.drawImage(backgroundImage, x, y, 20);
            } else {
                graphics.setColor(983168);
                graphics.fillRect(2, 2, width - 4, height - 4);
                graphics.setColor(16759296);
                graphics.drawRect(0, 0, width - 1, height - 1);
                graphics.drawRect(1, 1, width - 3, height - 3);
            }
            if (kind != 99) {
                // Kinds 0 and 2 draw the left soft key bar, and kinds 0 and 1 draw the mirrored
                // right one.
                if (kind == 0 || kind == 2) {
                    graphics.drawImage(softBarImage, x, y + height, 36);
                }
                if (kind == 0 || kind == 1) {
                    graphics.drawRegion(softBarImage, 0, 0, softBarImage.getWidth(), softBarImage.getHeight(), 2, width + 1, y + height, 40);
                }
            }
        } else {
            graphics.setColor(1441970);
            graphics.fillRect(x, y, width, height);
            graphics.drawImage(softBarImage, x, y + height, 36);
            graphics.drawRegion(softBarImage, 0, 0, softBarImage.getWidth(), softBarImage.getHeight(), 2, width + 1, y + height, 40);
        }
    }

    // Builds the soft key bar from a top piece followed by repeated middle pieces
    private void buildSoftBar() throws IOException {
        int barHeight = Font.getFont(64, 0, 0).getHeight() + 3;
        Image top = Image.createImage("/softtop.png");
        Image middle = Image.createImage("/softmid.png");
        softBarImage = Image.createImage(top.getWidth(), barHeight);
        Graphics graphics = softBarImage.getGraphics();
        graphics.drawImage(top, 0, 0, 20);
        for (int offset = top.getHeight(); offset < softBarImage.getHeight(); offset += middle.getHeight()) {
            graphics.drawImage(middle, 0, offset, 20);
        }
    }
}
