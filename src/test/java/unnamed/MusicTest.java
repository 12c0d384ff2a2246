package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void theMusicFollowsTheSoundEntry() throws Exception {
        Harness.toCover();
        KartGame game = Harness.game();
        // Harness declined sound, so no Player exists yet.
        assertNull(player());
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.FIRE);
        Harness.until("the music", MusicTest::playing);
        // The host plays even a missing file, so the files of the menu (state 12) and of every
        // track (state 13) are looked up
        for (int track = -3; track < game.trackData.length; track += 3) {
            String name = Entity.resourcePaths[4] + (track < 0 ? "menu" : "" + track / 3) + ".mid";
            assertNotNull(name, KartGame.class.getResourceAsStream(name));
        }
        // A second FIRE on the sound entry turns it off and drops the Player.
        Harness.key(Harness.FIRE);
        assertEquals(0, game.soundState[0]);
        assertNull(player());
    }

    // The game keeps its one Player private; the host has no other trace of it
    static Player player() throws Exception {
        // Read by reflection, because the field is private.
        Field field = KartGame.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(Harness.game());
    }

    static boolean playing() {
        try {
            return player() != null && player().getState() == Player.STARTED;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
