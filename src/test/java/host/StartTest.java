/*
 * Smoke tests of the host itself: that the mod loads, that typed commands run in a live world and
 * print their results, and that /give keeps stacks already held and empties the hand when given
 * air.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.entity.KhezuEntity;
import java.util.List;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void modLoadsAndAWorldRunsTypedCommands() {
        String out = Started.run("/summon mhr:khezu 0 64 5", "/tick 40", "/show @e[type=mhr:khezu,limit=1]");
        // Searches a box 100 blocks wide around the origin, so the summoned Khezu is found even if
        // it wandered during the 40 ticks.
        List<KhezuEntity> khezu = Started.HOST.level.m_45976_(KhezuEntity.class, new AABB(-50, 0, -50, 50, 200, 50));
        assertEquals(1, khezu.size(), out);
        assertEquals(Mhr.KHEZU.get(), khezu.get(0).m_6095_());
        // The output must hold both the summon's report and the health line that /show prints.
        assertTrue(out.contains("Summoned mhr:khezu"), out);
        assertTrue(out.contains("health"), out);
    }

    /** /give keeps the stack held before, of the same item too, in the pack; given air empties the hand. */
    @Test
    void aGiveKeepsTheHeldStackAndAirEmptiesTheHand() {
        Started.run("/give minecraft:cod 3", "/give minecraft:cod 2", "/give minecraft:air");
        // 3 + 2 = 5 cod, so both stacks survive the later gives.
        assertEquals(5, Started.count(Items.f_42526_));
        assertTrue(Started.HOST.player.m_21205_().m_41619_());
    }
}
