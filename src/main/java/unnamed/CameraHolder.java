package unnamed;

import java.util.Random;

import javax.microedition.m3g.Transform;

/**
 * A look-at camera. target is a direction, not a point: the camera at eye looks along -target.
 */
public abstract class CameraHolder extends Callback {
    public Config eye = new Config(0.0F, 0.0F, 0.0F);
    public Config target = new Config(0.0F, 0.0F, 1.0F);
    public Config up = Config.UP.copy();
    private final Transform view = new Transform();
    private final Random rnd = new Random();

    /** Puts the view on eye and target at once. */
    public void snapToTarget() {
        // Compute, then push: the view reaches the camera node in the same frame.
        applyView();
        updateView();
    }

    /** Computes the view from eye, target and up. */
    public void applyView() {
        lookAt(view, eye, target, up);
    }

    /** Pushes the computed view to transform and the camera node. */
    public void updateView() {
        transform.set(view);
        apply();
    }

    public int random(int n) {
        // Random.nextInt throws for n <= 0, so such n gives 0.
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    /** Follows the target; called once a frame. */
    public abstract void updateCamera();
}
