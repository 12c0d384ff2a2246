package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * A camera for GameScreen.setCamera. Its node is the M3G Camera, so addNode puts it into the world.
 */
public abstract class Callback extends Drawable {
    /** The camera-to-world transform (the view). */
    public Transform transform = new Transform();

    public Callback() {
        node = new Camera();
    }

    public Camera getCamera() {
        return (Camera) node;
    }

    /** Writes the view to the camera node, which render(World) uses. */
    public void apply() {
        node.setTransform(transform);
    }

    public void setPerspective(float fovy, float aspect, float near, float far) {
        getCamera().setPerspective(fovy, aspect, near, far);
    }

    /**
     * Sets t to the view of a camera at eye looking along -dir (M3G: the camera looks down its
     * local -z, so its +z is dir), with up as the rough up direction.
     */
    static void lookAt(Transform t, Config eye, Config dir, Config up) {
        Config z = dir.copy();
        z.normalize();
        // up must not be parallel to dir, or x and y are zero and the view collapses.
        Config x = VecMath.cross(up, z);
        Config y = VecMath.cross(z, x);
        // Row-major 4x4: the columns are the x, y and z axes and the eye position.
        t.set(new float[] {x.x, y.x, z.x, eye.x, x.y, y.y, z.y, eye.y, x.z, y.z, z.z, eye.z, 0.0F, 0.0F, 0.0F, 1.0F});
    }
}
