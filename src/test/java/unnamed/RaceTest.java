/*
 * Drives races two ways. The first two tests press keys through App in real time, steering with
 * the autopilot and failing after 60 s. The later ones pause the game, set a SelectScreen of their
 * own as the screen, and call its onEvent once per 66 ms frame, so times and positions are exact.
 * hold and send route the autopilot's keys to App or to that screen, one held key at a time. The
 * tests share inGame and raced and rely on name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race driven with keys, the free race pages, then the race rules on races of
 * their own, run frame by frame while the game is paused. The free race is locked until the game
 * is activated, and only a story visit with gold, which the first race gives, reaches the
 * activation page: so the tests run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * Key codes for '0' (respawn) and '7' (use an item), and the milliseconds each onEvent call
     * advances.
     */
    private static final int ZERO = '0', SEVEN = '7', FRAME = 66;

    /** Where the autopilot's keys go: null for the player's keys (App), else a paused race. */
    private static SelectScreen direct;

    /**
     * The key the autopilot holds now, 0 for none.
     */
    private static int held;

    /**
     * inGame means a record exists in this JVM, so race skips newGame; raced means the first test
     * has run, which the second needs.
     */
    private static boolean inGame, raced;

    @Test
    public void a_storyRaceIsDrivenWithKeysToItsFinish() throws Exception {
        newGame();
        to(FIRE, 32);
        // Fire repeats while mode 32 stays, paging on to 34.
        while (menu().mode == 32) {
            key(FIRE);
        }
        untilMode(34);
        key(FIRE);
        until("the race", () -> game().screen instanceof SelectScreen && game().state == 10);
        SelectScreen race = (SelectScreen) game().screen;
        RacerCar car = car();
        // modeIndex 5 is the story race; the free race gives 3.
        assertEquals(5, race.modeIndex);
        until("the countdown", () -> "3".equals(text("match", "st4")));
        assertTrue(shown("match"));
        assertEquals("1/2", text("match", "st1"));
        until("GO", () -> race.mode == 1);
        // Steering right makes the heading's x negative.
        hold(RIGHT);
        frames(6);
        hold(0);
        assertTrue("steered right", car.heading.x < -0.05F);
        drive(() -> car.points > 0);
        until("the points", () -> "积分 10".equals(text("match", "st4")));
        // After the first points the first item slot holds item 3; key 7 uses it, empties the slot
        // to -1 and starts effect 3's timer.
        assertEquals(3, car.itemSlots[0][0]);
        key(SEVEN);
        assertEquals(-1, car.itemSlots[0][0]);
        assertTrue("the boost runs", car.itemEffects[3].time > 0);
        // Past waypoint 6, key 0 puts the car back on the previous waypoint and costs one of its
        // budget.
        drive(() -> car.waypoint.index > 6);
        Waypoint curve = car.waypoint;
        int budget = car.budget;
        key(ZERO);
        assertSame(curve.previous, car.waypoint);
        assertEquals(budget - 1, car.budget);
        drive(() -> "2/2".equals(text("match", "st1")));
        assertTrue(car.lapTimes[0][0] > 0);
        drive(() -> race.mode == 3);
        assertTrue(shown("mb"));
        // The first race pays 10 gold and sets isTutorialOk; that gold is what later opens the
        // activation page.
        assertEquals(10, game().recordSlots.gold);
        assertTrue(text("mb", "ta0").contains("金币 +10"));
        frames(5);
        key(FIRE);
        untilMode(34);
        assertEquals(5, menu().modeIndex);
        assertEquals(1, game().recordSlots.isTutorialOk);
        raced = true;
    }

    @Test
    public void b_freeRacePagesReachTheRaceAndComeBackTo64() throws Exception {
        // Run alone, this test first runs the story race for the gold it needs.
        if (!raced) {
            a_storyRaceIsDrivenWithKeysToItsFinish();
        }
        // Not activated: the main menu's wheel stays on the story
        to(RIGHT_SOFT, 112);
        frames(15);
        // Before activation the wheel stays on entry 0 and the lock shows.
        key(LEFT);
        assertEquals(0, menu().tutorialStep);
        assertTrue(shown("lock"));
        // A story visit with gold reaches the activation page; the order is paid
        to(FIRE, 32);
        while (menu().mode == 32) {
            key(FIRE);
        }
        untilMode(34);
        to(FIRE, 113);
        key(LEFT_SOFT);
        until("the order form", () -> menu().orderForm != null);
        // Answering the order paid sets saveVersion to 1, which unlocks the wheel.
        menu().orderForm.answer(true);
        untilMode(34);
        assertEquals(1, game().saveVersion);
        to(RIGHT_SOFT, 112);
        frames(15);
        // Two presses left reach entry 2, the free race page 64.
        turn(LEFT, 2);
        to(FIRE, 64);
        assertTrue(shown("free"));
        // Track browser: wraps both ways, fire takes the track
        to(FIRE, 65);
        // One left wraps the track cursor to 11, and two rights then pass the wrap to track 1.
        turn(LEFT, 1);
        assertEquals(11, menu().tutorialStep);
        turn(RIGHT, 2);
        assertTrue(text("ftrack", "ta0").contains("峡谷赛道"));
        to(FIRE, 64);
        assertEquals(1, menu().trackIndex);
        // Option: the second entry drives the track in reverse
        turn(DOWN, 1);
        to(FIRE, 66);
        key(DOWN);
        to(FIRE, 64);
        assertEquals(1, menu().optionIndex);
        turn(DOWN, 1);
        assertEquals(2, menu().tutorialStep);
        to(FIRE, 67);
        // Car select opens with the kart in view: here the third from the end of all twelve
        java.util.Arrays.fill(game().recordSlots.purchased, (byte) 1);
        game().recordSlots.selIndex = 9;
        to(FIRE, 68);
        assertTrue(selected("carsel", 2));
        key(FIRE);
        until("the race", () -> game().screen instanceof SelectScreen && game().state == 10);
        SelectScreen race = (SelectScreen) game().screen;
        assertEquals(3, race.modeIndex);
        assertEquals(1, race.trackIndex);
        // Option 1 starts the car in reverse gear, facing -z.
        assertTrue(car().gear.isReverse());
        assertEquals(-1.0F, car().heading.z, 0.001F);
        frames(5);
        // The right soft key opens the quit question, and fire takes it back to page 64 with the
        // track kept.
        key(RIGHT_SOFT);
        frames(6);
        key(FIRE);
        untilMode(64);
        assertTrue(shown("free"));
        assertEquals(1, menu().trackIndex);
    }

    @Test
    public void c_countdownLapsTimeAndTheFinishReward() throws Exception {
        // Runs track 0 once forwards and once in reverse.
        for (int option = 0; option < 2; option++) {
            SelectScreen s = race(0, option);
            RacerCar car = car();
            Player2 record = game().recordSlots;
            int gold = record.gold;
            int stones = stones();
            Config start = car.position.copy();
            hold(RIGHT);
            // For 44 frames of countdown the car neither moves nor turns, though RIGHT is held;
            // two frames more give mode 1 and "GO!".
            run(s, 44);
            assertEquals(0, s.mode);
            assertEquals("1", text("match", "st4"));
            assertEquals(0.0F, VecMath.subtract(car.position, start).length(), 0.0F);
            assertEquals(Config.START_DIR.z, car.heading.z, 0.0F);
            hold(0);
            run(s, 2);
            assertEquals(1, s.mode);
            assertEquals("GO!", text("match", "st4"));
            int frames = drive(s, () -> car.lapTimes[0][0] > 0);
            assertEquals("2/2", text("match", "st1"));
            // Lap times count 100 ms units: 500 frames of 66 ms are 33000 ms, so 330, within one
            // for rounding.
            assertEquals(frames * FRAME / 100, car.lapTimes[0][0], 1);
            frames += drive(s, () -> s.mode == 3);
            assertEquals(frames * FRAME / 100 - car.lapTimes[0][0], car.lapTimes[0][1], 1);
            int ms = frames * FRAME;
            // The total time is shown in ms: 700 frames are 46200 ms, printed as 0:46.200.
            assertTrue(text("mb", "ta0").startsWith(String.format("完成比赛！用时 0:%02d.%03d", ms / 1000, ms % 1000)));
            assertTrue(car.points > 0);
            // The finish pays the car's points in gold and adds one to the inventory's summed
            // counts.
            assertEquals(gold + car.points, record.gold);
            assertEquals(stones + 1, stones());
            // tap presses, runs one frame and releases, so the screen sees the key during a frame.
            tap(s, FIRE);
            untilMode(64);
            assertEquals(0, menu().trackIndex);
        }
    }

    @Test
    public void d_respawnOnZeroHasACooldown() throws Exception {
        SelectScreen s = race(0, 0);
        RacerCar car = car();
        // 46 frames pass the countdown.
        run(s, 46);
        drive(s, () -> car.waypoint.index > 6);
        Waypoint straight = car.waypoint.previous;
        int budget = car.budget;
        tap(s, ZERO);
        assertRespawned(car, straight);
        assertEquals(budget - 1, car.budget);
        // 15 frames after a respawn, key 0 does nothing and the car keeps its speed; 30 frames
        // later it respawns again, so the cooldown ends in between.
        run(s, 15);
        tap(s, ZERO);
        assertNotEquals(0.0F, car.speed, 0.0F);
        run(s, 30);
        tap(s, ZERO);
        assertRespawned(car, straight);
        quit(s);
    }

    @Test
    public void e_wrongWayRespawnsOnTheLastStraight() throws Exception {
        SelectScreen s = race(0, 0);
        RacerCar car = car();
        // The first waypoint is the straight that the wrong-way respawn returns to.
        Waypoint straight = car.waypoint;
        run(s, 46);
        hold(RIGHT);
        // Held right without the autopilot, the car turns round until wrongWay is set; the respawn
        // clears it a frame later.
        play(s, false, () -> car.wrongWay);
        hold(0);
        assertEquals("逆行！", text("match", "st4"));
        assertRespawned(car, straight);
        run(s, 1);
        assertFalse(car.wrongWay);
        quit(s);
    }

    @Test
    public void f_quitDialogHoldsTheRaceAndBackCloses() throws Exception {
        SelectScreen s = race(0, 0);
        RacerCar car = car();
        int gold = game().recordSlots.gold;
        // The quit question during the countdown holds mode 2. Once closed, the countdown goes on:
        // mode 0 after 30 frames and mode 1 after 20 more.
        run(s, 2);
        tap(s, RIGHT_SOFT);
        run(s, 20);
        assertEquals(2, s.mode);
        assertTrue(shown("mb"));
        assertEquals("是否退出比赛？", text("mb", "ta0"));
        tap(s, RIGHT_SOFT);
        assertFalse(shown("mb"));
        run(s, 30);
        assertEquals(0, s.mode);
        run(s, 20);
        assertEquals(1, s.mode);
        // The question holds the car still in the race too; RIGHT then FIRE takes its other button
        // and the race goes on in mode 1.
        tap(s, RIGHT_SOFT);
        Config at = car.position.copy();
        run(s, 5);
        assertEquals(0.0F, VecMath.subtract(car.position, at).length(), 0.0F);
        tap(s, RIGHT);
        tap(s, FIRE);
        assertEquals(1, s.mode);
        run(s, 5);
        assertTrue("the race goes on", VecMath.subtract(car.position, at).length() > 0.0F);
        quit(s);
        // Quitting a race pays no gold.
        assertEquals(gold, game().recordSlots.gold);
    }

    private static void newGame() throws Exception {
        toCover();
        to(FIRE, 16);
        to(FIRE, 17);
        to(FIRE, 18);
        to(FIRE, 19);
        to(FIRE, 112);
        inGame = true;
    }

    /** Presses the key until the menu reaches the mode (keys are ignored while pages slide). */
    private static void to(int code, int mode) throws Exception {
        // Up to 40 presses, four frames apart, as keys are ignored while pages slide; untilMode
        // then fails if the mode never came.
        for (int i = 0; i < 40 && !(game().state == 10 && game().screen.mode == mode); i++) {
            key(code);
            frames(4);
        }
        untilMode(mode);
    }

    private static RacerCar car() {
        // During a race the record's current object is the player's car.
        return (RacerCar) game().recordSlots.current;
    }

    private static int stones() {
        int sum = 0;
        for (int i = 0; i < game().recordSlots.count; i++) {
            // Sums column 1 of the first count inventory rows.
            sum += game().recordSlots.inventory[i][1];
        }
        return sum;
    }

    /** Pauses the game and starts a free race of the test's own, driven frame by frame. */
    private static SelectScreen race(int track, int option) throws Exception {
        if (!inGame) {
            newGame();
        }
        until("the menu", () -> game().state == 10 && game().screen instanceof BookScreen);
        // The game is paused so that only the test's onEvent calls advance the race; the old
        // screen is reset before being replaced.
        synchronized (App.getInstance().buffer) {
            game().pause();
        }
        game().screen.reset();
        direct = new SelectScreen();
        game().screen = direct;
        // Data {3, 0, track, option} starts a free race, which handleData must accept.
        assertTrue(direct.handleData(new byte[] {3, 0, (byte) track, (byte) option}));
        // An off-screen 320x240 image, the size of the emulated display, for the screen to draw
        // into.
        direct.graphics = Image.createImage(320, 240).getGraphics();
        return direct;
    }

    private static void run(SelectScreen s, int frames) {
        for (int i = 0; i < frames; i++) {
            s.onEvent(FRAME);
        }
    }

    private static void tap(SelectScreen s, int code) {
        s.press(code);
        run(s, 1);
        s.release(code);
    }

    /** Runs frames until done, steering with the autopilot if asked; returns the frames run. */
    private static int play(SelectScreen s, boolean steer, BooleanSupplier done) {
        int frames = 0;
        for (; !done.getAsBoolean(); frames++) {
            // 3000 frames of 66 ms, about 198 s of race time, bound the loop.
            assertTrue("the race went on too long", frames < 3000);
            if (steer) {
                steer();
            }
            run(s, 1);
        }
        return frames;
    }

    private static int drive(SelectScreen s, BooleanSupplier done) {
        int frames = play(s, true, done);
        // Releases the autopilot's key so later frames run without steering.
        hold(0);
        return frames;
    }

    /** Steers with the autopilot, by the player's keys, until done (a lap takes some 15 s). */
    private static void drive(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms while the game runs the race; 60 s bounds it.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("the race went on too long", System.currentTimeMillis() < end);
            steer();
        }
        hold(0);
    }

    /** Moves a menu cursor, giving each slide time to end. */
    private static void turn(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
            frames(10);
        }
    }

    /**
     * The right soft key opens the question, five frames let it show, and fire confirms it, back
     * to page 64.
     */
    private static void quit(SelectScreen s) throws Exception {
        tap(s, RIGHT_SOFT);
        run(s, 5);
        tap(s, FIRE);
        untilMode(64);
    }

    private static void assertRespawned(RacerCar car, Waypoint straight) {
        // A respawned car stands on the straight's waypoint, stopped, within 0.01 of its middle
        // and facing its forward (dot product 1).
        assertSame(straight, car.waypoint);
        assertEquals(0.0F, car.speed, 0.0F);
        assertEquals(0.0F, VecMath.subtract(car.position, straight.middle).length(), 0.01F);
        assertEquals(1.0F, car.heading.dot(straight.forward), 0.001F);
    }

    /** Holds left or right towards the middle of this piece, or of the next one once close. */
    private static void steer() {
        RacerCar car = car();
        Waypoint w = car.waypoint;
        Config d = VecMath.subtract(w.middle, car.position);
        // Look-ahead distance: 25 past waypoint 6, 2 before.
        float ahead = w.index > 6 ? 25 : 2;
        // When this piece's middle is behind or within the look-ahead, it aims at the next piece's
        // middle, or the previous one in reverse.
        if (d.dot(car.heading) < ahead || d.length() < ahead) {
            d = VecMath.subtract((car.gear.isReverse() ? w.previous : w.next).middle, car.position);
        }
        // The signed angle from heading to target in the x-z plane, from the cross and dot
        // products. Above 6 degrees holds RIGHT, below -6 holds LEFT, and between them no key; a
        // target dead ahead gives 0.
        double angle = Math.toDegrees(Math.atan2(d.z * car.heading.x - d.x * car.heading.z, d.dot(car.heading)));
        hold(angle > 6 ? RIGHT : angle < -6 ? LEFT : 0);
    }

    private static void hold(int code) {
        // Only a change is sent, releasing the old key before pressing the new, so one key at most
        // is held.
        if (held != code) {
            send(held, false);
            send(code, true);
            held = code;
        }
    }

    private static void send(int code, boolean down) {
        // Code 0 stands for no key and sends nothing.
        if (code == 0) {
            return;
        }
        // Once race has set direct, keys go to that screen; before that they go through App as the
        // player's.
        if (direct != null) {
            if (down) {
                direct.press(code);
            } else {
                direct.release(code);
            }
        } else if (down) {
            App.getInstance().keyPressed(code);
        } else {
            App.getInstance().keyReleased(code);
        }
    }
}
