/*
 * Drives the sell grid, synthesis, trophy and shop screens of the game menu with simulated keys,
 * and checks the record's gold, stone counts and trophies both in memory and in the stored save.
 * toGameMenu activates a new game on its first call, then on each call closes any dialog or
 * tutorial and backs out until menu 80 shows. open then turns the wheel to the screen's entry and
 * fires until its mode is reached. The tests read a stone row's sell price at index 7, its buy
 * price at index 6 and a recipe's stone ids at even indices 16 to 22.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Test;

/**
 * Game menu, second half: sell grid (83), synthesis (84), trophies (85) and shop (86). Each test
 * gives the record its gold, stones and trophy counts through the record's own fields and addItem,
 * as a save would hold them. The game menu is open from the main menu only once the game is
 * activated: the test answers the activation order paid itself.
 */
public class GameMenuShopTest {
    /**
     * Static, so the activation runs once for the whole class and later tests only return to menu
     * 80.
     */
    private static boolean inGame;

    private static Player2 rec() {
        return game().recordSlots;
    }

    private static short[] stone(int id) {
        return game().stoneData[id];
    }

    private static String name(int id) {
        // The shown stone name: the text of row index 2 followed by the text of row index 1.
        return Entity.getText(stone(id)[2]) + Entity.getText(stone(id)[1]);
    }

    /** Leaves the record with exactly these {stone id, amount} pairs. */
    private static void stones(int... pairs) {
        // Each pass takes 99 from the first stack, the carry cap the shop test checks, until count
        // reaches 0.
        while (rec().count > 0) {
            rec().addItem(rec().inventory[0][0], -99);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            rec().addItem(pairs[i], pairs[i + 1]);
        }
    }

    private static void fireUntil(int mode) throws Exception {
        // Presses FIRE at most 12 times, 6 frames apart, until the game is in state 10 on the
        // wanted mode; untilMode is called afterwards in any case.
        for (int i = 0; i < 12 && !(game().state == 10 && game().screen.mode == mode); i++) {
            key(FIRE);
            frames(6);
        }
        untilMode(mode);
    }

    /** Pressed and released within a frame, so a held-key repeat makes one step. */
    private static void tap(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            App.getInstance().keyPressed(keyCode);
            App.getInstance().keyReleased(keyCode);
            frames(2);
        }
    }

    /** Waits for the dialog to open fully. */
    private static void dialog() throws Exception {
        until("the dialog", () -> shown("mb"));
        frames(6);
    }

    private static void turnTo(int entry) throws Exception {
        // At most six LEFT presses, one full turn of the six-entry wheel.
        for (int i = 0; i < 6 && game().screen.tutorialStep != entry; i++) {
            key(LEFT);
            frames(8);
        }
        assertEquals(entry, game().screen.tutorialStep);
    }

    /** New game, activation, main menu entry 3: the game menu; later back to it. */
    private static void toGameMenu() throws Exception {
        if (!inGame) {
            inGame = true;
            activatedMenu();
            turnTo(3);
            fireUntil(80);
        }
        for (int i = 0; i < 12 && game().screen.mode != 80; i++) {
            // FIRE closes an open dialog or tutorial; otherwise the right soft key backs out one
            // screen.
            key(shown("mb") || shown("tuto") ? FIRE : RIGHT_SOFT);
            frames(6);
        }
        untilMode(80);
        frames(6);
    }

    private static void open(int mode) throws Exception {
        // Entry is mode minus 81: mode 83 is entry 2, mode 86 is entry 5.
        turnTo(mode - 81);
        fireUntil(mode);
    }

    @Test
    public void sellGridSellsTheChosenAmountAtItsPrice() throws Exception {
        toGameMenu();
        rec().gold = 1000;
        stones(3, 5, 20, 2);
        open(83);
        assertTrue(shown("grid"));
        assertEquals(name(3), GameScreen.getPage("grid").getChild("st4").getChildAt(0).getChild("st0").text);
        // The left soft key opens the amount dialog for the first cell; the amount starts at 1 and
        // two UP taps raise it to 3.
        key(LEFT_SOFT);
        dialog();
        tap(UP, 2);
        assertEquals(3, game().screen.selection);
        key(FIRE);
        until("the sale", () -> !shown("mb"));
        // Stone 3's sell price, times the 3 sold, added to the 1000 given.
        int gold = 1000 + 3 * stone(3)[7];
        assertEquals(gold, rec().gold);
        assertEquals(2, rec().countOf(3));
        assertEquals(gold, stored().gold);
        assertEquals(2, stored().countOf(3));
    }

    @Test
    public void sellAmountWrapsWithinTheStackAndSellingAllRemovesIt() throws Exception {
        toGameMenu();
        rec().gold = 0;
        stones(3, 4, 20, 2);
        open(83);
        key(LEFT_SOFT);
        dialog();
        // With a stack of 4 the amount runs from 1 to 4: DOWN from 1 wraps to 4, UP from 4 wraps
        // to 1, and a last DOWN picks all 4.
        tap(DOWN, 1);
        assertEquals(4, game().screen.selection);
        tap(UP, 1);
        assertEquals(1, game().screen.selection);
        tap(DOWN, 1);
        key(FIRE);
        until("the sale", () -> !shown("mb"));
        assertEquals(4 * stone(3)[7], rec().gold);
        assertEquals(0, rec().countOf(3));
        // The emptied stack is gone, so stone 20 moves up to the first slot and the first grid
        // cell.
        assertEquals(20, rec().inventory[0][0]);
        assertEquals(name(20), GameScreen.getPage("grid").getChild("st4").getChildAt(0).getChild("st0").text);
        assertEquals(0, stored().countOf(3));
    }

    @Test
    public void synthesisSpendsTheRecipeAnd200Gold() throws Exception {
        toGameMenu();
        short[] recipe = stone(16);
        rec().gold = 1000;
        // Three of stone 0 and one each of stones 5, 10 and 15; trophy slot 4 counts syntheses.
        stones(0, 3, 5, 1, 10, 1, 15, 1);
        int made = rec().trophies[4];
        open(84);
        if (shown("tuto")) {
            key(FIRE);
        }
        key(FIRE);
        assertTrue(shown("syn"));
        assertEquals(name(16), text("syn", "st2"));
        key(FIRE);
        dialog();
        assertEquals(Entity.getText(213, name(16)), text("mb", "ta0"));
        // 1000 less the 200 a synthesis costs.
        assertEquals(800, rec().gold);
        assertEquals(1, rec().countOf(16));
        // Stone 0 keeps one of its three; each other recipe stone is used up.
        for (int i = 16; i < 24; i += 2) {
            assertEquals(recipe[i] == 0 ? 1 : 0, rec().countOf(recipe[i]));
        }
        assertEquals(made + 1, rec().trophies[4]);
        Player2 kept = stored();
        assertEquals(800, kept.gold);
        assertEquals(1, kept.countOf(16));
        assertEquals(0, kept.countOf(5));
    }

    @Test
    public void synthesisWithMissingMaterialsOrLowGoldLeadsToThePurchases() throws Exception {
        toGameMenu();
        rec().gold = 1000;
        stones(3, 1);
        open(84);
        if (shown("tuto")) {
            key(FIRE);
        }
        // One RIGHT tap picks the next recipe; its refusal leads to mode 115 with item id 17, and
        // nothing is spent.
        tap(RIGHT, 1);
        key(FIRE);
        assertTrue(shown("syn"));
        key(FIRE);
        dialog();
        assertEquals(Entity.getText(212), text("mb", "ta0"));
        key(FIRE);
        untilMode(115);
        assertEquals(17, game().screen.itemId);
        assertEquals(1000, rec().gold);
        assertEquals(1, rec().countOf(3));
        key(RIGHT_SOFT);
        untilMode(84);

        // Gold 150 is below the 200 a synthesis costs: message 211 leads to mode 114, and neither
        // gold nor stones change.
        rec().gold = 150;
        stones(0, 2, 5, 1, 10, 1, 15, 1);
        keys(FIRE, 2);
        dialog();
        assertEquals(Entity.getText(211), text("mb", "ta0"));
        key(FIRE);
        untilMode(114);
        assertEquals(150, rec().gold);
        assertEquals(0, rec().countOf(16));
        assertEquals(1, rec().countOf(5));
    }

    @Test
    public void trophyPageShowsTheCounts() throws Exception {
        toGameMenu();
        short[] counts = {3, 1, 4, 1, 5, 9};
        // Six counts into the first six trophy slots; labels st8 to st12 show the first five.
        System.arraycopy(counts, 0, rec().trophies, 0, 6);
        open(85);
        assertTrue(shown("trophy"));
        for (int i = 0; i < 5; i++) {
            assertEquals("" + counts[i], text("trophy", "st" + (8 + i)));
        }
        // The sixth count is shown over the length of unlocked[0].
        assertEquals("9/" + rec().unlocked[0].length, text("trophy", "st13"));
        key(RIGHT_SOFT);
        untilMode(80);
    }

    @Test
    public void shopBuysTheChosenAmount() throws Exception {
        toGameMenu();
        // Three stones at the buy price of row index 6.
        int cost = 3 * stone(0)[6];
        rec().gold = 1000;
        stones(0, 2);
        open(86);
        // a declined total spends nothing, and the next purchase asks for its amount again
        key(FIRE);
        dialog();
        key(FIRE);
        dialog();
        // RIGHT moves the answer to no before FIRE.
        key(RIGHT);
        key(FIRE);
        until("the dialog closed", () -> !shown("mb"));
        key(FIRE);
        dialog();
        // The amount starts again at 1; two UP taps make 3.
        tap(UP, 2);
        key(FIRE);
        dialog();
        assertEquals("花费" + cost + "金币购买3个" + name(0), text("mb", "ta0"));
        assertEquals(1000, rec().gold);
        key(FIRE);
        dialog();
        assertEquals(Entity.getText(25, name(0)), text("mb", "ta0"));
        assertEquals(1000 - cost, rec().gold);
        // The 2 held plus the 3 bought.
        assertEquals(5, rec().countOf(0));
        assertEquals(1000 - cost, stored().gold);
        assertEquals(5, stored().countOf(0));
    }

    @Test
    public void shopCapsStonesAt99AndAsksForGoldWhenShort() throws Exception {
        toGameMenu();
        rec().gold = 150;
        stones(0, 99);
        open(86);
        key(FIRE);
        dialog();
        assertEquals("已达携带上限", text("mb", "ta0"));
        // At the cap the amount field st10 stays hidden.
        assertFalse(GameScreen.getPage("mb").getChild("st10").visible);
        key(FIRE);
        until("the dialog closed", () -> !shown("mb"));

        // With 97 held at most 2 can be bought, so the amount wraps between 1 and 2; the last UP
        // makes 2.
        stones(0, 97);
        key(FIRE);
        dialog();
        tap(DOWN, 1);
        assertEquals(2, game().screen.selection);
        tap(UP, 1);
        assertEquals(1, game().screen.selection);
        tap(UP, 1);
        key(FIRE);
        dialog();
        key(FIRE);
        dialog();
        // Two stones cost more than the 150 gold: the same message 211 as for synthesis, then mode
        // 114, and nothing is bought.
        assertEquals(Entity.getText(211), text("mb", "ta0"));
        key(FIRE);
        untilMode(114);
        assertEquals(150, rec().gold);
        assertEquals(97, rec().countOf(0));
    }
}
