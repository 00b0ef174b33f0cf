package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.arzuros.ArzurosEntity;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ArzurosTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void theGrabHurtsStealsTheHoneyAndTheBearEatsIt() {
        String out = Started.run("/mhrreview arzuros test predation");
        ArzurosEntity bear = Started.onServer(() -> {
            Started.HOST.player.m_150109_().m_36054_(new ItemStack(Items.f_42787_, 2));
            return Started.HOST.level.m_45976_(ArzurosEntity.class, new AABB(-1e4, -64, -1e4, 1e4, 320, 1e4)).get(0);
        });
        Set<String> seen = new HashSet<>();
        for (int tick = 0; tick < 140 && !seen.contains("eat"); tick++) {
            Started.run("/tick 1");
            seen.add(bear.action());
        }
        float health = Started.HOST.player.m_21223_();
        ItemStack honey = Started.HOST.player.m_150109_().m_8020_(0);
        Started.run("/mhrreview arzuros stop");
        assertTrue(seen.containsAll(Set.of("grab", "grab_hold", "eat")), out + seen);
        assertEquals(1, honey.m_41613_());
        assertTrue(health < Started.HOST.player.m_21233_(), out);
    }
}
