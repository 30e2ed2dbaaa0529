/*
 * Drives the login form of a RateMe started once for the class, with bob registered before any
 * test runs. The mode chosen at row 4 decides what the stored settings keep, and
 * EventDispatcher.load reads them back after each login and logout. Every test leaves the app on
 * the start menu, screen 2, where the next test begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Log in (Remember Username, Always Ask, wrong password, empty field) and log out. */
public class LoginTest {
    @BeforeClass
    public static void startAndRegister() throws Exception {
        App.startMenu();
        App.register("bob", "secret1");
    }

    /** Submits the login form shown with this mode, past the notices to the main menu. */
    static void submit(String password, int mode) throws Exception {
        // Only the password (row 3) and mode (row 4) are set here; the username at row 2 is
        // whatever the caller typed or the form prefilled.
        App.set(3, password);
        App.choose(4, mode);
        App.pick("Submit", Command.ITEM);
        // Screen 126 comes between the submit and the main menu and is left with Continue.
        App.waitFor(126);
        App.pick("Continue", Command.BACK);
        App.waitFor(4);
        assertEquals("bob", App.app.currentUser.username);
    }

    @Test
    public void autoLoginKeepsThePasswordUntilLogoutAndRememberUsernameTheName() throws Exception {
        App.select(2);
        App.waitFor(3);
        App.set(2, "bob");
        submit("secret1", 0);
        EventDispatcher stored = new EventDispatcher(App.app);
        stored.load(null);
        // The three stored fields are joined so one assert checks all of them; mode 0 keeps both
        // the name and the password.
        assertEquals("0 bob secret1", stored.mode + " " + stored.text + " " + stored.title);
        App.logout();
        assertEquals(null, App.app.currentUser);
        assertTrue(App.server.sessions.isEmpty());
        stored.load(null);
        // After logout, mode 0 still keeps the name, but the password is now empty, so the string
        // ends after the space.
        assertEquals("0 bob ", stored.mode + " " + stored.text + " " + stored.title);
        App.select(2);
        App.waitFor(3);
        // The form prefills the kept name and leaves the password row empty.
        assertTrue(App.text(), App.text().indexOf("Username: bob\nPassword: \n") >= 0);
        submit("secret1", 1);
        App.logout();
        stored.load(null);
        // Mode 1 keeps the name but never the password, even right after a login.
        assertEquals("1 bob ", stored.mode + " " + stored.text + " " + stored.title);
        App.select(2);
        App.waitFor(3);
        assertTrue(App.text(), App.text().indexOf("Username: bob\nPassword: \n") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void alwaysAskForgetsTheName() throws Exception {
        App.login("bob", "secret1");
        App.logout();
        EventDispatcher stored = new EventDispatcher(App.app);
        stored.load(null);
        // After a login through App.login and a logout, the stored mode is 2 and the name is
        // cleared, so the next form opens with both rows empty.
        assertEquals(2, stored.mode);
        assertEquals("", stored.text);
        App.select(2);
        App.waitFor(3);
        assertTrue(App.text(), App.text().indexOf("Username: \nPassword: \n") >= 0);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowAnAlertAndGoBackToTheForm() throws Exception {
        App.select(2);
        App.waitFor(3);
        App.set(2, "bob");
        App.set(3, "wrong");
        App.choose(4, 0);
        App.pick("Submit", Command.ITEM);
        // A wrong password shows an alert whose Back returns to the form, screen 3, with the typed
        // values still in place.
        App.alert("Wrong user name or password.");
        App.pick("Back", Command.BACK);
        App.waitFor(3);
        App.set(3, "");
        App.pick("Submit", Command.ITEM);
        App.alert("Password: can't be empty.");
        App.pick("Back", Command.BACK);
        App.waitFor(3);
        App.set(2, "");
        App.pick("Submit", Command.ITEM);
        // Both rows are empty at this point and the alert names the username, so an empty username
        // is reported before an empty password.
        App.alert("Username: can't be empty.");
        App.pick("Back", Command.BACK);
        App.waitFor(3);
        // None of the failed submits set a current user.
        assertEquals(null, App.app.currentUser);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
        // The wrong password typed in Auto Login mode is not kept: the form shows again.
        App.select(2);
        App.waitFor(3);
        App.pick("Back", Command.BACK);
        App.waitFor(2);
    }
}
