import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player of an animated (type 2) picture: shows its frames in turn on a screen of its own, one
 * every 200 ms. Mode 1 plays in a loop; any other mode stops at the last frame. It starts with
 * PAUSE and STOP, and RateMe swaps PAUSE and RESUME and handles STOP.
 */
public class Spinner extends Layout implements Runnable {
    public static final Command PAUSE = new Command("Pause", Command.ITEM, 1);
    public static final Command RESUME = new Command("Resume", Command.ITEM, 1);
    public static final Command STOP = new Command("Stop", Command.BACK, 1);
    private byte mode;
    private Image frames[];
    private volatile int frame;
    private volatile boolean playing;
    private volatile boolean closed;
    public Spinner(byte mode, RateMe midlet) {
        super(null, Constants.SCREEN_FORM, false);
        this.mode = mode;
        addCommand(PAUSE);
        addCommand(STOP);
        setCommandListener(midlet);
    }
    /**
     * animation holds the image bytes of each frame. Playback starts at the first one.
     */
    public void load(byte animation[][]) {
        Image frames[] = new Image[animation.length];
        for(int i=0;i<animation.length;i++)
            frames[i] = Image.createImage(animation[i], 0, animation[i].length);
        // The field is set only after every frame decodes, so painting never meets an empty slot.
        // A bad frame throws and leaves the old frames.
        this.frames = frames;
        frame = 0;
        playing = true;
        // Each load starts its own thread. close() ends it.
        new Thread(this).start();
    }
    public void pause() {
        playing = false;
    }
    /**
     * false stops: playback halts and goes back to the first frame.
     */
    public void setPlaying(boolean playing) {
        // Unlike pause(), stopping also goes back to frame 0.
        this.playing = playing;
        if(!playing) {
            frame = 0;
            repaint();
        }
    }
    public void close() {
        closed = true;
    }
    public void run() {
        while(!closed) {
            try {
                // The first frame change comes 200 ms after start.
                Thread.sleep(200);
            } catch(InterruptedException e) { }
            // An empty animation never advances and paints nothing.
            if(playing && frames.length > 0) {
                // On the last frame, mode 1 wraps to 0. Any other mode clears playing and stays on
                // that frame.
                if(frame + 1 < frames.length)
                    frame++;
                else if(mode == 1)
                    frame = 0;
                else
                    playing = false;
                repaint();
            }
        }
    }
    public String getScreenName() {
        return "player";
    }
    public void paintContent(Graphics g) {
        if(frames != null && frames.length > 0)
            g.drawImage(frames[frame], SCREEN_WIDTH / 2, contentBottom / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    public boolean handleGameKey(int keyCode, int gameAction) {
        return false;
    }
}
