/*
 * Drives the SMS pages and the order form by key presses on one running game and record, each test
 * starting in the mode the previous one left. Paying means opening the OrderForm and answering it
 * true. Declining sends the form's first command through the host's display access. Each test then
 * reads the stored record, and the first byte of the config store, to check that a paid order is
 * credited and saved and an unpaid one credits nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The SMS pages 113-116 and the order form; the methods run in name order on one record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    @Test
    public void a_activationPageFromTheReadyScreenAndItsBackKey() throws Exception {
        toCover();
        pressUntil(FIRE, 112);
        // a record that has raced before: the ready screen asks for the activation
        game().recordSlots.gold = 100;
        // Saved so that 100 gold is the stored baseline: test b expects 100 after the unpaid order
        // and 5100 after payment, a credit of 5000.
        game().recordSlots.save();
        toActivationPage();
        assertEquals(34, menu().savedState);
        assertTrue(text("sms", "ta0").startsWith(Entity.getText(185)));
        key(RIGHT_SOFT);
        untilMode(112);
        assertFalse(shown("sms"));
        // Leaving by the back key does not activate.
        assertEquals(0, game().saveVersion);
    }

    @Test
    public void b_unpaidOrderCreditsNothingAndPaidActivationIsSaved() throws Exception {
        toActivationPage();
        openForm();
        // Command 0 declines: back at mode 34, with the version still 0 both in memory and in the
        // store, and gold still 100.
        formCommand(0);
        untilMode(34);
        assertSame(App.getInstance(), current());
        assertFalse(shown("sms"));
        assertEquals(0, game().saveVersion);
        assertEquals(0, storedConfigVersion());
        assertEquals(100, stored().gold);

        key(FIRE);
        untilMode(113);
        // Payment sets the version to 1 in memory and in the store, and gold goes 100 + 5000 =
        // 5100.
        pay(34);
        assertEquals(1, game().saveVersion);
        assertEquals(1, storedConfigVersion());
        assertEquals(5100, stored().gold);
        assertFalse(shown("lock2"));
    }

    @Test
    public void c_kartLooksOpenTheItemsPageAndTheMoneyPageWhenGoldIsShort() throws Exception {
        // Starts at mode 34, where test b ended.
        key(LEFT);
        frames(8);
        key(FIRE);
        untilMode(96);
        key(FIRE);
        untilMode(116);
        assertEquals(96, menu().savedState);
        key(RIGHT_SOFT);
        untilMode(96);
        key(FIRE);
        untilMode(116);
        openForm();
        formCommand(1);
        untilMode(96);
        assertEquals(0, stored().stars);
        key(FIRE);
        untilMode(116);
        pay(96);
        // Paying from items page 116 raises stored stars from 0 to 10.
        assertEquals(10, stored().stars);

        // a record past its first race may buy the looks at 8000 gold, more than it has
        game().recordSlots.level = 1;
        // 5100 gold is short of 8000, so FIRE opens page 114; payment adds 10000, giving 5100 +
        // 10000 = 15100.
        keys(RIGHT, 2);
        pressUntil(FIRE, 114);
        assertEquals(96, menu().savedState);
        pay(96);
        assertEquals(15100, stored().gold);
        key(RIGHT_SOFT);
        // Ends at mode 34, where test d starts.
        untilMode(34);
    }

    @Test
    public void d_synthesisWithoutStonesOpensTheSkillPage() throws Exception {
        key(LEFT);
        frames(8);
        key(FIRE);
        untilMode(80);
        for (int i = 0; i < 3; i++) {
            key(LEFT);
            frames(8);
        }
        key(FIRE);
        untilMode(84);
        // With no stones, FIRE leads to page 115.
        pressUntil(FIRE, 115);
        int item = menu().itemId;
        assertEquals(0, stored().countOf(item));
        pay(84);
        assertEquals(1, stored().countOf(item));
        // The payment credits one of the item and leaves gold at 15100.
        assertEquals(15100, stored().gold);
    }

    /**
     * FIRE to mode 32, FIRE until 34, then FIRE opens page 113 with the sms page shown.
     */
    private static void toActivationPage() throws InterruptedException {
        key(FIRE);
        untilMode(32);
        pressUntil(FIRE, 34);
        key(FIRE);
        untilMode(113);
        assertTrue(shown("sms"));
    }

    private static void pressUntil(int keyCode, int mode) throws InterruptedException {
        // Up to 30 presses, checking the menu mode before each; untilMode then waits for it or
        // fails.
        for (int i = 0; i < 30 && menu().mode != mode; i++) {
            key(keyCode);
        }
        untilMode(mode);
    }

    private static Displayable current() {
        // App's canvas while the game is shown, an OrderForm while the form is open.
        return Display.getDisplay(App.getInstance().midlet).getCurrent();
    }

    private static void openForm() throws InterruptedException {
        key(LEFT_SOFT);
        until("the order form", () -> current() instanceof OrderForm);
    }

    // A command of the order form, delivered as the host delivers it
    private static void formCommand(int index) throws Exception {
        Displayable form = current();
        // getCommands is not public on the emulator's Displayable, so reflection reads the form's
        // command list; index 0 is the first command in it.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command command = (Command) ((Vector<?>) commands.invoke(form)).elementAt(index);
        // Going through the display access runs the form's listener on the same path as a real
        // soft key press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, form);
    }

    private static void pay(int returnMode) throws Exception {
        openForm();
        menu().orderForm.answer(true);
        untilMode(returnMode);
        // After payment the game canvas is current again and the sms page is hidden.
        assertSame(App.getInstance(), current());
        assertFalse(shown("sms"));
    }

    private static int storedConfigVersion() throws Exception {
        // false opens without creating, so a missing store throws here. The first byte of record 1
        // is checked against saveVersion; finally closes the store even when getRecord throws.
        RecordStore store = RecordStore.openRecordStore("kart_config", false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }
}
