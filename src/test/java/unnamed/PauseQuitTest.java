/*
 * Checks pausing through the host and quitting through the cover's exit entry. With music turned
 * on from the sound entry, pauseApp keeps state 2 and leaves the Player prefetched. It also has
 * the frame draw texts 1 and 3, and startApp keeps state 2 until the right soft key returns to the
 * cover with sound state 1 and the music playing. The exit entry enters state 4, which draws texts
 * 6, 4 and 5. The right soft key backs out, then fire and the left soft key end the MIDlet,
 * leaving the game inactive with no screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseQuitTest {
    @Test
    public void pauseKeepsTheMusicAndTheExitEntryQuitsAfterItsQuestion() throws Exception {
        Harness.toCover();
        KartGame game = Harness.game();
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.FIRE);
        Harness.until("the music", MusicTest::playing);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertEquals(2, game.state);
        // A prefetched Player is stopped but keeps its resources, so it can start again.
        assertEquals(Player.PREFETCHED, MusicTest.player().getState());
        assertShows(1, 3);
        host.startApp();
        Harness.frames(3);
        assertEquals(2, game.state);
        Harness.key(Harness.RIGHT_SOFT);
        assertEquals(10, game.state);
        assertEquals(1, Harness.menu().mode);
        assertEquals(1, game.soundState[0]);
        Harness.until("the music again", MusicTest::playing);

        // Two presses left from the sound entry select the exit entry.
        Harness.keys(Harness.LEFT, 2);
        Harness.key(Harness.FIRE);
        assertEquals(4, game.state);
        assertShows(6, 4, 5);
        Harness.key(Harness.RIGHT_SOFT);
        assertEquals(10, game.state);
        assertEquals(4, Harness.menu().tutorialStep);
        Harness.key(Harness.FIRE);
        Harness.key(Harness.LEFT_SOFT);
        Harness.until("the end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertEquals(1, game.state);
        assertFalse(game.active);
        assertNull(game.screen);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // The texts the game's frame draws, in order
    private static void assertShows(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(Entity.getText(id));
        }
        assertEquals(texts, HelpTest.drawn(g -> Harness.game().renderFrame(0, g)));
    }
}
