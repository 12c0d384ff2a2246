package unnamed;

import javax.microedition.m3g.Node;

/**
 * Something with a scene-graph node, which GameScreen.addNode puts into the world.
 */
public abstract class Drawable {
    /**
     * Set by the subclass constructor, for example a Camera or a Group.
     */
    public Node node;
}
