package unnamed;

/**
 * Collects key events as bitmasks between frames, latches them in advance(), and forwards every
 * event and reset to an optional child.
 */
public abstract class GameBase extends Entity {
    
    public boolean enabled;
    
    private int downMask;
    
    private int pressedMask;
    
    private int releasedMask;
    
    private int latchedDownMask;
    
    private int latchedPressedMask;
    
    private int latchedReleasedMask;
    
    private GameBase child;
    
    // Maps soft keys, directions, digit keys and their QWERTY letter equivalents to input bits
    public static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 4096;
            case -2:
                return 8192;
            case -3:
                return 16384;
            case -4:
                return 32768;
            case -5:
                return 65536;
            case -6:
            case -21:
                return 131072;
            case -7:
            case -22:
                return 262144;
            case 35:
            case 106:
                return 2048;
            case 42:
            case 117:
                return 1024;
            case 48:
            case 109:
                return 1;
            case 49:
            case 114:
                return 2;
            case 50:
            case 116:
                return 4;
            case 51:
            case 121:
                return 8;
            case 52:
            case 102:
                return 16;
            case 53:
            case 103:
                return 32;
            case 54:
            case 104:
                return 64;
            case 55:
            case 118:
                return 128;
            case 56:
            case 98:
                return 256;
            case 57:
            case 110:
                return 512;
            // Unmapped keys give 0, so press and release change no bits but are still forwarded to
            // the child.
            default:
                return 0;
        }
    }
    
    /**
     * The argument is a bitmask from keyToMask, and any matching bit counts. This is true if a
     * press event arrived before the last advance().
     */
    public final boolean isKeyPressed(int mask) {
        return (latchedPressedMask & mask) != 0;
    }
    
    public final boolean wasReleased(int mask) {
        return (latchedReleasedMask & mask) != 0;
    }
    
    public final boolean isKeyDown(int mask) {
        // This is true while the key was still down at the last advance(). A press sets the bit
        // and only a release clears it.
        return (latchedDownMask & mask) != 0;
    }
    
    public final void clearKeys() {
        downMask = 0;
        pressedMask = 0;
        releasedMask = 0;
        latchedDownMask = 0;
        latchedPressedMask = 0;
        latchedReleasedMask = 0;
        if (child != null) {
            child.clearKeys();
        }
    }
    
    // Latches the input collected since the last frame
    public final void advance() {
        // downMask is not cleared, so a key stays "down" across frames until released. The
        // per-frame press and release events are cleared after latching.
        latchedDownMask = downMask;
        latchedPressedMask = pressedMask;
        latchedReleasedMask = releasedMask;
        pressedMask = 0;
        releasedMask = 0;
    }
    
    public final void press(int keyCode) {
        int mask = keyToMask(keyCode);
        pressedMask |= mask;
        downMask |= mask;
        if (child != null) {
            child.press(keyCode);
        }
    }
    
    public final void release(int keyCode) {
        int mask = keyToMask(keyCode);
        releasedMask |= mask;
        downMask &= ~mask;
        if (child != null) {
            child.release(keyCode);
        }
    }
    
    /**
     * clearKeys runs first so that keys held across an enable switch are not left stuck.
     */
    public void setEnabled(boolean enabled) {
        clearKeys();
        this.enabled = enabled;
    }
    
    public final void setChild(GameBase child) {
        // The old child is disabled, which also resets it, before being dropped. Passing the same
        // child resets and re-enables it.
        if (this.child != null) {
            this.child.setEnabled(false);
            this.child = null;
        }
        if (child != null) {
            child.setEnabled(true);
            this.child = child;
        }
    }
    
    // Keys held when the pause began are dropped, so the screen does not act on them afterwards
    public void onResume() {
        clearKeys();
    }
}
