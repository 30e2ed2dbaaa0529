/*
 * Walks the forgot-password and change-password flows for fay and gus, who are registered once for
 * the class. The asserts check screen text and the mails the test server records. forgot() and
 * birthday() carry a flow from the start menu through the hint screens, and each test ends back on
 * the start menu, screen 2. The expected texts show each user with the hint "hint of <name>" and
 * the email <name>@example.com; the birthday 1/1/1990 passes and 2/1/1990 fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Forgot password (hint by username or email, send to email) and change password. */
public class PasswordTest {
    @BeforeClass
    public static void startAndRegister() throws Exception {
        App.startMenu();
        App.register("fay", "secret1");
        App.register("gus", "secret2");
    }

    /** From the start menu to the Forgot Password form: 116 (row 0, username) or 117 (row 1, email). */
    static void forgot(int row) throws Exception {
        // The login form, screen 3, leads to screen 17 through Forgot Password. The row chosen
        // there gives 116 + row: 116 for a username, 117 for an email.
        App.select(2);
        App.waitFor(3);
        App.pick("Forgot Password", Command.ITEM);
        App.waitFor(17);
        ((SearchableListScreen) App.items()[2]).selectItem(row);
        App.pick("Select", Command.ITEM);
        App.waitFor(116 + row);
    }

    /**
     * Screen 118 takes the day, month and year at rows 4 to 6. See hint leads to 119 whether the
     * date is right or wrong.
     */
    static void birthday(String day, String month, String year) throws Exception {
        App.waitFor(118);
        App.set(4, day);
        App.set(5, month);
        App.set(6, year);
        App.pick("See hint", Command.ITEM);
        App.waitFor(119);
    }

    @Test
    public void hintByUsernameThenLogin() throws Exception {
        forgot(0);
        App.set(2, "fay");
        App.pick("Show my password hint", Command.ITEM);
        birthday("1", "1", "1990");
        assertTrue(App.text(), App.text().indexOf("Username:\nfay\nYour password hint is:\nhint of fay") >= 0);
        App.pick("Login", Command.ITEM);
        App.waitFor(3);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void byEmailAWrongBirthdayThenSendToEmail() throws Exception {
        forgot(1);
        App.set(2, "gus@example.com");
        App.pick("Show my password hint", Command.ITEM);
        App.waitFor(118);
        // On the email path, screen 118 shows the email that was entered.
        assertTrue(App.text(), App.text().indexOf("Email: gus@example.com") >= 0);
        birthday("2", "1", "1990");
        assertTrue(App.text(), App.text().indexOf("Wrong birthday.") >= 0);
        // From screen 119, Send to email mails the password, and Continue goes back to 17. From
        // the username form at 748, Continue returns to the login form, 3.
        App.pick("Send to email", Command.ITEM);
        App.alert("Your password has been sent to your email.");
        assertTrue(App.server.mails.get(App.server.mails.size() - 1).indexOf("to=gus@example.com subject=Your RateMe password body=User name: gus Password: secret2") >= 0);
        App.pick("Continue", Command.ITEM);
        App.waitFor(17);
        App.pick("Back", Command.BACK);
        App.waitFor(3);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void sendToEmailByUsername() throws Exception {
        forgot(0);
        App.set(2, "fay");
        App.pick("Send to email", Command.ITEM);
        App.alert("Your password has been sent to your email.");
        assertTrue(App.server.mails.get(App.server.mails.size() - 1).indexOf("to=fay@example.com") >= 0);
        App.pick("Continue", Command.ITEM);
        App.waitFor(3);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void changePasswordAfterAWrongOldOne() throws Exception {
        App.login("gus", "secret2");
        // Row 8 of the main menu opens 46, and its row 1 opens form 120: old password at row 2,
        // then the new one at rows 3 and 4.
        App.select(8);
        App.waitFor(46);
        App.select(1);
        App.waitFor(120);
        assertTrue(App.text(), App.text().indexOf("Password hint: hint of gus") >= 0);
        App.set(2, "nope");
        App.set(3, "newpass");
        App.set(4, "newpass");
        App.pick("Save", Command.ITEM);
        App.alert("Wrong old password!");
        App.pick("Back", Command.BACK);
        // Back keeps the new values typed before, so only the old password is entered again.
        App.waitFor(120);
        App.set(2, "secret2");
        App.pick("Save", Command.ITEM);
        App.alert("Your password has been changed.");
        assertEquals("newpass", App.server.findUser("gus").password);
        App.pick("Continue", Command.ITEM);
        App.waitFor(46);
        // Row 5 of screen 46 logs out to the start menu; logging in with newpass then confirms the
        // change.
        App.select(5);
        App.waitFor(2);
        App.login("gus", "newpass");
        App.logout();
    }
}
