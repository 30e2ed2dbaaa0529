/*
 * Registers a user through the app against the in-process server and checks what the server
 * stored. The first test fills every field, picks a country and an email, and reads back the user,
 * the sent mail and the login screen. The second test triggers each field's alert in turn; because
 * the form reports one problem per Next, the fields are fixed in the order the alerts appear, and
 * no user is ever created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Register a new user: the form, the country pick (42), contact info (25), the result (14). */
public class RegisterTest {
    @BeforeClass
    public static void startMenu() throws Exception {
        // Runs once, so both tests start from the same start menu and return to it, screen 2.
        App.startMenu();
    }

    /** Picks a country row on the form shown (13), back on the form. */
    static void pickCountry(int row) throws Exception {
        App.pick("Change Country", Command.ITEM);
        App.waitFor(42);
        ((SearchableListScreen) App.items()[3]).selectItem(row);
        App.pick("Select", Command.ITEM);
        App.waitFor(13);
    }

    /** Picks the command, expects an alert with this message, and goes Back to the screen. */
    static void expect(String label, int type, String message, int back) throws Exception {
        // The command is picked and the alert text compared, then Back returns to the screen
        // given.
        App.pick(label, type);
        App.alert(message);
        App.pick("Back", Command.BACK);
        App.waitFor(back);
    }

    @Test
    public void registerWithCountryAndContactInfo() throws Exception {
        App.select(3);
        App.waitFor(13);
        App.set(2, "dave");
        App.set(3, "pass1");
        App.set(4, "pass1");
        App.set(5, "my cat");
        App.choose(6, 2);
        // Day 17, month 5, year 1990 are stored as a birthday that formats as 19900517.
        App.set(8, "17");
        App.set(9, "5");
        App.set(10, "1990");
        pickCountry(3);
        assertTrue(App.text(), App.text().indexOf("Country: United States") >= 0);
        App.pick("Next", Command.OK);
        App.waitFor(25);
        App.set(2, "dave@example.com");
        App.pick("Create", Command.ITEM);
        App.waitFor(14);
        assertTrue(App.text(), App.text().indexOf("Welcome dave! Your user has been created.") >= 0);
        RateMeServer.User u = App.server.findUser("dave");
        assertEquals("pass1", u.password);
        assertEquals("my cat", u.hint);
        assertEquals(2, u.sex);
        assertEquals(3, u.country);
        assertEquals("19900517", new SimpleDateFormat("yyyyMMdd").format(new Date(u.birthday)));
        assertEquals("dave@example.com", u.email);
        // Only the last mail sent is checked for the new address.
        assertTrue(App.server.mails.get(App.server.mails.size() - 1).indexOf("to=dave@example.com") >= 0);
        App.pick("Login", Command.ITEM);
        App.waitFor(3);
        assertTrue(App.text(), App.text().indexOf("Username: dave\n") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void theFormChecksEachField() throws Exception {
        App.select(3);
        App.waitFor(13);
        App.set(2, "erin");
        App.set(3, "abc");
        App.set(4, "abc");
        App.set(5, "hint");
        // "abc" has three characters, below the minimum of four.
        expect("Next", Command.OK, "Password: Too short! Minimum 4 characters.", 13);
        App.set(3, "abcd");
        expect("Next", Command.OK, "Password confirmation does not match!", 13);
        App.set(4, "abcd");
        expect("Next", Command.OK, "Sex has to be defined.", 13);
        App.choose(6, 1);
        // 31 April does not exist, so the date is rejected; 30 is valid.
        App.set(8, "31");
        App.set(9, "4");
        App.set(10, "1990");
        expect("Next", Command.OK, "Birthday: Illegal date.", 13);
        App.set(8, "30");
        // Row 0 is "any", which does not count as a country.
        pickCountry(0);
        expect("Next", Command.OK, "Country is required.", 13);
        pickCountry(1);
        App.pick("Next", Command.OK);
        App.waitFor(25);
        // An address with no @ fails the email check on screen 25.
        App.set(2, "erin.example.com");
        expect("Create", Command.ITEM, "Email: Invalid address!", 25);
        App.pick("Back", Command.BACK);
        App.waitFor(13);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
        // Create never succeeded, so the server has no user erin.
        assertEquals(null, App.server.findUser("erin"));
    }
}
