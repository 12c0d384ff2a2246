/*
 * Checks the Chinese texts: numbered placeholders take the argument of their number, so {10, 5, 2}
 * comes out in the order 2, 5, 10; number, nested-text and two-text forms fill in; and text 2
 * comes back unchanged when given a number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest {
    @Test
    public void placeholdersTakeTheArgumentOfTheirNumber() {
        assertTrue(Entity.loadLanguage("chs"));
        assertEquals("生日：3月15日", Entity.getText(9, new int[]{3, 15}));
        assertEquals("需发送2条短信，每条5元，共10元", Entity.getText(179, new int[]{10, 5, 2}));
        assertEquals("比赛金币+20%", Entity.formatNumber(91, 20));
        assertEquals("恭喜获得无敌护盾", Entity.getText(25, Entity.getText(70)));
        assertEquals("白羊草原\\正向赛道", Entity.formatText(239, new String[]{Entity.getText(33), Entity.getText(31)}));
        assertEquals(Entity.getText(2), Entity.formatNumber(2, 7));
    }
}
