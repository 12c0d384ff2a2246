/*
 * Plays the story by key presses on one shared store. Helpers restart to the main menu, press FIRE
 * until a mode, enter and quit races, and finish a race by setting its points and budget directly.
 * The tests check what the chat script does to the record, which page a race returns to, and that
 * a won race moves the story to its next chapter. After each step they read the record in slot 0
 * back from the store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story. The tests run in name order on one store: each goes on with the record in slot 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /** Restarts the game and goes to the main menu with the record of slot 0, or a new one there. */
    static void toMenu() throws Exception {
        restart();
        fireTo(112);
        frames(8);
    }

    static void fireUntil(BooleanSupplier done) throws Exception {
        // Up to 30 presses, 2 frames apart; it returns quietly if the condition never holds, so
        // callers follow it with untilMode or asserts.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            key(FIRE);
            frames(2);
        }
    }

    static void fireTo(int mode) throws Exception {
        // Both game state 10 and the screen mode must match before the presses stop.
        fireUntil(() -> game().state == 10 && game().screen.mode == mode);
        untilMode(mode);
    }

    static SelectScreen race() throws Exception {
        until("the race", () -> game().state == 10 && game().screen instanceof SelectScreen);
        return (SelectScreen) game().screen;
    }

    static void backToMenu() throws Exception {
        until("the menu", () -> game().state == 10 && game().screen instanceof BookScreen);
        frames(3);
    }

    static void quitRace() throws Exception {
        race();
        key(RIGHT_SOFT);
        // RIGHT_SOFT, then FIRE after 8 frames, leaves the race for the menu screen.
        frames(8);
        key(FIRE);
        backToMenu();
    }

    /** Stands for the driving: the kart has picked up points and has entered every piece of every lap. */
    static void winRace(int points) throws Exception {
        final SelectScreen race = race();
        until("the start", () -> race.mode == 1);
        synchronized (App.getInstance().buffer) {
            short[] row = game().trackData[race.trackIndex];
            game().recordSlots.current.points = points;
            // One more than row[0] times half the entries after the first four: for a row of 12
            // with row[0] = 3, the budget is 1 + 3 * 4 = 13.
            game().recordSlots.current.budget = 1 + row[0] * ((row.length - 4) / 2);
        }
        // Mode 3 is reached once the race finishes with these values.
        until("the result", () -> race.mode == 3);
        key(FIRE);
        backToMenu();
    }

    /** From the main menu of a record with coins to the ready screen, activated by a paid SMS. */
    static void activate() throws Exception {
        fireTo(34);
        key(FIRE);
        untilMode(113);
        assertTrue(shown("sms"));
        key(LEFT_SOFT);
        until("the order form", () -> menu().orderForm != null);
        menu().orderForm.answer(true);
        untilMode(34);
        // A paid activation sets version 1 and hides lock2.
        assertEquals(1, game().saveVersion);
        assertFalse(shown("lock2"));
    }

    /** The record of slot 0 as stored. */
    static Player2 stored() {
        Player2 stored = new Player2();
        // Element 1 of slot 0's entry in the slot table is the store slot passed to load.
        assertTrue(stored.load(game().records[0][1]));
        return stored;
    }

    static String chatLine(int line) throws Exception {
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                StoryTest.class.getResourceAsStream("/data/chat.cwa"), "UTF-8"))) {
            return in.lines().skip(line).findFirst().get();
        }
    }

    @Test
    public void chatScriptChangesStateAndRewardsOnce() throws Exception {
        toMenu();
        // Set in memory only: DOWN and FIRE from mode 35 opens the chat at its first line and
        // resets the level to 0.
        game().recordSlots.level = 8;
        key(FIRE);
        untilMode(35);
        key(DOWN);
        key(FIRE);
        untilMode(32);
        assertEquals(0, game().recordSlots.level);
        assertEquals(chatLine(0), text("chat", "ta0"));
        fireTo(34);
        key(RIGHT_SOFT);
        untilMode(112);
        game().recordSlots.level = 8;
        key(FIRE);
        untilMode(35);
        key(FIRE);
        untilMode(32);
        assertEquals(chatLine(18), text("chat", "ta0"));
        byte[] owned = game().recordSlots.purchased.clone();
        int first = 0;
        // Finds the first kart not yet bought: for purchased {1, 1, 0, ...} first is 2, and the
        // message must name text 13 + 2 = 15.
        while (owned[first] == 1) {
            first++;
        }
        owned[first] = 1;
        fireUntil(() -> shown("mb"));
        assertTrue(text("mb", "ta0").contains(Entity.getText(13 + first)));
        fireTo(112);
        // The stored record shows the purchase, level 0 and one win, so the chat's changes were
        // saved.
        Player2 stored = stored();
        assertArrayEquals(owned, game().recordSlots.purchased);
        assertArrayEquals(owned, stored.purchased);
        assertEquals(0, stored.level);
        assertEquals(1, stored.winCount);
        fireTo(32);
        keys(FIRE, 3);
        untilMode(34);
    }

    @Test
    public void raceReturnsByItsRoute() throws Exception {
        toMenu();
        fireTo(34);
        // Before activation the ready screen shows lock2 with st0 visible, and a race starts in
        // mode index 5.
        assertTrue(shown("lock2") && GameScreen.getPage("lock2").getChild("st0").visible);
        key(FIRE);
        assertEquals(5, race().modeIndex);
        quitRace();
        // Quitting returns to chat mode 32 with the tutorial not done.
        untilMode(32);
        assertEquals(0, game().recordSlots.isTutorialOk);
        fireTo(34);
        key(FIRE);
        byte track = race().trackIndex;
        winRace(10);
        // A won race returns to the ready screen with the same mode index and track, names the
        // track as text 33 + track, and leaves the level at 0.
        untilMode(34);
        assertEquals(5, menu().modeIndex);
        assertEquals(track, menu().trackIndex);
        assertEquals(Entity.getText(33 + track), text("ready", "st9"));
        assertEquals(0, game().recordSlots.level);
        key(FIRE);
        assertEquals(5, race().modeIndex);
        quitRace();
        untilMode(34);
    }

    @Test
    public void storyGoesFromChatThroughTheRaceToItsNextChapter() throws Exception {
        toMenu();
        activate();
        key(FIRE);
        // After activation FIRE opens car selection, and its race runs in mode index 1.
        untilMode(36);
        assertTrue(shown("carsel"));
        key(FIRE);
        assertEquals(1, race().modeIndex);
        winRace(0);
        untilMode(32);
        assertEquals(1, game().recordSlots.level);
        assertEquals(chatLine(4), text("chat", "ta0"));
        key(FIRE);
        String next = chatLine(5);
        until("the move on the map", () -> next.equals(text("chat", "ta0")));
        assertEquals(1, stored().level);
    }
}
