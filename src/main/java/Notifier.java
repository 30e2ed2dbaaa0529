import javax.microedition.lcdui.Graphics;

/**
 * Progress item of the waiting form. Each wait runs it on a new thread: run() starts a cycle at
 * 0 %, moves a block along the bar and repaints until the task sets taskDone, and then ends.
 * setProgress jumps the bar to a percentage. A newer cycle ends any older one still running.
 */
public class Notifier extends Event implements Runnable {
    public volatile boolean taskDone;
    private volatile int progress;
    private volatile int cycle;
    private int width;
    private int tick;
    public Notifier(int width) {
        super(null, 0, 0, null);
        this.width = width;
    }
    public void setProgress(int percent) {
        progress = percent;
        repaintScreen();
    }
    public void run() {
        // The reset comes first: RateMe starts this thread before the task's own thread.
        int current = ++cycle;
        taskDone = false;
        progress = 0;
        while(!taskDone && current == cycle) {
            tick++;
            repaintScreen();
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) { }
        }
    }
    private void repaintScreen() {
        Layout screen = getScreen();
        if(screen != null && screen.isShown())
            screen.repaint();
    }
    public void measure(int width, int maxWidth) {
        extraWidth = this.width;
        extraHeight = 10;
    }
    public void paintItem(int x, int y, int left, int right, Graphics g) {
        int inner = extraWidth - 4;
        int block = inner / 5;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, extraWidth - 1, extraHeight - 1);
        g.setColor(0xffba00);
        // progress is a percentage of the inner width, so 0 to 100 fills it from empty to full.
        g.fillRect(x + 2, y + 2, inner * progress / 100, extraHeight - 4);
        g.setColor(0x0000FF);
        // The block moves 4 pixels a tick and wraps. Width 104 gives inner 100 and block 20, with
        // offsets 0 to 76. inner - block must stay above 0, or the modulo divides by zero.
        g.fillRect(x + 2 + (tick * 4) % (inner - block), y + 2, block, extraHeight - 4);
    }
    public String getTypeName() {
        return "notifier";
    }
}
