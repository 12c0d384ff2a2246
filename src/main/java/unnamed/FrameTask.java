package unnamed;

import java.util.TimerTask;

/** Draws frames while the game thread is blocked in KartGame.update() (loading). */
public class FrameTask extends TimerTask {
    private long last;

    public void run() {
        long now = System.currentTimeMillis();
        // The first run passes 0, since there is no earlier frame to measure from.
        App.getInstance().drawFrame(last == 0 ? 0 : (int) (now - last));
        last = now;
    }
}
