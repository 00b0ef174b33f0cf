/*
 * Sends a roll request over RollNetwork's channel from inside Started.onServer, then ticks the
 * host to check the player's movement and a stamina cost that refills.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.dodge.HunterRoll;
import dev.mhr.dodge.RollNetwork;
import dev.mhr.hunter.HunterStamina;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dodge roll, requested as its client sends it over the mod's channel. */
class DodgeTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void aRollMovesThePlayerAndSpendsStaminaThatRecovers() {
        Started.run("/tick 60");
        float stamina = HunterStamina.value(Started.HOST.player);
        double x = Started.HOST.player.m_20185_();
        Started.onServer(() -> {
            RollNetwork.CHANNEL.sendToServer(new RollNetwork.Request(90));
            return null;
        });
        assertTrue(HunterRoll.active(Started.HOST.player));
        // The roll is active and its 15 stamina are spent as soon as the request is handled,
        // before any tick runs.
        assertEquals(stamina - 15, HunterStamina.value(Started.HOST.player), 1e-4);
        String out = Started.run("/tick 20", "/show @s");
        assertFalse(HunterRoll.active(Started.HOST.player), out);
        // Twenty ticks later the roll has ended and the player sits three blocks toward negative
        // x, within 0.2.
        assertEquals(x - 3, Started.HOST.player.m_20185_(), 0.2, out);
        out = Started.run("/tick 30", "/show @s");
        assertEquals(stamina, HunterStamina.value(Started.HOST.player), 1e-4, out);
    }
}
