package unnamed;

/**
 * The way a race runs the track: option 1 of the free race drives it backwards.
 */
public final class Gear {
    
    /**
     * Set once at construction; true drives the track backwards.
     */
    private final boolean reverse;
    
    public Gear(boolean reverse) {
        this.reverse = reverse;
    }
    
    public boolean isReverse() {
        return reverse;
    }
}
