package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen game canvas. Its thread runs the game loop: update, draw one frame into the
 * off-screen buffer, show it, about 15 frames a second. Keys go to KartGame.
 */
public final class App extends Canvas implements Runnable {
    /**
     * 1000 / 66 gives about 15 frames a second.
     */
    private static final int FRAME_MS = 66;

    private static App instance;

    public MIDlet midlet;

    /** The frame being drawn; also the lock that keeps the drawing threads apart. */
    public final Image buffer;

    private volatile boolean running;

    public static App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    private App() {
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    // Draws one frame into the buffer and asks for it to be shown
    public void drawFrame(int delta) {
        // Holds the same lock as paint, so a half-drawn frame is never shown.
        synchronized (buffer) {
            KartGame.getInstance().renderFrame(delta, buffer.getGraphics());
        }
        repaint();
    }

    public void run() {
        KartGame game = KartGame.getInstance();
        long last = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            game.update();
            // The time spent in update() (loading) does not count as game time
            long now = System.currentTimeMillis();
            drawFrame((int) (start - last));
            last = now;
            // Waits until the frame is painted, before the next update starts drawing into the
            // buffer.
            serviceRepaints();
            // Not after destroyApp, which has stopped the loop itself
            if (game.state == 1 && running) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }
            // A frame that overran still sleeps 1 ms, so other threads get to run.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (buffer) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        KartGame.getInstance().press(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KartGame.getInstance().release(keyCode);
    }
}
