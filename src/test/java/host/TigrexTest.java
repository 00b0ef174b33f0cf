package host;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.creature.tigrex.TigrexEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TigrexTest {
    @BeforeEach
    void reset() {
        Started.reset();
        standPlayer();
    }

    /** A hit leaves the player launched and getting up for a while: the world runs on until that ends. */
    @AfterEach
    void settle() {
        Started.reset();
        standPlayer();
        Started.run("/tick 100");
        standPlayer();
    }

    /** The player back on its spawn, still and without input, as the other tests expect it. */
    static void standPlayer() {
        Started.onServer(() -> {
            Started.HOST.player.m_6034_(0.5, 64, 0.5);
            Started.HOST.player.m_20256_(Vec3.f_82478_);
            Started.HOST.player.m_21564_(0F);
            Started.HOST.player.m_21570_(0F);
            return null;
        });
    }

    @Test
    void aTigrexAheadRoarsThePlayerStunnedThenHurtsItWithItsMoves() {
        Started.run("/summon mhr:tigrex 0 64 -7");
        TigrexEntity tigrex = Started.onServer(() -> {
            TigrexEntity t = Started.HOST.level.m_45976_(TigrexEntity.class, new AABB(-50, 0, -50, 50, 200, 50)).get(0);
            // Its choices are weighted draws: a fixed seed makes the fight replay alike.
            t.m_217043_().m_188584_(12L);
            return t;
        });
        boolean stunned = false;
        for (int tick = 0; tick < 600 && Started.HOST.player.m_21223_() >= Started.HOST.player.m_21233_(); tick++) {
            Started.run("/tick");
            stunned |= Started.HOST.player.m_21124_(Mhr.ROAR_STUN.get()) != null;
        }
        assertTrue(stunned, "the roar stuns the player");
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), "a move hurts the player");
        assertSame(tigrex, Started.HOST.player.m_21188_());
    }
}
