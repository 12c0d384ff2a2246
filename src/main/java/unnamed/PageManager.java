package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the pages, the UI image table and the named images, and paints the visible pages.
 *
 * The pages come from the strings of the "ui" file, one definition a string, cells separated by
 * tabs:  path  x  y  w  h  [attribute ...]
 * - path "mb" defines a page; pages are painted in the order they are defined, and start hidden.
 *   "mb/st0" is element st0 of page mb, "mb/st8/st1" element st1 of st8's sub-page (index 0, made
 *   on first use, as big as st8). An element's kind follows its name: bt ToggleButton, sb
 *   ScrollBar, sl ItemLabel, anything else Drawable2.
 * - a size of 0 or less is relative to the parent (Widget2).
 * - attributes: img=id (image of the table), lbl=id,glyphs,cellW,cellH (glyph label), txt=text,
 *   col=rgb, out=rgb (outline), lay=n (setLayout), hide (element starts hidden), show (page starts
 *   visible), page=name (names the element's sub-page, so findPage finds it too).
 * - numbers are decimal or hex with 0x; a string that starts with # is a comment.
 */
public class PageManager {

    /** KartGame's loadTotal counts this many steps for the page definitions. */
    static final int PAGE_STEPS = 37;

    private static PageManager instance;

    /**
     * Static, so it is shared by every instance; clear() empties it too.
     */
    private static final Hashtable images = new Hashtable();

    /** Loading steps done: one per image slot, then PAGE_STEPS for the page definitions. */
    public int loadProgress;

    private Image[] table = new Image[0];

    // the top pages in paint order, and every page by name
    private final Vector pages = new Vector();

    /**
     * Top pages and named sub-pages share one name space; a later put with the same name replaces
     * the earlier page here.
     */
    private final Hashtable named = new Hashtable();

    PageManager() {
    }

    public static PageManager getInstance() {
        if (instance == null) {
            instance = new PageManager();
        }
        return instance;
    }

    /** The page or named sub-page, null if there is none. */
    public Page findPage(String name) {
        return (Page) named.get(name);
    }

    public void setVisible(String name, boolean visible) {
        Page page = findPage(name);
        if (page != null) {
            page.visible = visible;
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < pages.size(); i++) {
            ((Page) pages.elementAt(i)).paint(g);
        }
    }

    /** Slot id of the image table, null for an empty slot. */
    public Image getImage(int id) {
        // An id out of range gives null, the same as an empty slot, instead of throwing.
        return id >= 0 && id < table.length ? table[id] : null;
    }

    /** Loads the image table: slot i is the image set + i; a missing file leaves the slot empty. */
    public void loadImageTable(String set, int count) {
        // Replaces the previous table. Every slot counts as one step, empty or not.
        table = new Image[count];
        for (int i = 0; i < count; i++) {
            table[i] = readImage(set + i);
            loadProgress++;
        }
    }

    /** Builds the pages from their definitions (see the class comment). */
    public void setPageStrings(String set, String[] definitions) {
        // Progress is measured from where the image table left it, so load the table first.
        int start = loadProgress;
        for (int i = 0; i < definitions.length; i++) {
            // Comment strings still advance the progress below.
            if (!definitions[i].startsWith("#")) {
                define(split(definitions[i], '\t'));
            }
            // Multiplying before dividing keeps the rounding error under one step. With 74
            // definitions, after the 37th: 37 * 37 / 74 = 18. After the last, progress is exactly
            // start + 37. An empty array skips the loop and adds nothing.
            loadProgress = start + PAGE_STEPS * (i + 1) / definitions.length;
        }
    }

    private void define(String[] cells) {
        String[] path = split(cells[0], '/');
        Page page;
        if (path.length == 1) {
            page = new Page();
            pages.addElement(page);
            named.put(path[0], page);
            setBounds(page, cells);
            // For a page, only a "show" in the first attribute cell counts; other page attributes
            // are ignored.
            page.visible = cells.length > 5 && cells[5].equals("show");
            return;
        }
        // The page must be defined on an earlier string. If it is not, page is null and the
        // element's add throws.
        page = findPage(path[0]);
        // Each middle segment names an element already defined; its sub-page holds the next
        // segment.
        for (int i = 1; i < path.length - 1; i++) {
            page = subPage(page.getChild(path[i]));
        }
        String name = path[path.length - 1];
        Drawable2 element;
        // Prefixes are tested in this order; a name matching none becomes a plain Drawable2.
        if (name.startsWith("bt")) {
            element = new ToggleButton();
        } else if (name.startsWith("sb")) {
            element = new ScrollBar();
        } else if (name.startsWith("sl")) {
            element = new ItemLabel();
        } else {
            element = new Drawable2();
        }
        element.name = name;
        // Added before its bounds are set, so the element already has its parent when they are
        // applied.
        page.add(element);
        setBounds(element, cells);
        for (int i = 5; i < cells.length; i++) {
            String cell = cells[i];
            int at = cell.indexOf('=');
            String key = at < 0 ? cell : cell.substring(0, at);
            // For a cell without '=', at is -1, so key and value are both the whole cell. Unknown
            // keys are ignored.
            String value = cell.substring(at + 1);
            if (key.equals("hide")) {
                element.visible = false;
            } else if (key.equals("img")) {
                element.setFrame(0, number(value));
            } else if (key.equals("lbl")) {
                // lbl needs four comma-separated parts; fewer throws and stops the load.
                String[] label = split(value, ',');
                element.setLabel(number(label[0]), label[1], number(label[2]), number(label[3]));
            } else if (key.equals("txt")) {
                element.setText(value);
            } else if (key.equals("col")) {
                element.color = number(value);
            } else if (key.equals("out")) {
                element.shadowColor = number(value);
            } else if (key.equals("lay")) {
                element.setLayout(number(value));
            } else if (key.equals("page")) {
                // Registers the sub-page under value so findPage can reach it; a repeated name
                // replaces the earlier entry.
                named.put(value, subPage(element));
            }
        }
    }

    // the element's sub-page, made on first use
    private static Page subPage(Drawable2 owner) {
        // Unlike top pages, a sub-page starts visible.
        if (owner.page == null) {
            owner.page = new Page();
            owner.page.parent = owner;
            owner.page.visible = true;
        }
        return owner.page;
    }

    /**
     * cells needs at least five entries, or this throws.
     */
    private static void setBounds(Widget2 node, String[] cells) {
        node.setX(number(cells[1]));
        node.setY(number(cells[2]));
        node.setWidth(number(cells[3]));
        node.setHeight(number(cells[4]));
    }

    private static int number(String s) {
        s = s.trim();
        // Only a lowercase "0x" prefix selects hex: "0xFF" gives 255. A malformed number throws
        // NumberFormatException and aborts the load.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    /**
     * Keeps empty fields: two adjacent separators give an empty cell between them, and a trailing
     * separator gives an empty last cell. The result always has at least one element.
     */
    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Drops the pages and the images. */
    public void clear() {
        pages.removeAllElements();
        named.clear();
        table = new Image[0];
        // The named image cache is static too; loadImage reads from disk again afterwards.
        images.clear();
        loadProgress = 0;
    }

    /** The per-frame tick; the pages have nothing that moves by itself. */
    public void update(int elapsed) {
    }

    /** The image "/img/" + name + ".png", kept by name; null if it cannot be read. */
    public static Image loadImage(String name) {
        // Only successful reads are cached, so a missing image is read again on every call.
        Image image = (Image) images.get(name);
        if (image == null) {
            image = readImage(name);
            if (image != null) {
                images.put(name, image);
            }
        }
        return image;
    }

    /** The images prefix + 0 .. prefix + (count - 1). */
    public static Image[] loadImages(String prefix, int count) {
        Image[] result = new Image[count];
        for (int i = 0; i < count; i++) {
            // Not cached; a missing file leaves a null entry.
            result[i] = readImage(prefix + i);
        }
        return result;
    }

    private static Image readImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }
}
