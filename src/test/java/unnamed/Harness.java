package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts KartMIDlet once per test JVM in MicroEmulator (headless, 320x240, RMS in a temporary home)
 * and drives it with key presses through App, as a player would.
 */
final class Harness {
    /**
     * Key codes as App.keyPressed takes them. Digit keys are sent as their characters instead, as
     * key('0') does.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * This flag is set only under the class lock in toCover. So the emulator, and its temporary
     * home, are made once per test JVM.
     */
    private static boolean started;

    private Harness() {
    }

    /** Whether startApp has shown App; read only, as Display.getDisplay could make a second Display. */
    static boolean appShown() {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        org.microemu.MIDletAccess access = midlet == null ? null : org.microemu.MIDletBridge.getMIDletAccess(midlet);
        return access != null && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null;
    }

    static KartGame game() {
        return KartGame.getInstance();
    }

    static BookScreen menu() {
        return (BookScreen) game().screen;
    }

    /** Starts the MIDlet and plays through splash, logo, caution and the sound question to the cover. */
    static synchronized void toCover() throws Exception {
        if (!started) {
            started = true;
            File home = Files.createTempDirectory("kart").toFile();
            // This is set before the emulator starts, so the file RMS lives in a fresh directory.
            // Each JVM begins with no stored record.
            System.setProperty("user.home", home.getPath());
            final String[] args = {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "320", "240",
                    "unnamed.KartMIDlet"};
            // A daemon thread, so the emulator's host cannot keep the test JVM alive after the
            // tests end.
            Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
            host.setDaemon(true);
            host.start();
            // The game's singletons are made by startApp, which shows App first
            until("the MIDlet", Harness::appShown);
            Thread.sleep(500);
        }
        // Later calls start here. They expect the game to be back at the caution screen, as
        // restart arranges.
        until("the caution screen", () -> game().state == 5);
        key('0');
        until("the sound question", () -> game().state == 6);
        // The right soft key declines sound. The cover then opens with no music, which MusicTest
        // checks first.
        key(RIGHT_SOFT);
        until("the cover", () -> game().state == 10 && menu().mode == 1);
        // Menu keys are ignored while pages slide, so the cover is given time to settle.
        frames(12);
    }

    /** Presses and releases a key, giving the game a few frames for each. */
    static void key(int keyCode) throws InterruptedException {
        App.getInstance().keyPressed(keyCode);
        frames(2);
        App.getInstance().keyReleased(keyCode);
        frames(2);
    }

    static void keys(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    static void frames(int count) throws InterruptedException {
        // 70 ms per frame, a little over the 66 ms a race frame stands for. For example,
        // frames(12) sleeps 840 ms.
        Thread.sleep(70L * count);
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails the test with the awaited thing's name after 20 s; the condition is polled every
        // 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void untilMode(int mode) throws InterruptedException {
        until("mode " + mode, () -> game().state == 10 && game().screen.mode == mode);
        frames(3);
    }

    static boolean shown(String page) {
        return GameScreen.getPage(page).visible;
    }

    static boolean selected(String page, int button) {
        return ((ToggleButton) GameScreen.getPage(page).getChild("bt" + button)).selected;
    }

    static String text(String page, String element) {
        return GameScreen.getPage(page).getChild(element).text;
    }

    /** To the cover; once started, the game is first taken down and up as destroyApp/startApp do, so it reads RMS again. */
    static void restart() throws Exception {
        if (started) {
            App.getInstance().stop();
            // The game state is changed under App's buffer lock, as the tests do whenever they
            // touch it from their own thread.
            synchronized (App.getInstance().buffer) {
                game().setActive(false);
                // a new MIDlet starts without a record
                game().recordSlots = null;
            }
            frames(5);
            game().setActive(true);
            App.getInstance().start();
        }
        toCover();
    }

    /**
     * A new game at the main menu, activated through the story's ready screen: the record is given
     * some gold, as one that has raced holds, so the ready screen asks for the activation order,
     * which the test answers paid itself.
     */
    static void activatedMenu() throws Exception {
        toCover();
        // Each FIRE leads to the listed mode. A 0 is a press after which no mode is awaited, such
        // as closing a message box. The last press opens the story (32).
        for (int mode : new int[] {16, 17, 0, 18, 0, 19, 112, 32}) {
            key(FIRE);
            if (mode > 0) {
                untilMode(mode);
            }
            frames(10);
        }
        // Set directly, so the story's visits reach the activation page (113) without racing
        // first.
        game().recordSlots.gold = 100;
        for (int i = 0; i < 30 && game().screen.mode != 113; i++) {
            key(FIRE);
            frames(6);
        }
        untilMode(113);
        key(LEFT_SOFT);
        until("the order form", () -> game().screen.orderForm != null);
        game().screen.orderForm.answer(true);
        untilMode(34);
        key(RIGHT_SOFT);
        untilMode(112);
        frames(6);
    }

    /** The current record as stored, read back by a new Player2; the shown 3D scene stays. */
    static Player2 stored() {
        // load can replace SceneWorld.current, so the shown scene is put back afterwards.
        SceneWorld shown = SceneWorld.current;
        Player2 stored = new Player2();
        assertTrue(stored.load(game().slotCounter));
        SceneWorld.current = shown;
        return stored;
    }
}
