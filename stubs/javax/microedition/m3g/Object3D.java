// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    /** No animation tracks in the stand-in: nothing changes. */
    public int animate(int time) {
        return 0;
    }
}
