// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    private final float[] perspective = new float[4];

    /**
     * No checks here. M3G throws IllegalArgumentException for a non-positive aspect, near or far.
     */
    public void setPerspective(float fovy, float aspect, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspect;
        perspective[2] = near;
        perspective[3] = far;
    }
}
