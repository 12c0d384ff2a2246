// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

public class Group extends Node {
    /** As in M3G, a node that already has a parent (or a World) is rejected. */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        // Unlike M3G, an ancestor of this group is not rejected here.
        if (child.parent != null || child == this || child instanceof World) {
            throw new IllegalArgumentException();
        }
        child.parent = this;
    }

    /** A node that is not a child of this group is ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            child.parent = null;
        }
    }
}
