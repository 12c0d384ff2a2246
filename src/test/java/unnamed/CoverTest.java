/*
 * Checks the cover menu with simulated keys, both by its entry index and by pixels of the drawn
 * screen. The test walks the entry cursor, toggles the sound entry twice with FIRE, then moves
 * LEFT to entry 0 and fires until mode 16 shows the savedata page. soundEntryShows waits for the
 * sound state and compares one screen pixel with the matching cover4 pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CoverTest {
    @Test
    public void entriesWrapAroundTheSoundEntryTogglesAndPlayOpensTheSaveSlots() throws Exception {
        Harness.toCover();
        // Pairs of {key, expected entry}: LEFT first gives 4 and RIGHT then gives 0, so the cursor
        // wraps; '4' and '6' step like LEFT and RIGHT.
        int[][] moves = {{Harness.LEFT, 4}, {Harness.RIGHT, 0}, {'4', 4}, {'6', 0}, {Harness.RIGHT, 1}};
        for (int[] move : moves) {
            Harness.key(move[0]);
            assertEquals(move[1], Harness.menu().tutorialStep);
        }
        soundEntryShows(0);
        Harness.key(Harness.FIRE);
        soundEntryShows(1);
        Harness.key(Harness.FIRE);
        soundEntryShows(0);
        Harness.key(Harness.LEFT);
        Harness.key(Harness.FIRE);
        Harness.untilMode(16);
        assertTrue(Harness.shown("savedata"));
    }

    // The entry's strip is row 240 of cover4 while the sound is off, its own row 30 while it is on
    private static void soundEntryShows(int sound) throws Exception {
        Harness.until("sound " + sound, () -> Harness.game().soundState[0] == sound);
        Harness.frames(2);
        Image strip = Image.createImage("/img/cover4.png");
        assertEquals(pixel(strip, 60, sound == 0 ? 245 : 35), pixel(App.getInstance().buffer, 230, 205));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        synchronized (App.getInstance().buffer) {
            image.getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xFFFFFF;
    }
}
