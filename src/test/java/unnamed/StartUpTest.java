package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void splashLogoCautionSoundAndLoadingLeadToTheCover() throws Exception {
        Harness.toCover();
        KartGame game = Harness.game();
        assertEquals(0, game.soundState[0]);
        assertNotNull(game.stoneData);
        assertEquals(12, game.trackData.length);
        assertTrue(Harness.shown("g0"));
    }
}
