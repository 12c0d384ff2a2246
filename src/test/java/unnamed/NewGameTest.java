/*
 * Builds a new record from an empty save slot and checks what each choice leaves in it. toDate
 * restarts the game, opens the slot list and fires on the given slot to reach the date page. The
 * first test sets month and day with keys and picks the gender. It then checks that the kart given
 * is the one of the date's zodiac sign, and what the stored bytes and, after a restart, the slot
 * card show. The other tests call the private adjustDate by reflection and the static
 * Player2.zodiacSign directly on tables of dates.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class NewGameTest {
    /**
     * Reads a private field declared on the given type, which may be a superclass of the owner's
     * class, as Drawable2 is for a card element.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void assertParticlesFall() throws Exception {
        // Index 3 of the first particle is read as its y; it must change within three frames.
        int[][] particles = (int[][]) field(Harness.menu(), BookScreen.class, "particles");
        int y = particles[0][3];
        Harness.frames(3);
        assertNotEquals("the particles fall", y, particles[0][3]);
    }

    /** From the cover through an empty slot to the date page, ready for keys. */
    static void toDate(int slot) throws Exception {
        Harness.restart();
        SaveSlotTest.openSlots();
        // Each DOWN moves the slot cursor one slot, so slot n takes n presses from the first.
        Harness.keys(Harness.DOWN, slot);
        Harness.key(Harness.FIRE);
        Harness.untilMode(17);
        // Mode 17 alone is not waited on; the date's text area ta0 must show before keys are sent.
        Harness.until("the date", () -> GameScreen.getPage("newdata").getChild("ta0").visible);
    }

    @Test
    public void dateGenderAndZodiacKartMakeTheRecordItsCardShows() throws Exception {
        toDate(0);
        KartGame game = Harness.game();
        Player2 record = game.recordSlots;
        // The month field is selected first, and UP from month 0 gives 11.
        Harness.key(Harness.UP);
        assertEquals("January wraps to December", 11, record.month);
        Harness.key(Harness.RIGHT);
        // DOWN is held for some twelve frames instead of tapped, so the day moves more than once;
        // only day > 2 is asserted, as the count of repeats depends on timing.
        App.getInstance().keyPressed(Harness.DOWN);
        Harness.frames(12);
        App.getInstance().keyReleased(Harness.DOWN);
        int day = record.day;
        assertTrue("a held key repeats: " + day, day > 2);
        // The sign of December (month 11) and the day reached, later compared with the kart given.
        int sign = Player2.zodiacSign(11, day);

        Harness.key(Harness.FIRE);
        Harness.untilMode(18);
        Harness.frames(10);
        Harness.key(Harness.RIGHT);
        assertEquals(1, record.gender);
        Harness.key(Harness.FIRE);
        // Fire on the gender page opens a message box with text 11; the second fire closes it and
        // moves on to mode 19.
        assertEquals(Entity.getText(11), Harness.text("mb", "ta0"));
        Harness.frames(5);
        Harness.key(Harness.FIRE);
        Harness.untilMode(19);
        assertEquals(sign, record.carIndex);
        // The sign's kart is marked bought in the record and is the 3D scene shown.
        assertEquals(1, record.purchased[sign]);
        assertEquals(sign, ((CarData) SceneWorld.current).carId);
        assertTrue(Harness.text("newcar", "ta0").contains(Entity.getText(13 + sign)));
        // Slot 0 stores 1, 1, the month 11 and the day, and the slot counter becomes 1.
        assertArrayEquals(new byte[] {1, 1, 11, (byte) day}, game.records[0]);
        assertEquals(1, game.slotCounter);
        assertParticlesFall();
        Harness.key(Harness.FIRE);
        Harness.untilMode(112);

        // After the restart the card is built from the stored record: text 9 gets the month
        // counted from 1 (12) and the day, and the image id is 10 plus the sign.
        Harness.restart();
        SaveSlotTest.openSlots();
        Page card = SaveSlotTest.card(0);
        assertEquals(Entity.getText(9, new int[] {12, day}), card.get("st9").text);
        assertTrue(card.get("st8").visible);
        assertEquals(10 + sign, field(card.get("st8"), Drawable2.class, "imageId"));
    }

    @Test
    public void theDateWrapsAndKeepsToTheLengthOfTheMonth() throws Exception {
        toDate(1);
        Player2 record = Harness.game().recordSlots;
        BookScreen screen = Harness.menu();
        Method adjust = BookScreen.class.getDeclaredMethod("adjustDate", int.class);
        adjust.setAccessible(true);
        // {field (0 month, 1 day), month, day, delta, month after, day after}
        int[][] cases = {{0, 0, 1, -1, 11, 1}, {0, 11, 15, 1, 0, 15}, {0, 0, 31, 1, 1, 29}, {0, 2, 31, 1, 3, 30},
            {0, 3, 31, -1, 2, 31}, {1, 3, 30, 1, 3, 1}, {1, 3, 1, -1, 3, 30}, {1, 1, 1, -1, 1, 29}, {1, 11, 31, 1, 11, 1}};
        // Each case sets the selected field through tutorialStep and the date, then applies the
        // delta. For example {0, 0, 31, 1, 1, 29} moves January 31 one month on: the month becomes
        // 1 and the day is cut to 29. For {1, 1, 1, -1, 1, 29}, the day field in month 1 steps
        // down from 1 and wraps to 29.
        synchronized (App.getInstance().buffer) {
            for (int[] c : cases) {
                screen.tutorialStep = (byte) c[0];
                record.month = (byte) c[1];
                record.day = (byte) c[2];
                adjust.invoke(screen, c[3]);
                String at = java.util.Arrays.toString(c);
                assertEquals(at, c[4], record.month);
                assertEquals(at, c[5], record.day);
                // adjustDate also derives carIndex again from the new date.
                assertEquals(at, Player2.zodiacSign(c[4], c[5]), record.carIndex);
            }
        }
    }

    @Test
    public void eachSignBeginsOnItsFirstDay() {
        // {month (0 January), day, sign (0 Aries ... 11 Pisces)}: the last day of a sign, then the first of the next
        int[][] dates = {{0, 19, 9}, {0, 20, 10}, {1, 18, 10}, {1, 19, 11}, {2, 20, 11}, {2, 21, 0}, {3, 19, 0}, {3, 20, 1},
            {4, 20, 1}, {4, 21, 2}, {5, 21, 2}, {5, 22, 3}, {6, 22, 3}, {6, 23, 4}, {7, 22, 4}, {7, 23, 5}, {8, 22, 5},
            {8, 23, 6}, {9, 23, 6}, {9, 24, 7}, {10, 22, 7}, {10, 23, 8}, {11, 21, 8}, {11, 22, 9}, {0, 1, 9}, {11, 31, 9}};
        // Each pair is the last day of a sign and then the first day of the next. For example
        // January 19 is sign 9 and January 20 is sign 10, while January 1 and December 31 are both
        // 9; the message shows the month counted from 1.
        for (int[] d : dates) {
            assertEquals(d[0] + 1 + "/" + d[1], d[2], Player2.zodiacSign(d[0], d[1]));
        }
    }
}
