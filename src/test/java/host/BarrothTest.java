package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.combat.Blights;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BarrothTest {
    /** The player stands at the spawn, looking along +z, where the Barroth is summoned. */
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void provokedItThrowsMudThatHurtsAndWaterblightsThePlayer() {
        String out = Started.run("/summon mhr:barroth 0 64 3", "/tick 2", "/attack @e[type=mhr:barroth,limit=1]");
        for (int tick = 0; tick < 400 && !Blights.has(Started.HOST.player, Blights.Type.WATER); tick++)
            Started.run("/tick 1");
        out += Started.run("/show @p");
        assertTrue(Blights.has(Started.HOST.player, Blights.Type.WATER), out);
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), out);
    }
}
