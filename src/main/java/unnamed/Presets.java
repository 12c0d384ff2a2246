package unnamed;

/**
 * Fixed values of the menu scenes.
 */
public final class Presets {
    /** Look direction of the menu camera: from (0, 2, 15) it looks at the origin, where the kart stands. */
    public static Config background = new Config(0.0F, 2.0F, 15.0F);
}
