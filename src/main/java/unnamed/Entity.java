package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the game objects and the widgets: the active flag, the resource paths, the screen size,
 * the game font, the text table and a few shared helpers.
 */
public abstract class Entity {

    public boolean active;

    /** Index 3 is the data folder and index 4 the music folder. */
    public static String[] resourcePaths = {"/", "/", "/", "/data/", "/music/"};

    private static final Random generator = new Random();

    private static Font gameFont;

    // Text id n is line n of the language file
    private static String[] texts;

    public void setActive(boolean active) {
        this.active = active;
    }

    public int screenWidth() {
        return App.getInstance().getWidth();
    }

    public int screenHeight() {
        return App.getInstance().getHeight();
    }

    // short, because GameScreen stores them in its short viewport fields
    public short getScreenWidth() {
        // Values above 32767 wrap to negative.
        return (short) screenWidth();
    }

    public short getScreenHeight() {
        return (short) screenHeight();
    }

    public Font getGameFont() {
        if (gameFont == null) {
            gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return gameFont;
    }

    public int textWidth(int id) {
        return getGameFont().stringWidth(getText(id));
    }

    public int textWidth(String text) {
        return getGameFont().stringWidth(text);
    }

    /**
     * Reads the text table of a language from the data folder. False if the file cannot be read.
     */
    public static boolean loadLanguage(String lang) {
        AnimLoader loader = AnimLoader.getInstance();
        if (!loader.load(resourcePaths[3] + lang, "cwa")) {
            return false;
        }
        // Takes group 0 before release, which only drops the loader's reference.
        texts = loader.getStrings()[0];
        loader.release();
        return true;
    }

    public static String getText(int id) {
        // Throws when no language is loaded or id is past the last line.
        return texts[id];
    }

    // Puts args[i] in place of every "%i" of the text
    private static String format(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; i < args.length; i++) {
            String mark = "%" + i;
            int at;
            // Marks match as plain text: "%1" also matches the start of "%10". Text inserted for
            // an earlier mark is searched again for later marks.
            while ((at = text.indexOf(mark)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    public static String getText(int id, int[] args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return format(id, strings);
    }

    public static String formatNumber(int id, int value) {
        return format(id, new String[]{String.valueOf(value)});
    }

    public static String getText(int id, String arg) {
        return format(id, new String[]{arg});
    }

    public static String formatText(int id, String[] args) {
        return format(id, args);
    }

    /** A number from 0 to n - 1; 0 when n is 0 or less. */
    public static int randomInt(int n) {
        // Random.nextInt throws for n <= 0.
        if (n <= 0) {
            return 0;
        }
        return generator.nextInt(n);
    }

    /** Prints the message and, when there is one, the stack trace. */
    public static void reportError(Throwable t, String msg) {
        System.out.println(msg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Sets a[from] to a[to - 1] to value (the value comes before the range). */
    public static void fill(short[] a, int value, int from, int to) {
        // to is exclusive: fill(a, -1, 0, a.length) sets the whole array.
        for (int i = from; i < to; i++) {
            a[i] = (short) value;
        }
    }

    /** Called when the game comes back from the pause. */
    public void onResume() {
    }
}
