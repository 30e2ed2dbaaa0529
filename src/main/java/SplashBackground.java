/*
 * Paints a background and a soft key bar, chosen by the kind passed to the constructor. The images
 * are static and shared by every instance, and currentKind records which set they hold. A paint
 * reloads only when the cached kind differs or an image is missing. Loading errors are swallowed,
 * and without a background image a plain filled frame is drawn instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SplashBackground extends BaseWidget {
    private byte kind;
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
    }

    public void paint(int x, int y, int width, int height, Graphics graphics) {
        try {
            switch (kind) {
                case 3:
                    // Kind 3 caches under currentKind 2, while the other cases compare against 1
                    // or 99, so switching to them always reloads.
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
                    // Clearing first means a failed load leaves no background image, and the
                    // fallback frame is drawn.
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/splash.png");
                    currentKind = 99;
                    break;
                default:
                    if (kind != 3 && (currentKind != 1 || backgroundImage == null)) {
                        backgroundImage = null;
                        // currentKind is set before loading. If buildSoftBar or the image load
                        // throws, backgroundImage stays null, so this paint draws the fallback
                        // frame and the next paint retries.
                        currentKind = 1;
                        buildSoftBar();
                        backgroundImage = Image.createImage("/bg.png");
                    }
                    break;
            }
        } catch (Exception e) {}
        if (kind != 3) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(983168);
                graphics.fillRect(2, 2, width - 4, height - 4);
                graphics.setColor(16759296);
                graphics.drawRect(0, 0, width - 1, height - 1);
                graphics.drawRect(1, 1, width - 3, height - 3);
            }
            // Kind 0 gets the bar at bottom-left and its mirror at bottom-right, kind 2 only the
            // left copy, and kind 1 only the mirrored one. Kind 99 draws no bar.
            if (kind != 99) {
                if (kind == 0 || kind == 2) {
                    graphics.drawImage(softBarImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (kind == 0 || kind == 1) {
                    graphics.drawRegion(softBarImage, 0, 0, softBarImage.getWidth(), softBarImage.getHeight(), Sprite.TRANS_MIRROR, width + 1, y + height, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        } else {
            // Kind 3 fills the area with a flat color and always draws both bar copies.
            graphics.setColor(1441970);
            graphics.fillRect(x, y, width, height);
            graphics.drawImage(softBarImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawRegion(softBarImage, 0, 0, softBarImage.getWidth(), softBarImage.getHeight(), Sprite.TRANS_MIRROR, width + 1, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // Builds the soft key bar from a top piece followed by repeated middle pieces
    private void buildSoftBar() throws IOException {
        // The bar is as tall as a medium proportional font line plus 3 pixels, and as wide as the
        // top piece. For example, a font height of 16 gives 19. With a 5-pixel top and a 4-pixel
        // middle, middle pieces land at 5, 9, 13 and 17, and the last one is clipped by the image.
        int barHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 3;
        Image top = Image.createImage("/softtop.png");
        Image middle = Image.createImage("/softmid.png");
        softBarImage = Image.createImage(top.getWidth(), barHeight);
        Graphics graphics = softBarImage.getGraphics();
        graphics.drawImage(top, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int offset = top.getHeight(); offset < softBarImage.getHeight(); offset += middle.getHeight()) {
            graphics.drawImage(middle, 0, offset, Graphics.TOP | Graphics.LEFT);
        }
    }
}
