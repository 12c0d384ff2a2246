// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    private Camera camera;
    private Background background;

    public void setActiveCamera(Camera camera) {
        // Null is kept; M3G throws.
        this.camera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
