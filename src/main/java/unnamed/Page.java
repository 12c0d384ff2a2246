package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A container of named elements. Name lookups search only the page's own children and give null
 * for a name that is not there. The page paints its visible children translated by its own
 * position, in the order they were added.
 */
public class Page extends Widget2 {

    public boolean visible;

    private final Vector children = new Vector();

    /** Adds an element on top of the others and makes this page its parent. */
    void add(Drawable2 child) {
        // Only the parent pointer moves; an element added to a second page stays in the first
        // page's list.
        child.parent = this;
        children.addElement(child);
    }

    public Drawable2 getChild(String name) {
        for (int i = 0; i < children.size(); i++) {
            Drawable2 child = (Drawable2) children.elementAt(i);
            // The first child with the name wins. Children with a null name never match. A null
            // name throws.
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * This and the lookups below are aliases of getChild.
     */
    public Drawable2 child(String name) {
        return getChild(name);
    }

    public Drawable2 get(String name) {
        return getChild(name);
    }

    public Drawable2 getWidget(String name) {
        return getChild(name);
    }

    public Drawable2 findChild(String name) {
        return getChild(name);
    }

    public Drawable2 findWidget(String name) {
        return getChild(name);
    }

    /** The number of children of a kind; kind 1 is a button. */
    public int countChildren(int type) {
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            // Kind is compared exactly; other kinds are not counted.
            if (((Drawable2) children.elementAt(i)).kind == type) {
                count++;
            }
        }
        return count;
    }

    public void paint(Graphics g) {
        // A hidden page paints none of its children, whatever their own visibility.
        if (!visible) {
            return;
        }
        // Children paint in page coordinates. Each child must leave g translated as it found it,
        // or the undo below is off.
        g.translate(posX, posY);
        for (int i = 0; i < children.size(); i++) {
            ((Drawable2) children.elementAt(i)).paint(g);
        }
        g.translate(-posX, -posY);
    }
}
