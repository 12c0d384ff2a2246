package unnamed;

import javax.microedition.m3g.Graphics3D;

/**
 * A 3D preview scene drawn over the world (the kart in the menus). current is the one shown.
 */
public abstract class SceneWorld extends Drawable {
    public static SceneWorld current;
    /** Scene time in frames (30 a second). */
    private float frames;

    public void animate(float frames) {
        // Fractional frames accumulate here, so no time is lost to rounding between calls.
        this.frames += frames;
        // Frames become milliseconds at 30 a second: 45 frames give 1500 ms. The cast truncates.
        node.animate((int) (this.frames * 1000.0F / 30.0F));
    }

    /** Draws the node into the bound target, after renderWorld and before releaseTarget. */
    public void render(Graphics3D g) {
        g.render(node, null);
    }

}
