package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu (mode 112). The tests run in name order: the locked menu first, then the activated one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Caption text ids for wheel entries 0 to 4, shown in gamemenu st7.
     */
    private static final int[] CAPTIONS = {187, 188, 189, 190, 192};

    /** Turns the wheel with the key and checks the entry it stops on. */
    private static void turn(int keyCode, int entry) throws Exception {
        key(keyCode);
        // Ten frames let the wheel's slide end before the entry is read.
        frames(10);
        assertEquals(entry, menu().tutorialStep);
        assertEquals(Entity.getText(CAPTIONS[entry]), text("gamemenu", "st7"));
    }

    @Test
    public void lockedMenuOpensOnlyTheStory() throws Exception {
        StoryTest.toMenu();
        // saveVersion 0 is the unactivated game; both turns leave the wheel on the story (0).
        assertEquals(0, game().saveVersion);
        assertTrue(shown("gamemenu"));
        assertTrue(shown("lock") && GameScreen.getPage("lock").getChild("st0").visible);
        turn(LEFT, 0);
        turn(RIGHT, 0);
        key(FIRE);
        untilMode(32);
        assertFalse(shown("lock"));
        assertFalse(shown("gamemenu"));
    }

    @Test
    public void menuWrapsAndOpensEveryEntryOnceActivated() throws Exception {
        StoryTest.toMenu();
        // the free tutorial race earns the coins with which the story asks for the activation
        StoryTest.fireTo(34);
        key(FIRE);
        StoryTest.winRace(10);
        untilMode(34);
        key(RIGHT_SOFT);
        untilMode(112);
        StoryTest.activate();
        key(RIGHT_SOFT);
        untilMode(112);
        frames(5);
        assertFalse(shown("lock"));
        // LEFT counts up and RIGHT down, wrapping both ways: 0 turns RIGHT to 4, then LEFT to 0,
        // then LEFT to 1.
        turn(RIGHT, 4);
        turn(LEFT, 0);
        turn(LEFT, 1);
        // Entry 1 only opens a message box; the mode stays 112 and FIRE closes it.
        key(FIRE);
        frames(8);
        assertTrue(shown("mb"));
        assertTrue(text("mb", "ta0").contains("PK"));
        assertEquals(112, menu().mode);
        key(FIRE);
        frames(8);
        // Entries 2, 3 and 4 open these modes. Leaving them with the right soft key brings back
        // the wheel on the same entry.
        int[] modes = {64, 80, 96};
        for (int entry = 2; entry <= 4; entry++) {
            turn(LEFT, entry);
            key(FIRE);
            untilMode(modes[entry - 2]);
            frames(10);
            key(RIGHT_SOFT);
            untilMode(112);
            frames(5);
            assertEquals(entry, menu().tutorialStep);
        }
        turn(LEFT, 0);
        key(FIRE);
        untilMode(32);
    }
}
