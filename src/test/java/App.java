import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts the stand-in server and the app under MicroEmulator's headless launcher in
 * this JVM (one app a JVM: Surefire forks a JVM for each test class), and acts as its user.
 */
public class App {
    public static RateMe app;
    public static RateMeServer server;
    public static int port;

    /** Starts the server and the app once, with the JAD's URLs pointed at the server's port. */
    public static RateMe start() throws Exception {
        // Only one app can start in a JVM, so later calls return the first one.
        if (app != null) return app;
        // Port 0 lets the OS choose a free port. The socket is closed so the server can bind that
        // port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        server = RateMeServer.start(port, null);
        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/RateMe.jad")), "UTF-8");
        File file = File.createTempFile("rateme", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        // -Drateme.pmu-up=false (or System.setProperty before start) turns handset upload off.
        jad = jad.replace("wacko-pmu-up: true", "wacko-pmu-up: " + System.getProperty("rateme.pmu-up", "true"));
        // Every URL in the JAD that names the default port is pointed at this server.
        out.write(jad.replace("127.0.0.1:8765", "127.0.0.1:" + port));
        out.close();
        // --usesystemclassloader loads the app with the test's classes, so the cast to RateMe
        // below holds.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), "RateMe"});
        // Waits up to 10 s (200 × 50 ms). app stays null if the MIDlet never appears.
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof RateMe); i++) Thread.sleep(50);
        app = (RateMe) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    /** The displayable on the phone's screen. */
    public static Displayable shown() {
        return Constants.display.getCurrent();
    }

    /** The screen a command was last picked on, and its code, until the next screen is waited for. */
    static Displayable picked;
    static int pickedCode;

    /**
     * Waits until the screen with this code is built and shown, and stays (150 ms); fails after 15 s.
     * A screen other than the one picked on must replace it (the display changes after the code).
     */
    public static void waitFor(int code) throws Exception {
        // 300 polls of 50 ms give the 15 s limit. steady counts 3 matching polls in a row, about
        // 150 ms.
        for (int i = 0, steady = 0; i < 300; i++) {
            // The waiting form is excluded because the screen code can change while it is still
            // shown.
            if (app.currentScreen == code && shown() != app.waitForm && shown() instanceof Layout
                    && ((Layout) shown()).isShown() && (code == pickedCode || shown() != picked)) {
                if (++steady == 3) {
                    // Cleared so the next wait doesn't compare against this screen.
                    picked = null;
                    return;
                }
            } else {
                steady = 0;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + code + " not shown; at " + app.currentScreen + ": " + text());
    }

    /** Picks the command with this label and type on the screen shown, as the soft keys do. */
    public static void pick(String label, int type) {
        // Recorded before commandAction, which may change the screen before it returns.
        picked = shown();
        pickedCode = app.currentScreen;
        // A new Command with the same label and type is passed, not the instance on the screen.
        app.commandAction(new Command(label, type, 1), shown());
    }

    /** Picks entry i of the screen's icon menu. */
    public static void select(int i) {
        // The menu index is set directly, then confirmed with Select.
        menu().selected = i;
        pick("Select", Command.ITEM);
    }

    public static ChoiceIndex menu() {
        Event[] items = items();
        for (int i = 0; i < items.length; i++) if (items[i] instanceof ChoiceIndex) return (ChoiceIndex) items[i];
        throw new AssertionError("no menu on " + app.currentScreen);
    }

    /** The items of the form shown. */
    public static Event[] items() {
        ContainerItem body = ((Layout) shown()).content;
        Event[] items = new Event[body.getItemCount()];
        for (int i = 0; i < items.length; i++) items[i] = body.getItem(i);
        return items;
    }

    /** All the text that the form shown holds, one item a line. */
    public static String text() {
        // A screen that is not a form, such as an alert or a TextBox, is shown by its toString.
        if (!(shown() instanceof Layout) || ((Layout) shown()).content == null) return String.valueOf(shown());
        StringBuffer b = new StringBuffer();
        Event[] items = items();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getTitle() != null) b.append(items[i].getTitle()).append(' ');
            // TextEvent is checked first because it extends CountryList.
            if (items[i] instanceof TextEvent) b.append(((TextEvent) items[i]).getText());
            else if (items[i] instanceof CountryList) b.append(((CountryList) items[i]).text);
            b.append('\n');
        }
        return b.toString();
    }
    /** Types text into the text field at index i of the form shown. */
    public static void set(int i, String text) {
        ((TextEvent) items()[i]).setText(text);
    }

    /** Sets the option at index i of the form shown. */
    public static void choose(int i, int option) {
        ((OptionChoice) items()[i]).selected = option;
    }

    /** From the start menu: registers a user (male, born 1.1.1990, the JAD's country), back to the start menu. */
    public static void register(String username, String password) throws Exception {
        select(3);
        waitFor(13);
        set(2, username);
        set(3, password);
        set(4, password);
        set(5, "hint of " + username);
        // Option 1 of the gender choice.
        choose(6, 1);
        set(8, "1");
        set(9, "1");
        set(10, "1990");
        pick("Next", Command.OK);
        waitFor(25);
        set(2, username + "@example.com");
        pick("Create", Command.ITEM);
        waitFor(14);
        pick("Menu", Command.BACK);
        waitFor(2);
    }

    /** From the start menu: logs in with "Always Ask", and answers "No" to the No Pic Yet prompt. */
    public static void login(String username, String password) throws Exception {
        select(2);
        waitFor(3);
        set(2, username);
        set(3, password);
        choose(4, 2);
        pick("Submit", Command.ITEM);
        // Login may end on the main menu (4), the No Pic Yet prompt (107) or notifications (126).
        // The wait is up to 15 s.
        for (int i = 0; i < 300 && app.currentScreen != 4 && app.currentScreen != 107 && app.currentScreen != 126; i++) Thread.sleep(50);
        if (app.currentScreen == 126) {
            waitFor(126);
            pick("Continue", Command.BACK);
        } else if (app.currentScreen == 107) {
            waitFor(107);
            pick("No", Command.BACK);
        }
        waitFor(4);
    }

    /**
     * Starts as start() does, with the phone's memory card (MicroEmulator's jsr-75 file system) in
     * this folder, as its "fsRoot" setting: each sub-folder is a root (file:///c/ for card/c).
     */
    public static RateMe start(File card) throws Exception {
        java.util.Map<String, String> config = new java.util.HashMap<String, String>();
        config.put("fsRoot", card.getPath());
        // The file system is registered before the app starts, so the app sees the card from the
        // beginning.
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        return start();
    }

    /** Starts the app once and goes from the rating screen it opens on to the start menu (2). */
    public static void startMenu() throws Exception {
        start();
        waitFor(8);
        pick("Menu", Command.BACK);
        waitFor(2);
    }

    /** From the main menu: More → Logout, back on the start menu. */
    public static void logout() throws Exception {
        select(8);
        waitFor(46);
        select(5);
        waitFor(2);
    }

    /**
     * Waits for the TextBox with this screen code, and for its task to end (the task pushes the
     * way back after showing the box), and returns it.
     */
    public static TextBox box(int code) throws Exception {
        // Also waits for taskDone, because the task still pushes the way back after the box shows.
        for (int i = 0; i < 300 && !(app.currentScreen == code && shown() instanceof TextBox && app.notifier.taskDone); i++) Thread.sleep(50);
        if (app.currentScreen != code) throw new AssertionError("text box " + code + " not shown; at " + app.currentScreen);
        return (TextBox) shown();
    }

    /** Waits for an alert (1) and checks that it holds this message. */
    public static void alert(String message) throws Exception {
        waitFor(1);
        if (text().indexOf(message) < 0) throw new AssertionError(message + " not in: " + text());
    }

    /** What the headless emulator was asked to show, e.g. the URLs handed to the phone (platformRequest). */
    public static final List<String> urls = new Vector<String>();
    static {
        // The listener records every message the emulator shows, not only URLs.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                urls.add(text);
            }
        });
    }

    /** Waits for the emulator to report something and returns the last report. */
    public static String lastUrl() throws Exception {
        // Waits up to 2 s. If nothing arrived, get(-1) throws.
        for (int i = 0; i < 40 && urls.isEmpty(); i++) Thread.sleep(50);
        return urls.get(urls.size() - 1);
    }
}
