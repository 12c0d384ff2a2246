// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private boolean colorClear;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }
}
