package unnamed;

/** Another name callers use for the game singleton. */
public final class GameData {
    public static KartGame getInstance() {
        return KartGame.getInstance();
    }
}
