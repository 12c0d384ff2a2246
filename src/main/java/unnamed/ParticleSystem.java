package unnamed;

/**
 * The fixed camera of the menu 3D previews, at position looking along -background.
 */
public class ParticleSystem extends Callback {
    public Config position = new Config(0.0F, 0.0F, 0.0F);
    public Config background = Presets.background.copy();

    /** kind 0 is the menu camera, the only one. */
    public ParticleSystem(byte kind) {
    }

    public void apply() {
        // The view is rebuilt from the two points on each apply, before the base class applies.
        lookAt(transform, position, background, Config.UP);
        super.apply();
    }
}
