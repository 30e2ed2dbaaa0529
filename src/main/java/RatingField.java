/*
 * Keeps a rating from 1 to 10 as a form item. measure makes it one font line tall and as wide as
 * it is offered. paintItem splits that width into ten cells, with the value drawn to their right.
 * handleKey changes rating in place, or hands rateCommand to the midlet as if that command had
 * been picked on this item's screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Rating input of Rate Pics: a bar of 10 cells and the value, 1 to 10. LEFT and RIGHT change it,
 * a digit key sets it (0 is 10), and FIRE sends rateCommand to the midlet.
 */
public class RatingField extends Event {
    public byte rating = 5;
    private RateMe midlet;
    private Command rateCommand;
    public RatingField(RateMe midlet, Command rateCommand) {
        super(null, 0, 1, null);
        this.midlet = midlet;
        this.rateCommand = rateCommand;
    }
    public void measure(int width, int maxWidth) {
        extraWidth = width;
        extraHeight = Fonts.main.getHeight();
    }
    public void paintItem(int x, int y, int left, int right, Graphics g) {
        g.setFont(Fonts.main);
        int textWidth = Fonts.main.stringWidth("10") + 4;
        // Cells share the width left after the widest value text plus 4 pixels. For example, width
        // 104 with "10" 12 pixels wide gives (104 - 16) / 10 = 8 pixels a cell: 6 filled and 2 of
        // gap.
        int cell = (extraWidth - textWidth) / 10;
        for(int i=0;i<10;i++) {
            // Only the first rating cells are lit, so a rating of 5 lights cells 0 to 4.
            g.setColor(i < rating ? 0xffba00 : 0x808080);
            g.fillRect(x + i * cell, y + 2, cell - 2, extraHeight - 4);
        }
        g.setColor(0xFFFFFF);
        g.drawString(Integer.toString(rating), x + extraWidth, y, Graphics.TOP | Graphics.RIGHT);
    }
    public boolean handleKey(int keyCode, int gameAction) {
        if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digit key codes run in order from KEY_NUM0, so key 7 gives 7; key 0 stands for 10,
            // since 0 is not a rating.
            rating = (byte) (keyCode == Canvas.KEY_NUM0 ? 10 : keyCode - Canvas.KEY_NUM0);
            return true;
        }
        switch(gameAction) {
            case Canvas.FIRE:
                midlet.commandAction(rateCommand, getScreen());
                return true;
            // The checks keep the value within 1..10, and a press at either limit is still
            // reported as handled.
            case Canvas.LEFT:
                if(rating > 1) rating--;
                return true;
            case Canvas.RIGHT:
                if(rating < 10) rating++;
                return true;
        }
        return false;
    }
    public String getTypeName() {
        return "rating";
    }
}
