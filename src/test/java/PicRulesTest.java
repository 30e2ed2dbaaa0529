/*
 * Exercises the rules the picture screens are built on, against one running app: focus and option
 * wrapping on the Top Rated filter form, scrolling on a long form, searching and picking in the
 * country list, grid and label layout, text wrapping and bidi fixing, and country lookups. The
 * form tests drive the shown screen through App and PicsTest helpers and must wait for each screen
 * number before reading its items. The other tests build items directly and lay them out at 176 by
 * 176 without showing them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the picture screens rest on: list, text, country, focus and option rules. */
public class PicRulesTest {
    @BeforeClass
    public static void setUp() throws Exception {
        // Runs once for the class, so every test shares one app and starts wherever the last test
        // left it.
        App.start();
        App.waitFor(8);
    }

    /** The Top Rated filter form from the start menu, focus on its first option (Sex). */
    static void filterForm() throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        // Entry 1 of the start menu opens the filter form, screen 43; App.items() is only
        // meaningful once that wait returns.
        App.select(1);
        App.waitFor(43);
    }

    /** A key, then the wait for the form to be laid out again (as between a user's key presses). */
    static void step(int key) throws Exception {
        PicsTest.key(key);
        // Polls at most 100 times, 20 ms apart (about two seconds), for the layout to be valid
        // again. The extra 50 ms gives the app time after layout before the caller reads focus or
        // scroll state.
        for (int i = 0; i < 100 && !body().layoutValid; i++) Thread.sleep(20);
        Thread.sleep(50);
    }

    /**
     * The content container of the shown Layout; the cast fails if a TextBox or another non-Layout
     * screen is shown.
     */
    static ContainerItem body() { return ((Layout) App.shown()).content; }

    @Test
    public void focusMovesOverFocusableItemsAndOptionsWrap() throws Exception {
        filterForm();
        OptionChoice sex = (OptionChoice) App.items()[2];
        // Items 0 and 1 cannot take focus, so focus starts on item 2, Sex.
        assertEquals(2, body().focusedIndex);
        // Worked trace of the wrap: selected is 0, LEFT goes to 2, the last label, then two RIGHTs
        // go 2 to 0 to 1.
        step(Canvas.LEFT);
        assertEquals("any wraps back to female", 2, sex.selected);
        step(Canvas.RIGHT);
        step(Canvas.RIGHT);
        assertEquals("female wraps on to any, then male", 1, sex.selected);
        // Set back directly so the shared app keeps any as the Sex choice after this test.
        sex.selected = 0;
        // Three DOWNs from 2 end on 5, the last focusable item. One more wraps to 2 and UP wraps
        // back to 5, because nothing needs to scroll.
        for (int i = 0; i < 3; i++) step(Canvas.DOWN);
        assertEquals("titles and banners are skipped", 5, body().focusedIndex);
        step(Canvas.DOWN);
        assertEquals("the form fits the screen: focus wraps to the top", 2, body().focusedIndex);
        step(Canvas.UP);
        assertEquals(5, body().focusedIndex);
        // UP from 5 lands on 4, the Country item, whose Change Country command shows only while it
        // has focus.
        step(Canvas.UP);
        assertTrue("the Country item brings its command", PicsTest.screen().contains("Change Country|"));
        step(Canvas.UP);
        assertFalse(PicsTest.screen().contains("Change Country|"));
    }

    @Test
    public void longFormScrollsToItsFocusAndBack() throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        // Entry 3 opens the registration form, screen 13, which is taller than the screen.
        App.select(3);
        App.waitFor(13);
        // Eight DOWNs from 2 would reach 10 if every item took focus; ending on 11 shows that one
        // item is passed over.
        for (int i = 0; i < 8; i++) step(Canvas.DOWN);
        ContainerItem form = body();
        assertEquals("the Birthday text is skipped", 11, form.focusedIndex);
        // A negative offset means the content has moved up to bring lower fields into view.
        assertTrue(form.scrollOffset < 0);
        assertTrue("the focused field is in view", form.focusedItem.contentY >= form.topBound && form.focusedItem.contentY < form.bottomBound);
        int offset = form.scrollOffset;
        step(Canvas.DOWN);
        // On the last field, with the bottom not yet in view, DOWN scrolls by 20 pixels instead of
        // moving focus.
        assertEquals("past the last field the rest of the form scrolls in", offset - 20, form.scrollOffset);
        step(Canvas.DOWN);
        assertEquals("with the bottom in view, focus wraps to the top", 2, form.focusedIndex);
        assertTrue(form.focusedItem.contentY >= form.topBound);
    }

    @Test
    public void countryListSearchAndSelection() throws Exception {
        filterForm();
        // Two DOWNs take focus from Sex to the Country item, which offers Change Country.
        step(Canvas.DOWN);
        step(Canvas.DOWN);
        PicsTest.press("Change Country");
        App.waitFor(42);
        // Item 3 of screen 42 is the list; its row 0 is the "any" entry placed before the
        // countries.
        SearchableListScreen list = (SearchableListScreen) App.items()[3];
        assertEquals("any", list.items[0].text);
        // Field 2 is the Search: text. "zz" matches nothing, empty text brings back all 9 rows,
        // and mixed case still finds the 2 United rows, so matching ignores case.
        PicsTest.type(2, "zz");
        assertEquals(0, list.items(null).length);
        PicsTest.type(2, "");
        assertEquals(9, list.items(null).length);
        PicsTest.type(2, "uNiTeD");
        assertEquals(2, list.items(null).length);
        // Two DOWNs move focus into the list and onto its second filtered row.
        step(Canvas.DOWN);
        step(Canvas.DOWN);
        assertEquals("United States", list.items(null)[1].text);
        // Filtered row 1 maps to row 3 of the full list, which counts the "any" row at 0.
        assertEquals("the filtered row maps back to the full list", 3, list.originalIndex());
        PicsTest.press("Select");
        App.waitFor(43);
        PicsTest.sees("Country: United States");
    }

    @Test
    public void gridRowsLabelsAboveAndTheLevelBar() throws Exception {
        // The value 3 stored under key 4 gives three columns, as the first assertion shows.
        Resources grid = new Resources("grid", 0, 0, 0xffffff, Fonts.main, null, null);
        grid.put(4, new Integer(3));
        ContainerItem c = new ContainerItem(true, grid);
        for (int i = 0; i < 4; i++) c.addItem(new CountryList(null, "cell", 1, Constants.STYLE_PLAIN));
        c.layout(176, 176);
        // A row is as tall as its tallest cell. Worked: 4 cells in 3 columns give rows of cells 0
        // to 2 and cell 3, so the total is the first row plus cell 3.
        int row = Math.max(c.getItem(0).contentHeight, Math.max(c.getItem(1).contentHeight, c.getItem(2).contentHeight));
        assertEquals("four children in three columns make two rows", row + c.getItem(3).contentHeight, c.extraHeight);
        // In a grid, DOWN adds the column count to the index: 0 + 3 = 3.
        c.handleKey(0, Canvas.DOWN);
        assertEquals("down moves a whole row", 3, c.focusedIndex);
        grid.put(5, "equal");
        // The new style takes effect only once applyStyle runs and the container is laid out
        // again.
        c.applyStyle(grid);
        c.layout(176, 176);
        assertEquals("equal columns", row + c.getItem(0).contentHeight, c.extraHeight);

        Resources above = new Resources("above", 0x200, 0, 0xffffff, Fonts.main, null, null);
        Resources plain = new Resources("plain", 0, 0, 0xffffff, Fonts.main, null, null);
        // The style stored under key 3 is used for the label; its 0x200 flag puts the label above
        // the text.
        plain.put(3, above);
        CountryList named = new CountryList("Name:", "some text", plain);
        named.layout(176, 176);
        assertEquals("a label put above adds no width", named.font.stringWidth("some text"), named.contentWidth);

        OptionChoice level = new OptionChoice("Level:", null, 0, 0, App.app);
        // Passing -1 asks for the item's own width and height, so the offscreen image is exactly
        // its size.
        int w = level.getItemWidth(-1), h = level.getItemHeight(-1);
        Image image = Image.createImage(w, h);
        level.paint(image.getGraphics(), w, h);
        int[] pixel = new int[1];
        // Samples one pixel just right of the left arrow, 4 pixels below the top of the vertically
        // centred arrow; the 0xffffff mask drops the alpha bits before comparing.
        image.getRGB(pixel, 0, 1, OptionChoice.arrowImage.getWidth() + 1, h / 2 - OptionChoice.arrowImage.getHeight() / 2 + 4, 1, 1);
        assertEquals("the level bar stands out from the selector", 0, pixel[0] & 0xffffff);
    }

    @Test
    public void searchedListSkipsHiddenRowsAndKeepsATallRowInView() throws Exception {
        Country[] data = {new Country(-1, "x"), new Country(104, "ab"), new Country(-1, "ac"), new Country(-1, "ad")};
        // With search text "a", row "x" is filtered out, leaving ab, ac and ad. The assertions
        // show ab is the row skipHidden passes over.
        SearchableListScreen list = new SearchableListScreen(null, data, App.app, -1, -1, null, Constants.STYLE_NORMAL);
        list.skipHidden = true;
        // Delivers the search text as an event, just as a finished Search: field would.
        list.onEvent(new TextEvent("Search:", "a", 20, 0, Constants.STYLE_INPUT));
        list.handleInput(Canvas.DOWN, 0, 0, null);
        assertEquals("ac", data[list.originalIndex()].text);
        list.handleInput(Canvas.UP, 0, 0, null);
        assertEquals("the hidden row above is not selected", "ac", data[list.originalIndex()].text);

        String tall = "";
        // Builds a 1000-character text that wraps into a row taller than the list's view.
        for (int i = 0; i < 200; i++) tall += "word ";
        list = new SearchableListScreen(null, new Country[] {new Country(-1, "short"), new Country(-1, tall)}, App.app, -1, -1, null, Constants.STYLE_NORMAL);
        list.handleInput(Canvas.DOWN, 0, 0, null);
        // topIndex is private, so it is read by reflection. A value of 1 means drawing starts at
        // the top of the tall row, not somewhere inside it.
        java.lang.reflect.Field top = SearchableListScreen.class.getDeclaredField("topIndex");
        top.setAccessible(true);
        assertEquals("a row taller than the view is drawn from its top", 1, top.getInt(list));
    }

    /**
     * The timeout turns a wrapping loop that never ends into a failure instead of a hung build.
     */
    @Test(timeout = 20000)
    public void wrapTextAndTextUtils() throws Exception {
        // At a width of 40 pixels every line must fit. Joining the lines gives back the input
        // minus its spaces and newline, so a word wider than 40 pixels is split, not dropped.
        String[] lines = SearchableListScreen.wrapText("one two three\nfour averyveryverylongword", 40);
        StringBuffer all = new StringBuffer();
        for (String l : lines) {
            assertTrue(l, Fonts.main.stringWidth(l) <= 40);
            all.append(l);
        }
        assertEquals("a long word is cut, nothing is lost", "onetwothreefouraveryveryverylongword", all.toString());
        assertTrue("a newline starts a line", java.util.Arrays.asList(lines).indexOf("four") > 0);
        // A trailing separator yields a trailing empty field, and text with no separator yields
        // one element.
        assertArrayEquals(new String[] {"a", "b", ""}, TextUtils.split("a,b,", ','));
        assertArrayEquals(new String[] {"ab"}, TextUtils.split("ab", ','));
        Font f = Fonts.main;
        assertArrayEquals(new String[] {"a b"}, TextUtils.wrap("a b", f, 100, 100));
        assertArrayEquals(new String[] {"a", "b"}, TextUtils.wrap("a\nb", f, 100, 100));
        assertArrayEquals(new String[] {"a long text"}, TextUtils.wrap("a long text", f, 0, 10));
        // A width too narrow for any character still makes progress, one character per line.
        assertArrayEquals("narrower than a character", new String[] {"a", "b", "c"}, TextUtils.wrap("abc", f, 1, 1));
        String text = "the quick brown fox jumps over the lazy dog";
        String[] w = TextUtils.wrap(text, f, 60, 60);
        assertTrue(w.length > 2);
        // Joining with single spaces restores the text, so each break removes exactly one space.
        assertEquals("breaks at spaces, dropping them", text, String.join(" ", w));
        assertEquals("plain text", TextUtils.fixBidi("plain text"));
        // Text with no right-to-left letters comes back unchanged. With them, the expected string
        // shows 12- turning into 21- and the next line ab into a space-led ba.
        assertEquals("\u05e9\u05dc\u05d5\u05dd 21- \n ba", TextUtils.fixBidi("\u05e9\u05dc\u05d5\u05dd 12-\nab"));
    }

    @Test
    public void countryLookups() throws Exception {
        Country[] cs = {new Country(4, "Fun"), new Country(7, "Other")};
        // find returns the match, or on a miss a placeholder with id -1 and text "-".
        assertEquals("Other", Country.find(7, cs).text);
        assertEquals(-1, Country.find(9, cs).id);
        assertEquals("-", Country.find(9, cs).text);
        // indexOf counts the "any" row at 0, so id 7, held by cs[1], is at index 2.
        assertEquals(0, Country.indexOf(cs, (short) -1, 1, App.app));
        assertEquals(2, Country.indexOf(cs, (short) 7, 1, App.app));
        assertEquals("a miss is looked up in the categories the server sends", 3, Country.indexOf(cs, (short) 3, 1, App.app));
        assertArrayEquals(new String[] {"Fun", "Other"}, Country.texts(cs, true));
        // An empty list gives a single "-" when the flag is true and nothing when it is false.
        assertArrayEquals(new String[] {"-"}, Country.texts(new Country[0], true));
        assertArrayEquals(new String[0], Country.texts(new Country[0], false));
        assertArrayEquals(new String[] {"any", "Fun"}, Country.prependAny(new String[] {"Fun"}));
    }
}
