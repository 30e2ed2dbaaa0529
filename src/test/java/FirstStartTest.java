/*
 * Runs the MIDlet in a headless emulator against a test server on a free local port. It uses a
 * copy of the JAD in which the version-check address points at port 1 and every other address
 * points at the test server, so only that check fails. The test waits for the MIDlet and its first
 * ActionScreen. It then reads the stored settings before and after the Help and Test Connection
 * steps, and checks the URL the MIDlet hands to the device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A start whose version check can't reach the server leaves the connection unverified: the
 * splash, then the connection alert, whose Help hands the help URL to the phone and goes on to the
 * start menu; Test Connection then marks the connection verified in the settings.
 */
public class FirstStartTest {
    @Test
    public void unreachableVersionCheckShowsTheConnectionAlert() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed so the test server can
        // bind that same port next.
        ServerSocket socket = new ServerSocket(0);
        App.port = socket.getLocalPort();
        socket.close();
        App.server = RateMeServer.start(App.port, null);
        String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/RateMe.jad")), "UTF-8");
        File file = File.createTempFile("rateme", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        // The version address is replaced first. If the general host:8765 replacement ran first,
        // it would also rewrite the version address, and the check would then reach the test
        // server.
        out.write(jad.replace("127.0.0.1:8765/version", "127.0.0.1:1/version").replace("127.0.0.1:8765", "127.0.0.1:" + App.port));
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), "RateMe"});
        // Polls up to 200 times at 50 ms, about 10 s, and stops early once a RateMe is the current
        // MIDlet.
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof RateMe); i++) Thread.sleep(50);
        App.app = (RateMe) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 40 && !(App.shown() instanceof ActionScreen); i++) Thread.sleep(25);
        assertEquals(96, App.app.currentScreen);
        assertTrue(App.shown() instanceof ActionScreen);

        App.alert("you need the correct internet connection settings");
        EventDispatcher stored = new EventDispatcher(App.app);
        // A fresh EventDispatcher loads the saved settings; after the failed check,
        // connectionVerified is still false.
        stored.load(null);
        assertFalse(stored.connectionVerified);
        App.pick("Help", Command.BACK);
        App.waitFor(2);
        // The expected text is the emulator's message for a URL the MIDlet asks the device to
        // open: the JAD's server address plus device, lang and type parameters.
        assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1:" + App.port
                + "/help?device=Nokia/6680&lang=en&type=false", App.lastUrl());

        App.select(5);
        App.waitFor(1);
        App.pick("Continue", Command.ITEM);
        App.waitFor(2);
        // Loading again after the Continue shows that the flag was written to storage, not only
        // held in memory.
        stored.load(null);
        assertTrue(stored.connectionVerified);
    }
}
