/*
 * Drives the cover's help and about entries with key presses through Harness and checks what their
 * pages show. The help entry has eight pages. Pages one to four fill the about page's text area,
 * five to seven fill three rows of the tuto page, and the eighth shows a single row. Both entries
 * return to the cover by the right soft key, with the wheel still on the entry just left. drawn
 * lets a page's lines be compared with its backslash-split text: it paints into a Graphics that
 * only records strings, under App's buffer lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class HelpTest {
    /**
     * Text ids of help pages one to four, indexed by step minus one.
     */
    private static final int[] PAGE_TEXTS = {226, 290, 291, 292};

    @Test
    public void helpStepsThroughEightPagesAndAboutBothReturnToTheCover() throws Exception {
        Harness.toCover();
        // Two presses right move the cover's wheel to the entry that opens mode 2.
        Harness.keys(Harness.RIGHT, 2);
        Harness.key(Harness.FIRE);
        Harness.untilMode(2);
        // The title element st5 shows text 3 on both entries, and st4 is hidden while a page is
        // open; backToTheCover checks it shows again.
        assertEquals(Entity.getText(3), Harness.text("g0", "st5"));
        assertFalse(GameScreen.getPage("g0").getChild("st4").visible);
        for (int step = 1; step <= 8; step++) {
            assertEquals(step, Harness.menu().tutorialStep);
            assertEquals(step > 4, Harness.shown("tuto"));
            if (step <= 4) {
                assertBrokenAtBackslashes(Entity.getText(PAGE_TEXTS[step - 1]), "about");
            } else if (step < 8) {
                for (int row = 0; row < 3; row++) {
                    // The rows of step s are text ids 202 + 3s to 202 + 3s + 2, so step 5 reads
                    // 217, 218 and 219.
                    assertEquals(Entity.getText(202 + step * 3 + row), Harness.text("tuto", "ta" + row));
                }
            } else {
                assertEquals("无敌加速包能在加速的同时无敌。", Harness.text("tuto", "ta0"));
                // The last page has one line only, so the second row is hidden.
                assertFalse(GameScreen.getPage("tuto").getChild("ta1").visible);
            }
            Harness.key(Harness.RIGHT);
        }
        // The ninth right press leaves the step at 8: the pages stop at the end rather than wrap.
        assertEquals(8, Harness.menu().tutorialStep);
        // Eight left presses from 8 end at 1, so left stops at the first page too, which is back
        // on the about page.
        Harness.keys(Harness.LEFT, 8);
        assertEquals(1, Harness.menu().tutorialStep);
        assertFalse(Harness.shown("tuto"));
        assertEquals(Entity.getText(226), Harness.text("about", "ta0"));
        backToTheCover(2);

        // From the help entry one more press right selects the entry that opens mode 3.
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.FIRE);
        Harness.untilMode(3);
        assertEquals(Entity.getText(3), Harness.text("g0", "st5"));
        assertBrokenAtBackslashes("游戏名称：3D卡丁车2011\\客服电话：010-55501234\\客服Email: service@kart.example", "about");
        backToTheCover(3);
    }

    private static void backToTheCover(int entry) throws Exception {
        Harness.key(Harness.RIGHT_SOFT);
        Harness.untilMode(1);
        // tutorialStep comes back as the number of the entry just left, so the wheel stays on it.
        assertEquals(entry, Harness.menu().tutorialStep);
        assertFalse(Harness.shown("about"));
        assertTrue(GameScreen.getPage("g0").getChild("st4").visible);
        Harness.frames(9);
    }

    // A text area shows its text one line a backslash
    private static void assertBrokenAtBackslashes(String text, String page) {
        Drawable2 area = GameScreen.getPage(page).getChild("ta0");
        assertTrue(Harness.shown(page) && area.visible);
        assertEquals(text, area.text);
        // The strings painted, each kept once by drawn, must equal the text split at each
        // backslash; the regex "\\\\" matches one backslash.
        assertEquals(Arrays.asList(text.split("\\\\")), drawn(area::paint));
    }

    /** The strings a painter draws, each once, in order. */
    static List<String> drawn(Consumer<Graphics> painter) {
        List<String> strings = new ArrayList<>();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                // Only a string's first drawing is kept, so a line painted again on a repaint
                // still counts once.
                if (!strings.contains(s)) {
                    strings.add(s);
                }
            }

            // Colour, font and fill calls do nothing, so only text is recorded.
            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }
        };
        // Holds App's buffer lock while painting, as Harness.restart does while it changes the
        // game's state.
        synchronized (App.getInstance().buffer) {
            painter.accept(g);
        }
        return strings;
    }
}
