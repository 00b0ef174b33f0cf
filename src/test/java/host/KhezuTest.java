package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.entity.KhezuEntity;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KhezuTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void theCeilingCatchSeizesHurtsAndThrowsThePlayer() {
        String out = Started.run("/mhrreview khezu test capture_player");
        KhezuEntity khezu = Started.onServer(() -> Started.HOST.level.m_45976_(KhezuEntity.class, new AABB(-1e4, -64, -1e4, 1e4, 320, 1e4)).get(0));
        Set<String> seen = new HashSet<>();
        for (int tick = 0; tick < 200 && !seen.contains("ceiling_throw"); tick++) {
            Started.run("/tick 1");
            seen.add(khezu.action());
        }
        float health = Started.HOST.player.m_21223_();
        Started.run("/mhrreview khezu stop");
        assertTrue(seen.contains("ceiling_catch") && seen.contains("ceiling_throw"), out + seen);
        assertTrue(health < Started.HOST.player.m_21233_(), out);
    }
}
