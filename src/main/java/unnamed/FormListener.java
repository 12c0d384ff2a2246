package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Takes the answer of the order form: the screen credits a paid order, and the game canvas is
 * shown again.
 */
public class FormListener {
    public void orderDone(boolean paid) {
        App app = App.getInstance();
        // The answer comes from the display thread, so it waits until no frame is being drawn
        synchronized (app.buffer) {
            ((GameScreen) KartGame.getInstance().screen).confirmSms(paid);
        }
        Display.getDisplay(app.midlet).setCurrent(app);
    }
}
