package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.armor.ArmorSkills;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The armor catalogue's skills as the worn pieces give them. */
class ArmorTest {
    @BeforeEach
    void reset() {
        ActionsTest.fromSpawn();
    }

    @AfterEach
    void leaveAsFound() {
        HunterDataTest.leaveAsFound();
    }

    /** Health and red health after a hit of 8, once the wait and then the given ticks have run. */
    private static float[] afterHit(int ticks) {
        var player = Started.HOST.player;
        Started.onServer(() -> {
            player.m_143403_(GameType.SURVIVAL);
            player.m_21153_(20);
            player.f_19802_ = 0;
            return player.m_6469_(player.m_269291_().m_269425_(), 8);
        });
        Started.run("/tick 60");
        float waited = player.m_21223_();
        Started.run("/tick " + ticks);
        return new float[] {waited, player.m_21223_(), ArmorSkills.recoverable(player)};
    }

    @Test
    void redHealthWaitsThenReturnsFasterWithRecoverySpeed() {
        float[] bare = afterHit(60);
        // Half the hit stays red; nothing returns during the wait, then a fifth of a point a second.
        assertEquals(12, bare[0], 1e-3);
        assertEquals(16, bare[1] + bare[2], 1e-3);
        assertTrue(bare[1] > 12 && bare[1] <= 12.6F + 1e-3, String.valueOf(bare[1]));
        HunterDataTest.wear("khezu_s");
        // Recovery Speed 2 of the Khezu set returns it every 6 ticks: ten times in 60.
        float[] worn = afterHit(60);
        assertEquals(12, worn[0], 1e-3);
        assertEquals(14, worn[1], 0.21);
    }
}
