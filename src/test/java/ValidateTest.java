import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

/** The field checks the account forms rest on: EventDispatcher.validate and validateDate. */
public class ValidateTest {
    @Test
    public void validateLengthAndContent() {
        assertEquals("can't be empty.", EventDispatcher.validate(null, 3, (byte) 0));
        assertEquals("can't be empty.", EventDispatcher.validate("", 0, (byte) 0));
        assertEquals("Too short! Minimum 4 characters.", EventDispatcher.validate("abc", 4, (byte) 1));
        assertNull(EventDispatcher.validate("", -1, (byte) 2));
        assertNull(EventDispatcher.validate("any thing!", 1, (byte) 0));
        assertNull(EventDispatcher.validate("a.b@c.org", -1, (byte) 2));
        assertEquals("Invalid address!", EventDispatcher.validate("@c.org", -1, (byte) 2));
        assertEquals("Invalid address!", EventDispatcher.validate("a.b@org", -1, (byte) 2));
        assertNull(EventDispatcher.validate("Bob_99", 3, (byte) 1));
        assertNull("a field longer than 127 characters", EventDispatcher.validate(new String(new char[130]).replace('\0', 'a'), 3, (byte) 1));
        assertEquals("Only latin characters and numbers are allowed!", EventDispatcher.validate("bo b", 3, (byte) 1));
        assertNull(EventDispatcher.validate("\u05d0\u05eaab", 3, (byte) 3));
        assertEquals("Only latin characters, hebrew and numbers are allowed!", EventDispatcher.validate("caf\u00e9", 3, (byte) 3));
    }

    @Test
    public void validateDateBranches() {
        assertEquals("Day can't be empty.", EventDispatcher.validateDate("", "1", "1990"));
        assertEquals("Month can't be empty.", EventDispatcher.validateDate("1", "", "1990"));
        assertEquals("Year can't be empty.", EventDispatcher.validateDate("1", "1", ""));
        assertEquals("Illegal date.", EventDispatcher.validateDate("x", "1", "1990"));
        assertEquals("Illegal month 13.", EventDispatcher.validateDate("1", "13", "1990"));
        assertEquals("Illegal date.", EventDispatcher.validateDate("31", "4", "1990"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("Date should be on the past.", EventDispatcher.validateDate("1", "1", "" + (year + 1)));
        assertEquals(1990, yearOf(EventDispatcher.validateDate("17", "5", "90")));
        assertEquals(2000, yearOf(EventDispatcher.validateDate("1", "1", "0")));
        assertEquals(1900 + (year - 2000 + 1), yearOf(EventDispatcher.validateDate("1", "1", "" + (year - 2000 + 1))));
    }

    /** The year of a "%<milliseconds>" answer. */
    static int yearOf(String answer) {
        assertEquals('%', answer.charAt(0));
        Calendar c = Calendar.getInstance();
        c.setTime(new java.util.Date(Long.parseLong(answer.substring(1))));
        return c.get(Calendar.YEAR);
    }
}
