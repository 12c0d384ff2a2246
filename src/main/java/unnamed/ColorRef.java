package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Other names of the game's font (Settings.font).
 */
public class ColorRef {

    public static final Font DEFAULT = Settings.font, defaultText = Settings.font, color = Settings.font;
}
