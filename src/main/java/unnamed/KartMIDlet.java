package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts or stops the game. */
public class KartMIDlet extends MIDlet {
    private boolean started;

    protected void startApp() {
        App app = App.getInstance();
        // startApp runs again on every resume, so only the first call wires the MIDlet and starts
        // the game.
        if (!started) {
            started = true;
            app.midlet = this;
            Display.getDisplay(this).setCurrent(app);
            KartGame.getInstance().setActive(true);
            app.start();
        } else {
            Display.getDisplay(this).setCurrent(app);
        }
    }

    protected void pauseApp() {
        // Pausing takes the frame lock so the game does not change mid-frame.
        synchronized (App.getInstance().buffer) {
            KartGame.getInstance().pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        App app = App.getInstance();
        // The loop stops first, so no further frames start.
        app.stop();
        // The game changes only between two frames
        synchronized (app.buffer) {
            KartGame.getInstance().setActive(false);
        }
    }
}
