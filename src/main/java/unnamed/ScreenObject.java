package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Another name of the game's font (Settings.font).
 */
public class ScreenObject {

    public static final Font normal = Settings.font;
}
