/*
 * Checks that saved data comes back unchanged. A record's persistent fields survive a save and a
 * load in another slot object. The config fields survive saveRecords and loadRecords, and a zeroed
 * config is made again when its store is deleted. A new game's record and config are the same
 * after a restart and a continue. Records are compared as reflection-built text, and the private
 * loader is reached by reflection on the running emulator.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavingTest {
    /** What a record keeps in memory only. */
    static final List<String> TRANSIENT = Arrays.asList("model", "selector", "current", "startX");

    /**
     * Builds text that can be compared: each instance field not named in TRANSIENT, as its name
     * and then its value. Wrapping the value in an Object[] makes deepToString print arrays,
     * including nested byte[][], by their elements rather than by identity. Both records go
     * through the same getDeclaredFields order, so equal text means every persisted field is
     * equal.
     */
    static String persistent(Player2 record) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Field f : Player2.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !TRANSIENT.contains(f.getName())) {
                // Needed for non-public fields; without it f.get throws IllegalAccessException.
                f.setAccessible(true);
                s.append(f.getName()).append(Arrays.deepToString(new Object[] {f.get(record)})).append(' ');
            }
        }
        return s.toString();
    }

    /**
     * The fields the third test shows loadRecords restores, joined into one string for a single
     * equality check.
     */
    static String config(KartGame game) {
        return game.saveVersion + Arrays.toString(game.unlocks) + Arrays.deepToString(game.records) + game.slotCounter;
    }

    /** The game loaded, in whatever mode an earlier test left it. */
    static void loaded() throws Exception {
        // Restarts only when no MIDlet runs, so a test run alone still gets a game, while in a
        // suite it goes on from the running one.
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
            Harness.restart();
        }
    }

    static void fireTo(int mode) throws Exception {
        // At most 12 presses, 8 frames apart, stopping once the mode is reached; untilMode then
        // waits for it or fails.
        for (int i = 0; i < 12 && Harness.game().screen.mode != mode; i++) {
            Harness.key(Harness.FIRE);
            Harness.frames(8);
        }
        Harness.untilMode(mode);
    }

    @Test
    public void whatANewGameSavedIsAllBackWhenItsSlotIsContinuedAfterARestart() throws Exception {
        Harness.restart();
        KartGame game = Harness.game();
        // Goes from the cover by FIRE alone through modes 16 to 19 in turn, the path on which the
        // test name says a new game is saved.
        for (int mode : new int[] {16, 17, 18, 19}) {
            fireTo(mode);
        }
        // Taken before the restart, which rebuilds the game from its stores, so equality
        // afterwards shows the stores held everything.
        String record = persistent(game.recordSlots);
        String config = config(game);
        Harness.restart();
        fireTo(16);
        // FIRE on the slot page continues the selected used slot, which leads to mode 21.
        fireTo(21);
        assertEquals(record, persistent(game.recordSlots));
        assertEquals(config, config(game));
    }

    @Test
    public void aSavedRecordLoadsWithEveryPersistentField() throws Exception {
        loaded();
        Player2 saved = SaveSlotTest.record(6, 30);
        // Held as the other tests hold it while they change game state directly, so these steps
        // don't interleave with code holding that lock.
        synchronized (App.getInstance().buffer) {
            saved.selectSlot(7);
            // Every persistent field gets a value other than its default, so a field skipped by
            // save or load shows up as a difference in persistent().
            saved.gender = 1; saved.selIndex = 2; saved.gold = 123456; saved.stars = 77; saved.level = 3;
            saved.savedPos = 5; saved.worldcurmap = 2; saved.roundcurmap = 4; saved.winCount = 9; saved.active = 1;
            saved.isTutorialOk = 1; saved.skinMode = 1; saved.equippedSkin = 2; saved.equippedAccessory = 37;
            saved.tutorialFlags[3] = 1; saved.purchased[2] = 1; saved.unlocked[0][5] = 1; saved.unlocked[1][3] = 1;
            saved.trophies[4] = 300; saved.addItem(3, 5); saved.addItem(1, 2);
            saved.starBoard[0][6] = 3; saved.starBoard[1][6] = -2;
            saved.save();
            Player2 loaded = new Player2();
            assertTrue(loaded.load(7));
            assertEquals(persistent(saved), persistent(loaded));
            // model is transient and so not in the text; load rebuilds it, and its car id must
            // match the saved carIndex.
            assertEquals(saved.carIndex, loaded.model.carId);
            // load reports false for a slot with no stored record.
            assertFalse("no record in slot 8", new Player2().load(8));
        }
    }

    @Test
    public void theConfigIsReadBackAndMadeAnewWhenItIsMissing() throws Exception {
        loaded();
        KartGame game = Harness.game();
        // loadRecords is not public, so it is reached by reflection.
        Method load = KartGame.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        byte[] unlocks = {1, 0, 2, 0, 3, 0, 4, 5};
        byte[][] records = {{1, 2, 3, 4}, {0, 5, 11, 31}, {1, 6, 0, 1}};
        synchronized (App.getInstance().buffer) {
            game.unlocks = unlocks.clone();
            game.records = new byte[][] {records[0].clone(), records[1].clone(), records[2].clone()};
            game.slotCounter = 6;
            game.saveRecords();
            // Cleared first so that the values asserted next can only have come from the store.
            game.unlocks = null;
            game.records = null;
            game.slotCounter = 0;
            load.invoke(game);
            assertEquals(0, game.saveVersion);
            assertArrayEquals(unlocks, game.unlocks);
            assertArrayEquals(records, game.records);
            assertEquals(6, game.slotCounter);

            // With the store gone, loadRecords resets to 8 zero unlocks, a 3×4 zero slot table and
            // counter 0, and writes the store anew.
            RecordStore.deleteRecordStore("kart_config");
            load.invoke(game);
            assertArrayEquals(new byte[8], game.unlocks);
            assertArrayEquals(new byte[3][4], game.records);
            assertEquals(0, game.slotCounter);
            assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("kart_config"));
        }
    }
}
