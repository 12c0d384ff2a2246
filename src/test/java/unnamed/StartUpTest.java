/*
 * Follows the start-up from launch to the cover. A daemon thread samples KartGame.state while the
 * harness goes to the cover, noting each change of state and, during state 9, the load progress.
 * The test then checks the order of states and what loading left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class StartUpTest {
    private final List<Integer> states = new ArrayList<>();
    private final Set<Integer> progress = new TreeSet<>();

    @Test
    public void splashLogoCautionSoundAndLoadingLeadToTheCover() throws Exception {
        // Daemon, so a watcher still looping cannot keep the JVM alive; join waits at most 5 s.
        Thread watch = new Thread(this::watch);
        watch.setDaemon(true);
        watch.start();
        Harness.toCover();
        watch.join(5000);
        KartGame game = Harness.game();
        // 0 and 3 are dropped wherever they appear, so only the order of the other states is
        // checked.
        states.removeAll(Arrays.asList(0, 3));
        assertEquals(Arrays.asList(8, 7, 5, 6, 9, 12, 10), states);
        assertTrue("the progress bar moves: " + progress, progress.size() > 2);
        assertEquals(0, game.soundState[0]);
        assertNotNull(game.stoneData);
        assertEquals(12, game.trackData.length);
        assertTrue(Harness.shown("g0"));
    }

    // Notes every state the game passes and the loading progress while state 9 lasts
    private void watch() {
        try {
            while (!Harness.appShown()) {
                Thread.sleep(5);
            }
            Thread.sleep(200);
            KartGame game = KartGame.getInstance();
            while (game.state != 10) {
                int state = game.state;
                // Adds a state only when it differs from the last one noted, so the list holds
                // transitions rather than samples.
                if (states.isEmpty() || states.get(states.size() - 1) != state) {
                    states.add(state);
                }
                if (state == 9) {
                    progress.add(PageManager.getInstance().loadProgress);
                }
                Thread.sleep(1);
            }
            // The loop ends on 10 without noting it, so 10 is added here.
            states.add(10);
        } catch (InterruptedException ex) {
        }
    }
}
