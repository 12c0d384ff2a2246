// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;

    public Node getParent() {
        return parent;
    }
}
