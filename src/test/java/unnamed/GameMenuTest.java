/*
 * Walks from the main menu (112) into the game menu and its chart, book and kart-look screens with
 * simulated keys, checking the shown texts, the record and the stored save. The class activates a
 * new game once, and before each test atMainMenu closes dialogs and backs out until menu 112, so
 * every test starts there. turnTo moves the wheel, open enters a screen past its tutorial, and
 * back leaves it. In the star board, slot 6 of each hole holds -1 while the hole is locked, -2
 * while it is open and empty, and otherwise the id of the stone set in it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game menu (80), star chart (81), book (82) and kart looks (96). A new game is activated once
 * through the ready screen's order form, answered paid by this test. Gold, level, stones, dresses
 * and the star board are then given to the record through its own fields and methods, as a loaded
 * save would hold them.
 */
public class GameMenuTest {
    @BeforeClass
    public static void activatedNewGame() throws Exception {
        activatedMenu();
        // A new game's save holds version 1.
        assertEquals(1, game().saveVersion);
    }

    @Before
    public void atMainMenu() throws Exception {
        for (int i = 0; i < 6 && menu().mode != 112; i++) {
            // FIRE closes a dialog; otherwise the right soft key backs out a screen.
            key(shown("mb") ? FIRE : RIGHT_SOFT);
            frames(10);
        }
        untilMode(112);
        frames(6);
    }

    @Test
    public void gameMenuEntriesReachChartBookAndLooksAndComeBack() throws Exception {
        turnTo(3);
        // st7 names the selected entry: text 190 for entry 3 of the main menu, text 194 for entry
        // 0 of the game menu.
        assertEquals(Entity.getText(190), text("gamemenu", "st7"));
        open(80);
        assertEquals(Entity.getText(194), text("gamemenu", "st7"));
        // RIGHT wraps from entry 0 to 5: menu 80's wheel has six entries and RIGHT lowers the
        // entry.
        key(RIGHT);
        frames(8);
        assertEquals(5, menu().tutorialStep);
        assertEquals(Entity.getText(191), text("gamemenu", "st7"));
        turnTo(1);
        assertEquals(Entity.getText(195), text("gamemenu", "st7"));
        open(82);
        assertTrue(shown("book"));
        back(80);
        assertFalse(shown("book"));
        // Coming back keeps the entry that was opened.
        assertEquals(1, menu().tutorialStep);
        turnTo(0);
        open(81);
        assertTrue(shown("astro"));
        back(80);
        assertEquals(0, menu().tutorialStep);
        back(112);
        // Leaving menu 80 puts the main menu back on entry 3.
        assertEquals(3, menu().tutorialStep);
        turnTo(4);
        // Entry 4 of the main menu opens the kart looks (96) directly.
        open(96);
        assertTrue(shown("grid"));
        back(112);
        assertEquals(4, menu().tutorialStep);
    }

    @Test
    public void starChartSetsAStoneIntoItsHoleAndUnlocksTheNextHole() throws Exception {
        // Gold 5000, stone 4 (yellow) and stone 0 (red); only hole 0 is open.
        newBoard(5000, 4, 0);
        toChart();
        key(FIRE);
        assertTrue(shown("stse"));
        short[] yellow = game().stoneData[4];
        assertEquals(Entity.getText(yellow[2]) + Entity.getText(yellow[1]), text("stse", "st3"));
        // Only the yellow stone fits, so the list's second row st5 is empty.
        assertNull("the red stone does not fit the yellow hole", text("stse", "st5"));
        key(FIRE);
        assertFalse(shown("stse"));
        // Hole 0 now holds stone 4, and the stone has left the inventory.
        assertEquals(4, rec().starBoard[0][6]);
        assertEquals(0, rec().countOf(4));
        assertTrue(text("astro", "ta0").startsWith(text("stse", "st3")));
        moveToNextHole();
        assertEquals(1, menu().tutorialStep);
        // Hole 1 is locked; its text offers to open it for 100 gold, which confirming spends: 5000
        // becomes 4900 and the hole turns -2.
        assertEquals(Entity.formatNumber(204, 100), text("astro", "ta0"));
        key(FIRE);
        answer(Entity.getText(238));
        assertEquals(-2, rec().starBoard[1][6]);
        assertEquals(4900, rec().gold);
        Player2 saved = stored();
        assertEquals(4, saved.starBoard[0][6]);
        assertEquals(-2, saved.starBoard[1][6]);
        assertEquals(4900, saved.gold);
        back(80);
        back(112);
    }

    @Test
    public void stoneListScrollsItsWindowOfFourAndReopensAtTheTop() throws Exception {
        newBoard(0, 4, 5, 6, 7, 17, 21);
        // The stones that fit the colour of hole 0, in list order; the window shows four of them
        // at a time.
        short[] list = rec().stonesFitting(rec().starBoard[0][2]);
        toChart();
        key(FIRE);
        // Five DOWN presses take the highlight to the window's last row 3.
        keys(DOWN, 5);
        assertTrue(selected("stse", 3));
        keys(UP, 4);
        assertTrue("the window scrolled up one row, the highlight stays on its top row", selected("stse", 0));
        assertEquals(Entity.getText(game().stoneData[list[1]][2]) + Entity.getText(game().stoneData[list[1]][1]),
                text("stse", "st3"));
        key(RIGHT_SOFT);
        key(FIRE);
        // Reopened, the list is back at its first row.
        assertTrue(selected("stse", 0));
        key(FIRE);
        assertEquals("the highlighted top stone is set", list[0], rec().starBoard[0][6]);
        // back while the set stone still flashes
        back(80);
        back(112);
    }

    @Test
    public void starChartRefusesWrongColourLockedPrerequisiteAndShortGold() throws Exception {
        // 50 gold and only the red stone, which hole 0 refuses with text 203; the hole stays open.
        newBoard(50, 0);
        toChart();
        key(FIRE);
        answer(Entity.getText(203));
        assertFalse(shown("stse"));
        assertEquals(-2, rec().starBoard[0][6]);
        moveToNextHole();
        key(FIRE);
        // Hole 1 costs 100, and 50 is short: text 202 leads to mode 114 and the hole stays locked.
        answer(Entity.getText(202));
        untilMode(114);
        key(RIGHT_SOFT);
        untilMode(81);
        assertEquals(-1, rec().starBoard[1][6]);
        assertEquals(50, rec().gold);
        rec().gold = 5000;
        // Two moves reach hole 2, which is refused with text 201 while hole 1 is still locked,
        // even with 5000 gold.
        moveToNextHole();
        moveToNextHole();
        assertEquals(2, menu().tutorialStep);
        key(FIRE);
        answer(Entity.getText(201));
        assertEquals(-1, rec().starBoard[2][6]);
        assertEquals(5000, rec().gold);
        back(80);
        back(112);
    }

    @Test
    public void bookEquipsAnOwnedSkinShowsTheKartAndKeepsIt() throws Exception {
        // Skin 0 owned, none worn.
        rec().unlock(0);
        rec().equippedSkin = -1;
        turnTo(3);
        open(80);
        turnTo(1);
        open(82);
        assertEquals(Entity.getText(199), text("g0", "st4"));
        // FIRE wears skin 0: the record's model becomes the current scene, with texture slot 2
        // filled.
        key(FIRE);
        assertEquals(0, rec().equippedSkin);
        assertSame(rec().model, SceneWorld.current);
        assertNotNull(rec().model.textures[2]);
        assertEquals(Entity.getText(256), text("book", "st17"));
        assertEquals(Entity.getText(2), text("g0", "st4"));
        key(DOWN);
        assertEquals("the preview holds the keys", 0, menu().tutorialStep);
        // FIRE closes the preview; the label now reads text 268, and the save keeps skin 0.
        key(FIRE);
        assertEquals(Entity.getText(268), text("g0", "st4"));
        assertEquals(0, stored().equippedSkin);
        key(DOWN);
        assertEquals(1, menu().tutorialStep);
        // Entry 1 is not owned: nothing is worn and its label st4 is hidden.
        key(FIRE);
        assertEquals("a dress not owned is not worn", -1, rec().equippedAccessory);
        assertFalse(GameScreen.getPage("g0").getChild("st4").visible);
        key(UP);
        // FIRE on the worn skin takes it off.
        key(FIRE);
        assertEquals(-1, rec().equippedSkin);
        key(FIRE);
        back(80);
        back(112);
    }

    @Test
    public void kartLookIsBoughtForGoldOnceAndRefusedWhenShort() throws Exception {
        // Level 1, 9000 gold and both looks not yet bought.
        rec().level = 1;
        rec().gold = 9000;
        rec().purchased[0] = rec().purchased[1] = 0;
        turnTo(4);
        open(96);
        // Two RIGHT presses reach the first look; buying it leaves 1000 of the 9000, so it costs
        // 8000.
        keys(RIGHT, 2);
        key(FIRE);
        answer(Entity.getText(254, Entity.getText(13) + "外观"));
        assertEquals(1, rec().purchased[0]);
        assertEquals(1000, rec().gold);
        // The bought look's cell is marked sold in its corner.
        assertEquals("已售", ((ItemLabel) GameScreen.getPage("grid").getChild("st0").getChildAt(0).getChild("sl2")).cornerText);
        Player2 saved = stored();
        assertEquals(1, saved.purchased[0]);
        assertEquals(1000, saved.gold);
        key(FIRE);
        // Buying the same look again gives text 255 and costs nothing.
        answer(Entity.getText(255));
        assertEquals(1000, rec().gold);
        key(RIGHT);
        key(FIRE);
        answer(Entity.getText(254, Entity.getText(14) + "外观"));
        // The second look is asked for, then refused with text 211 for the 1000 gold left, leading
        // to mode 114.
        answer(Entity.getText(211));
        untilMode(114);
        assertEquals(0, rec().purchased[1]);
        assertEquals(1000, rec().gold);
        key(RIGHT_SOFT);
        untilMode(96);
        back(112);
    }

    @Test
    public void kartLookCellsZeroAndOneOrderByMessageAndLevelZeroStopsTheCursor() throws Exception {
        rec().level = 0;
        turnTo(4);
        open(96);
        // At level 0, three RIGHT presses end on entry 1; its FIRE opens mode 114, and entry 0's
        // FIRE opens mode 116.
        keys(RIGHT, 3);
        assertEquals(1, menu().tutorialStep);
        key(FIRE);
        untilMode(114);
        key(RIGHT_SOFT);
        untilMode(96);
        assertEquals(0, menu().tutorialStep);
        key(FIRE);
        untilMode(116);
        key(RIGHT_SOFT);
        untilMode(96);
        back(112);
    }

    private static Player2 rec() {
        return game().recordSlots;
    }

    // The star board of a new game (hole 0 open), the given gold and exactly one of each stone
    private static void newBoard(int gold, int... stones) {
        Player2 rec = rec();
        for (short[] hole : rec.starBoard) {
            hole[6] = -1;
        }
        rec.starBoard[0][6] = -2;
        rec.gold = gold;
        while (rec.count > 0) {
            // Each pass removes the whole first stack by its own amount until count reaches 0.
            rec.addItem(rec.inventory[0][0], -rec.inventory[0][1]);
        }
        for (int stone : stones) {
            rec.addItem(stone, 1);
        }
    }

    private static void toChart() throws Exception {
        turnTo(3);
        open(80);
        turnTo(0);
        open(81);
        assertEquals(0, menu().tutorialStep);
    }

    // Turns the wheel of menu 112 or 80 until the entry is selected
    private static void turnTo(int entry) throws Exception {
        for (int i = 0; i < 6 && menu().tutorialStep != entry; i++) {
            // On menu 80 LEFT raises the entry, so LEFT is used when the target is 1 or 2 steps
            // above mod 6; from 5 to 1, (1 - 5 + 6) % 6 = 2, so LEFT. Menu 112 always uses RIGHT.
            key(menu().mode == 80 && (entry - menu().tutorialStep + 6) % 6 < 3 ? LEFT : RIGHT);
            frames(6);
        }
        assertEquals(entry, menu().tutorialStep);
    }

    // Confirms the selected entry and closes the one-time tutorial of the screen it opens
    private static void open(int mode) throws Exception {
        key(FIRE);
        untilMode(mode);
        frames(6);
        // Up to three FIRE presses close the tutorial shown on a first visit.
        for (int i = 0; i < 3 && shown("tuto"); i++) {
            key(FIRE);
        }
    }

    private static void back(int mode) throws Exception {
        key(RIGHT_SOFT);
        untilMode(mode);
        frames(4);
    }

    // Holds key 9 (down right) for about 30 pixels of cursor travel; on release it snaps to a hole
    private static void moveToNextHole() throws Exception {
        App.getInstance().keyPressed('9');
        frames(11);
        App.getInstance().keyReleased('9');
        frames(3);
    }

    // Checks the dialog's text, then confirms it (yes on a question) once it has opened
    private static void answer(String expected) throws Exception {
        // Waits for the text area as well, so the text is read only once the dialog shows it.
        until("the dialog", () -> shown("mb") && GameScreen.getPage("mb").getChild("ta0").visible);
        assertEquals(expected, text("mb", "ta0"));
        key(FIRE);
    }
}
