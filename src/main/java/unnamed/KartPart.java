package unnamed;

import javax.microedition.m3g.Group;

/**
 * A node of the kart: its body, or one of the eight effects (Engine.itemEffects) that hang under the
 * body while their timer runs.
 */
public final class KartPart extends Drawable {
    
    /** Milliseconds the effect still runs; 0 when it is off. */
    public int time;
    
    private final int duration;
    
    private final Group parent;
    
    /** parent is the group the effect shows in (null for the body); duration is in ms. */
    public KartPart(Group parent, int duration) {
        node = new Group();
        this.parent = parent;
        this.duration = duration;
    }
    
    public void setEnabled(boolean enabled) {
        // Enabling restarts the timer at the full duration, even if the effect is already running.
        time = enabled ? duration : 0;
        // parent is null for the body, so only effects may be enabled or disabled. The node is
        // attached once, however often this is called.
        if (enabled && node.getParent() == null) {
            parent.addChild(node);
        } else if (!enabled && node.getParent() != null) {
            parent.removeChild(node);
        }
    }
    
    /** Counts the effect down by one frame; returns whether it still runs. */
    public boolean tick(int elapsed) {
        if (time > 0) {
            // A long frame can push time below 0; setEnabled(false) then sets it back to 0.
            time -= elapsed;
            if (time <= 0) {
                setEnabled(false);
            }
        }
        // An effect that is off stays off and returns false.
        return time > 0;
    }
}
