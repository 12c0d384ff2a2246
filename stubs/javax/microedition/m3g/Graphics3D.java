// Plain stand-in for the M3G renderer (JSR-184), which the MicroEmulator host does not serve:
// only the members the game calls; it keeps the scene graph and the state, and draws nothing.
package javax.microedition.m3g;

/** One instance; binding, viewport and camera are stored, render draws nothing. */
public class Graphics3D {
    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;
    private Object target;
    private final int[] viewport = new int[4];
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    /**
     * No check here. M3G throws IllegalArgumentException for a width or height below 1.
     */
    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    public void render(World world) {
    }

    public void render(Node node, Transform transform) {
    }

    public void releaseTarget() {
        target = null;
    }
}
