package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.primordial_malzeno.PrimordialBloodblight;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrimordialTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void captureBitesThePlayerWithBloodblight() {
        // The review fight makes the player its target; the capture chain then grabs and drains it.
        String out = Started.run("/mhrreview primordial_malzeno test fight_player",
                "/primordial play @e[type=mhr:primordial_malzeno,limit=1] capture", "/tick 40");
        Started.run("/mhrreview primordial_malzeno stop");
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), out);
        assertTrue(PrimordialBloodblight.active(Started.HOST.player), out);
    }
}
