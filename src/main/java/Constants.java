import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

/**
 * The toolkit's shared state (display, current screen, poller, OK command) and the styles of every
 * screen and item. Screens are drawn over SplashBackground: kind 0 shows both soft-key bars, 1 the
 * right one, 2 the left one, 3 both over a dark fill, 99 the splash.
 */
public final class Constants
{

    private static Resources screen(int kind)
    {
        // Each screen style gets its own SplashBackground of the given kind.
        Resources style = new Resources("form", 0, 0, WHITE, font, new SplashBackground((byte)kind), null);
        style.put(36, new Integer(ORANGE));
        return style;
    }

    /**
     * The style looked up by a screen's name or an item's type name when none was given: text
     * items get STYLE_NORMAL, other items a bare style, screens SCREEN_FORM.
     */
    public static Resources getStyle(Object owner)
    {
        if(owner instanceof Layout)
            return SCREEN_FORM;
        // Any owner that is neither a Layout nor an Event throws ClassCastException.
        if("p".equals(((Event)owner).name))
            return STYLE_NORMAL;
        return bareStyle;
    }

    private static final int WHITE = 0xffffff;
    private static final int ORANGE = 0xffba00;
    private static final Font font = Font.getDefaultFont();
    private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // Body text sits on a panel between the panel_top and panel_bot banners.
    private static final ItemIcon panel = new ItemIcon(0x203890);
    public static Display display;
    public static Layout currentScreen;
    public static Poller poller;
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * screen() reads font. Static fields are set in declaration order, so these must stay below
     * it.
     */
    public static final Resources SCREEN_FORM = screen(0);
    public static final Resources SCREEN_TEXT = screen(1);
    public static final Resources SCREEN_NOTICE = screen(2);
    public static final Resources SCREEN_IDLE = screen(99);
    // The search list draws light text straight on the screen, so its screen is a dark fill.
    public static final Resources SEARCH_STYLE = screen(3);
    public static final Resources STYLE_NORMAL = new Resources("p", Item.LAYOUT_EXPAND, 2, WHITE, font, panel, null);
    public static final Resources STYLE_PLAIN = new Resources("plain", 0, 2, WHITE, font, null, null);
    /**
     * Input fields have black text on a white fill inside a 1-pixel grey frame.
     */
    public static final Resources STYLE_INPUT = new Resources("input", Item.LAYOUT_EXPAND, 2, 0, font, new ItemIcon(WHITE), new ItemOverlay(0x808080, 1));
    /**
     * This is the same object as STYLE_INPUT, so a change to either affects both.
     */
    public static final Resources STYLE_EMAIL = STYLE_INPUT;
    public static final Resources STYLE_CENTER = new Resources("center", Item.LAYOUT_CENTER, 2, WHITE, font, panel, null);
    public static final Resources STYLE_TITLE = new Resources("heading", Item.LAYOUT_EXPAND, 2, ORANGE, boldFont, panel, null);
    public static final Resources STYLE_CHOICE = new Resources("choice", Item.LAYOUT_EXPAND, 0, WHITE, font, panel, null);
    public static final Resources STYLE_ATTACHMENT = STYLE_NORMAL;
    // Labels go above their item.
    public static final Resources labelStyle = new Resources("label", Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER, 2, ORANGE, font, panel, null);
    public static final Resources titleStyle = new Resources("title", 0, 2, WHITE, boldFont, null, null);
    public static final Resources focusedStyle = new Resources("focus", Item.LAYOUT_EXPAND, 1, WHITE, font, panel, new ItemOverlay(ORANGE, 1));
    /**
     * This is the same object as STYLE_NORMAL.
     */
    public static final Resources unfocusedStyle = STYLE_NORMAL;
    // Its font and margins make the bar as high as SplashBackground's soft-key bar.
    public static final Resources menuBarStyle = new Resources("menubar", 0, 3, WHITE, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null);
    private static final Resources bareStyle = new Resources("bare", 0, 0, WHITE, font, null, null);

    static
    {
        // This runs after every static field above has been built, so it overrides the margins
        // menuBarStyle was created with.
        menuBarStyle.marginTop = 1;
        menuBarStyle.marginBottom = 2;
    }

}
