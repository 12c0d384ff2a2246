package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveSlotTest {
    /**
     * Number key codes are their character codes, so this is the 0 key.
     */
    static final int ZERO = '0';

    /** From the cover to the save page, once its cards have slid in. */
    static void openSlots() throws Exception {
        Harness.key(Harness.FIRE);
        Harness.untilMode(16);
        Harness.until("the cards", () -> Harness.selected("savedata", 0));
    }

    /** A record of a birth date with the kart and star board of its sign, as the new-car page makes it. */
    static Player2 record(int month, int day) {
        Player2 record = new Player2();
        record.month = (byte) month;
        record.day = (byte) day;
        record.carIndex = record.getCarIndex();
        AnimLoader loader = AnimLoader.getInstance();
        loader.load(Entity.resourcePaths[3] + "a" + record.carIndex, "2d");
        record.starBoard = loader.data;
        loader.release();
        return record;
    }

    static Page card(int slot) {
        return GameScreen.getPage("savedata").getChild("st" + slot).childAt(0);
    }

    static void assertEmpty(int slot) {
        assertEquals(Entity.getText(8), card(slot).get("st9").text);
        assertFalse(card(slot).get("st8").visible);
    }

    @Test
    public void aUsedSlotContinuesAndADeletedSlotStaysEmptyAfterARestart() throws Exception {
        Harness.restart();
        KartGame game = Harness.game();
        // a record of 9 May in slot 2, stored the way the new-car page stores one
        synchronized (App.getInstance().buffer) {
            // The record goes to slot index 1, which is card st1.
            game.recordSlots = record(4, 9);
            game.recordSlots.gold = 321;
            game.updateRecord(1);
        }
        Harness.restart();
        openSlots();
        assertEmpty(0);
        // The month is stored from 0, so the stored month 4 shows as 5.
        assertEquals(Entity.getText(9, new int[] {5, 9}), card(1).get("st9").text);
        // The 0 key asks to delete the selected slot. Slot 0 is still selected and empty, so
        // nothing opens.
        Harness.key(ZERO);
        assertFalse("no dialog for an empty slot", Harness.shown("mb"));
        Harness.key(Harness.UP);
        assertEquals(1, Harness.menu().tutorialStep);
        Harness.key(Harness.FIRE);
        Harness.untilMode(21);
        Player2 record = game.recordSlots;
        assertEquals(4, record.month);
        assertEquals(9, record.day);
        assertEquals(321, record.gold);
        assertEquals(1, record.carIndex);
        assertSame(record.model, SceneWorld.current);
        assertEquals(1, record.model.carId);
        NewGameTest.assertParticlesFall();

        Harness.restart();
        openSlots();
        Harness.key(Harness.DOWN);
        for (int confirm = 0; confirm < 2; confirm++) {
            Harness.key(ZERO);
            assertTrue(Harness.shown("mb"));
            assertEquals(Entity.getText(233), Harness.text("mb", "ta0"));
            Harness.frames(5);
            // declined first (right selects no), then confirmed
            Harness.key(confirm == 0 ? Harness.RIGHT : Harness.LEFT);
            Harness.key(Harness.FIRE);
            assertFalse(Harness.shown("mb"));
            // The first byte of the slot stays 1 when the deletion is declined and drops to 0 once
            // it is confirmed.
            assertEquals(1 - confirm, game.records[1][0]);
        }
        assertEmpty(1);

        Harness.restart();
        assertEquals(0, game.records[1][0]);
        // slot 1 claims a record whose store is missing: it starts a new game like an empty one
        game.records[0] = new byte[] {1, 9, 0, 1};
        openSlots();
        assertEmpty(1);
        // Fire on the selected first slot goes to mode 17, as for a new game.
        Harness.key(Harness.FIRE);
        Harness.untilMode(17);
    }
}
