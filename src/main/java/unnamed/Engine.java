package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/**
 * The kart under RacerCar: its state on the track, the physics it calls each frame and its node
 * in the world. Speeds are in units per second and angles in degrees.
 */
public abstract class Engine extends GameBase {
    
    /**
     * Units per second; ACCEL, BRAKE and DRAG are in units per second per second.
     */
    private static final float TOP_SPEED = 40.0F;
    
    private static final float ACCEL = 15.0F;
    
    private static final float BRAKE = 40.0F;
    
    private static final float DRAG = 8.0F;
    
    /** The effect in itemEffects that the boost runs on. */
    private static final int BOOST = 3;
    
    public byte segment;
    
    public float speed;
    
    public float wheelAngle;
    
    public Config position;
    
    /** The unit direction the kart faces. */
    public Config heading;
    
    /** 1 plus the pieces entered since the start; steering works only above 0. */
    public int budget;
    
    /** Row 0 of animations: the driver animation {animation, a, b}. Row 0 of lapTimes: the times of the laps in 1/10 s. */
    public short[][] animations, lapTimes;
    
    /** Item slots {effect, -1}: rows 0 and 1 for the items of the race, row 2 for the special item. */
    public short[][] itemSlots;
    
    public int collisions, checkpoint;
    
    /** The eight effects, each with its timer. */
    public KartPart[] itemEffects;
    
    public boolean swapped, trackLocked;
    
    public CameraHolder camera;
    
    public Waypoint waypoint;
    
    public int kmh;
    
    /** The action: 1 accelerate, 2 brake, 4 and 5 drift. */
    public byte state;
    
    public float driftSpeed;
    
    public Config driftHeading;
    
    /** The direction of movement. */
    public Config moveDirection;
    
    public float maxSteer, steerRate, accelRate;
    
    public Gear gear;
    
    public int itemCount;
    
    public int timerMs;
    
    /** Rows {0, 0, flag}, one more than the track has points: flag 1 lets the hazard show. */
    public short[][] hazards;
    
    /** The kart's place in the race; 0 is the player. */
    public int stageNo;
    
    /** The camera mode RacerCamera reads (7 and 8 shake, 8 and 9 keep the distance). */
    public byte mode;
    
    /** Points collected, and how long the race screen still shows them. */
    public int points, flashMs;
    
    public KartPart body;
    
    private float topSpeed;
    
    private float gridOffset;
    
    private Config safePosition;
    
    private final Transform transform = new Transform();
    
    public abstract void update(int elapsed);
    
    public abstract void setWaypoint(Waypoint waypoint);
    
    /**
     * Builds the kart for place stage with n rows of per-race data, and puts it into the world. y
     * (the filled star holes) adds to the top speed. The free race's option 1 drives in reverse.
     */
    public boolean init(int stage, int n, int y) {
        stageNo = stage;
        animations = new short[n][3];
        lapTimes = new short[n][10];
        body = new KartPart(null, 0);
        itemEffects = new KartPart[8];
        for (int i = 0; i < itemEffects.length; i++) {
            itemEffects[i] = new KartPart((Group) body.node, 3000);
        }
        gear = new Gear(KartGame.getInstance().screen.optionIndex == 1);
        // Each filled hole adds 0.5: y = 4 gives 42.
        topSpeed = TOP_SPEED + y * 0.5F;
        maxSteer = 5.0F;
        steerRate = 1.5F;
        accelRate = 10.0F;
        GameScreen.addNode(body);
        return true;
    }
    
    /**
     * Puts the kart on the grid, x units to the right of START_POS, and makes that the start
     * position. y is already in the stats.
     */
    public void setStart(float x, float y) {
        gridOffset = x;
        heading = Config.START_DIR.copy();
        // cross(heading, UP) points right: for heading (0,0,-1) it is (1,0,0), so x = 2 from the
        // origin gives (2,0,0).
        position = VecMath.add(Config.START_POS, VecMath.cross(heading, Config.UP).scale(x));
        // START_POS is overwritten. The next kart's setStart offsets from this position, so grid
        // offsets add up.
        Config.START_POS.set(position);
        // The same object as heading, so steering also turns the movement; driftHeading is a
        // separate copy.
        moveDirection = heading;
        driftHeading = heading.copy();
        safePosition = position.copy();
    }
    
    /**
     * Accelerates towards the top speed (higher while the boost runs), brakes, or lets drag slow
     * the kart. Braking and drifting last only for the frame that set them.
     */
    public void applyFriction(int elapsed) {
        float top = itemEffects[BOOST].time > 0 ? topSpeed * 1.5F : topSpeed;
        if (state == 2) {
            // elapsed is in ms. 66 ms of braking takes off 40 * 0.066 = 2.64.
            speed -= BRAKE * elapsed / 1000.0F;
        } else if (state == 1 && speed < top) {
            speed += ACCEL * elapsed / 1000.0F;
            if (speed > top) {
                speed = top;
            }
        } else {
            speed -= DRAG * elapsed / 1000.0F;
        }
        if (speed < 0.0F) {
            speed = 0.0F;
        }
        // Brake and drift fall back to 1 after one frame, so they must be set again every frame.
        if (state == 2 || state == 4 || state == 5) {
            state = 1;
        }
        kmh = (int) speed;
    }
    
    /** Turns the heading by angle degrees about the up axis; a positive angle turns right. */
    public void applySteer(float angle) {
        double rad = Math.toRadians(angle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        // A rotation about y that keeps the heading flat. Normalizing stops rounding from changing
        // its length. 90 degrees turns (0,0,-1) into (1,0,0).
        heading.set(heading.x * cos - heading.z * sin, 0.0F, heading.z * cos + heading.x * sin);
        heading.normalize();
    }
    
    public void moveCar(float dist) {
        position.add(VecMath.scale(moveDirection, dist));
        passOn();
    }
    
    /** Passes on to the next piece once the kart has left this one into it. */
    private void passOn() {
        // In reverse gear the kart passes through the pieces backwards.
        Waypoint to = gear.isReverse() ? waypoint.previous : waypoint.next;
        // Both tests are needed: the kart must have left this piece and be inside the next one.
        if (waypoint.leaves(position, gear.isReverse()) && to.contains(position)) {
            budget++;
            setWaypoint(to);
        }
    }
    
    /** The mark the kart leaves: 0 (a skid) while it brakes or drifts, else -1. */
    public byte getSurface(float dist) {
        return (state == 2 || state == 4 || state == 5) && dist > 0.0F ? (byte) 0 : (byte) -1;
    }
    
    /** Puts the kart at a respawn point, at its grid offset kept inside the road width. */
    public void teleport(Config at, float width) {
        if (gear.isReverse()) {
            heading.scale(-1.0F);
        }
        // Keeps the side of the offset but limits it: width 6 and offset 5 give 2.
        float side = Math.min(Math.abs(gridOffset), width / 2 - 1.0F);
        position = VecMath.add(at, VecMath.cross(heading, Config.UP).scale(gridOffset < 0.0F ? -side : side));
    }
    
    /**
     * No other karts race, so only the road counts: a kart off its piece goes back on it. A slide
     * along the border can also have carried it on into the next piece.
     */
    public void applyCollisions(int elapsed) {
        if (!waypoint.contains(position)) {
            // Back to where the last frame left the kart on the road.
            position.set(safePosition);
            collisions++;
        }
        passOn();
        // Recorded only after the check, so it always holds a position on the road.
        safePosition.set(position);
    }
    
    /**
     * Slots 0 and 1 start the effect of the item they hold and empty. Slot 2 spends one special
     * item of the record on a boost.
     */
    public void useItem(int slot) {
        if (slot == 2) {
            // The count is decremented with no lower bound.
            KartGame.getInstance().recordSlots.stars--;
            itemEffects[BOOST].setEnabled(true);
            speed = topSpeed * 1.5F;
        } else if (itemSlots[slot][0] != -1) {
            itemEffects[itemSlots[slot][0]].setEnabled(true);
            // Every cell of the row becomes -1, which marks the slot empty.
            fill(itemSlots[slot], -1, 0, itemSlots[slot].length);
        }
    }
    
    /**
     * Adds value points, which the race screen shows for time ms. The point also puts a boost
     * into item slot 0 or 1 if one is empty, for '7' or '9'.
     */
    public void flash(int value, int time) {
        points += value;
        flashMs = time;
        // Takes the first empty slot; when both hold items, nothing is added.
        int slot = itemSlots[0][0] == -1 ? 0 : 1;
        if (itemSlots[slot][0] == -1) {
            itemSlots[slot][0] = BOOST;
        }
    }
    
    /** Keeps the driver animation. Driving straight again (3) ends a drift. */
    public void setAnimation(byte animation, byte a, byte b) {
        animations[0][0] = animation;
        animations[0][1] = a;
        animations[0][2] = b;
        if (animation == 3) {
            driftSpeed = 0.0F;
        }
    }
    
    public void setAction(byte action) {
        state = action;
    }
    
    /** Puts the body node at the kart's position, facing its heading (M3G forward is -z). */
    public void updateWorld() {
        // lookAt points +z along its dir, so passing -heading makes the node's -z face the
        // heading.
        Callback.lookAt(transform, position, VecMath.scale(heading, -1.0F), Config.UP);
        body.node.setTransform(transform);
    }
    
    public void updateCamera(int elapsed) {
        camera.updateCamera();
    }
    
    public float getSpeed() {
        return speed;
    }
}
