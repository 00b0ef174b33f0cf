package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.arzuros.ArzurosEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuildTest {
    @BeforeEach
    void reset() {
        ActionsTest.fromSpawn();
    }

    private static <T extends LivingEntity> T only(Class<T> type) {
        List<T> found = Started.onServer(() -> Started.HOST.level.m_45976_(type, new AABB(-200, 0, -200, 200, 200, 200)));
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    void aContractFromHinoaIsRewardedWhenItsQuarryIsSlain() {
        BlockPos root = new BlockPos(4, 64, -2);
        try {
            String out = Started.run("/look 0 0", "/give mhr:quest_board", "/useon 4 63 -2 up", "/give mhr:guild_invitation", "/useon 4 64 -2 north",
                    "/summon mhr:arzuros 0 64 3", "/interact @e[type=mhr:hinoa,limit=1]", "/button 1");
            assertTrue(out.contains("Button 1 of GuildMenu: true"), out);
            ArzurosEntity quarry = only(ArzurosEntity.class);
            // A single blow both credits and slays the quarry.
            Started.onServer(() -> { quarry.m_21153_(1); return null; });
            out = Started.run("/give minecraft:air", "/look 0 10", "/attack @e[type=mhr:arzuros,limit=1]", "/tick 20", "/button 1001", "/show @s");
            assertTrue(!quarry.m_6084_() && out.contains("Button 1001 of GuildMenu: true") && out.contains("2 tranq_bomb"), out);
        } finally {
            Started.run("/tick 3", "/button 1002");
            Started.onServer(() -> {
                Started.HOST.player.m_6915_();
                Started.HOST.level.m_7731_(root, Blocks.f_50016_.m_49966_(), 3);
                return null;
            });
        }
    }

    @Test
    void aMonstersBossBarFollowsItsHealthOnTheHuntersScreen() {
        String out = Started.run("/summon mhr:valstrax 0 64 -6", "/show @s");
        assertTrue(out.contains("boss bars [entity.mhr.valstrax 1.00]"), out);
        ValstraxAssaultEntity valstrax = only(ValstraxAssaultEntity.class);
        Started.onServer(() -> { valstrax.m_21153_(valstrax.m_21233_() / 2); return null; });
        out = Started.run("/tick 1", "/show @s");
        assertTrue(out.contains("boss bars [entity.mhr.valstrax 0.50]"), out);
        Started.onServer(() -> { valstrax.m_146870_(); return null; });
        assertTrue(Started.run("/show @s").contains("boss bars []"));
    }
}
