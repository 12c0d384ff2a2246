package unnamed;

/**
 * Vector helpers that return new vectors and leave their arguments unchanged.
 */
public final class VecMath {
    public static Config add(Config a, Config b) {
        return new Config(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Config subtract(Config a, Config b) {
        return new Config(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Config scale(Config v, float s) {
        return new Config(v.x * s, v.y * s, v.z * s);
    }

    /** The unit vector along a x b (zero when a and b are parallel). */
    public static Config cross(Config a, Config b) {
        // Normalized, so the result has length 1 whatever the lengths of a and b.
        Config c = new Config(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
        c.normalize();
        return c;
    }

    /** v's direction with length len; a zero v gives a zero vector. */
    public static Config setLength(Config v, float len) {
        // Works on a copy because normalize changes the vector it is called on.
        Config c = v.copy();
        c.normalize();
        return c.scale(len);
    }
}
