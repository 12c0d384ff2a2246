package unnamed;

/**
 * A mutable 3D vector (a point or a direction). The methods named as actions change this vector.
 */
public class Config {
    /** The up axis; read only. */
    public static Config UP = new Config(0.0F, 1.0F, 0.0F);
    /** The kart's start position and its unit start direction (M3G forward, -z). */
    public static Config START_POS = new Config(0.0F, 0.0F, 0.0F);
    public static Config START_DIR = new Config(0.0F, 0.0F, -1.0F);

    /**
     * The tolerance applies on each axis, not to the distance: (0,0,0) and (0.0009,0.0009,0.0009)
     * count as close.
     */
    private static final float EPSILON = 0.001F;

    public float x, y, z;

    public Config(float x, float y, float z) {
        set(x, y, z);
    }

    public Config copy() {
        return new Config(x, y, z);
    }

    public void set(Config v) {
        set(v.x, v.y, v.z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float dot(Config v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public float length() {
        return (float) Math.sqrt(dot(this));
    }

    /** A zero vector stays zero. */
    public void normalize() {
        float len = length();
        // Skips the division by zero, which would fill the vector with NaN.
        if (len > 0.0F) {
            scale(1.0F / len);
        }
    }

    public Config scale(float s) {
        x *= s;
        y *= s;
        z *= s;
        // Returns this so calls chain, as in cross(...).scale(x).
        return this;
    }

    public void add(Config v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public boolean isClose(Config v) {
        return Math.abs(x - v.x) < EPSILON && Math.abs(y - v.y) < EPSILON && Math.abs(z - v.z) < EPSILON;
    }
}
