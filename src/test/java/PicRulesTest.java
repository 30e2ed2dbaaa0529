import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the picture jobs rest on: list, text, country, focus and option rules. */
public class PicRulesTest {
    @BeforeClass
    public static void setUp() throws Exception {
        App.start();
        App.waitFor(8);
    }

    /** The Top Rated filter form from the start menu, focus on its first option (Sex). */
    static void filterForm() throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        App.select(1);
        App.waitFor(43);
    }

    /** A key, then the wait for the form to be laid out again (as between a user's key presses). */
    static void step(int key) throws Exception {
        PicsTest.key(key);
        for (int i = 0; i < 100 && !body().layoutValid; i++) Thread.sleep(20);
        Thread.sleep(50);
    }

    static ContainerItem body() { return ((Layout) App.shown()).scrollBar; }

    @Test
    public void focusMovesOverFocusableItemsAndOptionsWrap() throws Exception {
        filterForm();
        OptionChoice sex = (OptionChoice) App.items()[2];
        assertEquals(2, body().focusedIndex);
        step(Canvas.LEFT);
        assertEquals("any wraps back to female", 2, sex.selected);
        step(Canvas.RIGHT);
        step(Canvas.RIGHT);
        assertEquals("female wraps on to any, then male", 1, sex.selected);
        sex.selected = 0;
        for (int i = 0; i < 3; i++) step(Canvas.DOWN);
        assertEquals("titles and banners are skipped", 5, body().focusedIndex);
        step(Canvas.DOWN);
        assertEquals("the form fits the screen: focus wraps to the top", 2, body().focusedIndex);
        step(Canvas.UP);
        assertEquals(5, body().focusedIndex);
        step(Canvas.UP);
        assertTrue("the Country item brings its command", PicsTest.screen().contains("Change Country|"));
        step(Canvas.UP);
        assertFalse(PicsTest.screen().contains("Change Country|"));
    }

    @Test
    public void longFormScrollsToItsFocusAndBack() throws Exception {
        App.app.showScreen((byte) 2, (byte) 0);
        App.waitFor(2);
        App.select(3);
        App.waitFor(13);
        for (int i = 0; i < 8; i++) step(Canvas.DOWN);
        ContainerItem form = body();
        assertEquals("the Birthday text is skipped", 11, form.focusedIndex);
        assertTrue(form.scrollOffset < 0);
        assertTrue("the focused field is in view", form.focusedItem.contentY >= form.topBound && form.focusedItem.contentY < form.bottomBound);
        int offset = form.scrollOffset;
        step(Canvas.DOWN);
        assertEquals("past the last field the rest of the form scrolls in", offset - 20, form.scrollOffset);
        step(Canvas.DOWN);
        assertEquals("with the bottom in view, focus wraps to the top", 2, form.focusedIndex);
        assertTrue(form.focusedItem.contentY >= form.topBound);
    }

    @Test
    public void countryListSearchAndSelection() throws Exception {
        filterForm();
        step(Canvas.DOWN);
        step(Canvas.DOWN);
        PicsTest.press("Change Country");
        App.waitFor(42);
        SearchableListScreen list = (SearchableListScreen) App.items()[3];
        assertEquals("any", list.items[0].text);
        PicsTest.type(2, "zz");
        assertEquals(0, list.items(null).length);
        PicsTest.type(2, "");
        assertEquals(9, list.items(null).length);
        PicsTest.type(2, "uNiTeD");
        assertEquals(2, list.items(null).length);
        step(Canvas.DOWN);
        step(Canvas.DOWN);
        assertEquals("United States", list.items(null)[1].text);
        assertEquals("the filtered row maps back to the full list", 3, list.originalIndex());
        PicsTest.press("Select");
        App.waitFor(43);
        PicsTest.sees("Country: United States");
    }

    @Test
    public void wrapTextAndTextUtils() throws Exception {
        String[] lines = SearchableListScreen.wrapText("one two three\nfour averyveryverylongword", 40);
        StringBuffer all = new StringBuffer();
        for (String l : lines) {
            assertTrue(l, Fonts.main.stringWidth(l) <= 40);
            all.append(l);
        }
        assertEquals("a long word is cut, nothing is lost", "onetwothreefouraveryveryverylongword", all.toString());
        assertTrue("a newline starts a line", java.util.Arrays.asList(lines).indexOf("four") > 0);
        assertArrayEquals(new String[] {"a", "b", ""}, TextUtils.split("a,b,", ','));
        assertArrayEquals(new String[] {"ab"}, TextUtils.split("ab", ','));
        Font f = Fonts.main;
        assertArrayEquals(new String[] {"a b"}, TextUtils.wrap("a b", f, 100, 100));
        assertArrayEquals(new String[] {"a", "b"}, TextUtils.wrap("a\nb", f, 100, 100));
        assertArrayEquals(new String[] {"a long text"}, TextUtils.wrap("a long text", f, 0, 10));
        String text = "the quick brown fox jumps over the lazy dog";
        String[] w = TextUtils.wrap(text, f, 60, 60);
        assertTrue(w.length > 2);
        assertEquals("breaks at spaces, dropping them", text, String.join(" ", w));
        assertEquals("plain text", TextUtils.fixBidi("plain text"));
        assertEquals("\u05e9\u05dc\u05d5\u05dd 21- \n ba", TextUtils.fixBidi("\u05e9\u05dc\u05d5\u05dd 12-\nab"));
    }

    @Test
    public void countryLookups() throws Exception {
        Country[] cs = {new Country(4, "Fun"), new Country(7, "Other")};
        assertEquals("Other", Country.find(7, cs).text);
        assertEquals(-1, Country.find(9, cs).id);
        assertEquals("-", Country.find(9, cs).text);
        assertEquals(0, Country.indexOf(cs, (short) -1, 1, App.app));
        assertEquals(2, Country.indexOf(cs, (short) 7, 1, App.app));
        assertEquals("a miss is looked up in the categories the server sends", 3, Country.indexOf(cs, (short) 3, 1, App.app));
        assertArrayEquals(new String[] {"Fun", "Other"}, Country.texts(cs, true));
        assertArrayEquals(new String[] {"-"}, Country.texts(new Country[0], true));
        assertArrayEquals(new String[0], Country.texts(new Country[0], false));
        assertArrayEquals(new String[] {"any", "Fun"}, Country.prependAny(new String[] {"Fun"}));
    }
}
