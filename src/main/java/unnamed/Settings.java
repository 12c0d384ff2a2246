package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's font for text areas.
 */
public class Settings {

    /**
     * Made once when the class loads and shared by every text area.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
}
