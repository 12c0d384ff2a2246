package unnamed;

/** The listener type a screen drops with setCommandListener(null); nothing implements it. */
public interface ScreenListener {
}
