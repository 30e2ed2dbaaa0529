/**
 * A background thread that calls the current screen's needsRepaint every 100 ms while it keeps
 * returning true. It slows to every 500 ms after more than ten consecutive idle polls, or while no
 * screen is set.
 */
public class Poller extends Thread {
    public Poller() {
        super();
    }

    // Polls the active layout, slowing down after repeated idle updates
    public void run() {
        long delay = 100L;
        int idleCount = 0;
        // delay and idleCount live outside this loop, so polling resumes at the same pace after a
        // caught exception.
        while (true) {
            try {
                while (true) {
                    Thread.sleep(delay);
                    Layout layout = Constants.currentScreen;
                    if (layout != null) {
                        if (layout.needsRepaint()) {
                            delay = 100L;
                            idleCount = 0;
                            continue;
                        }
                        if (++idleCount > 10) {
                            delay = 500L;
                            idleCount = 0;
                        }
                        continue;
                    }
                    delay = 500L;
                }
            } catch (InterruptedException e) {} catch (Exception e) {}
        }
    }
}
