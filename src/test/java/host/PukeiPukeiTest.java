package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.pukei_pukei.PukeiPoison;
import dev.mhr.creature.pukei_pukei.PukeiPukeiEntity;
import dev.mhr.creature.pukei_pukei.PukeiPukeiModule;
import java.util.List;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PukeiPukeiTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void itsSpitPoisonsThePlayerAndClouds() {
        // Eight blocks south of the player, facing it, with the AI held so only the spit plays.
        PukeiPukeiEntity pukei = Started.onServer(() -> {
            PukeiPukeiEntity p = PukeiPukeiModule.ENTITY.get().m_20615_(Started.HOST.level);
            p.m_6034_(0.5, 64, 8.5);
            p.m_146922_(180);
            p.f_20883_ = 180;
            Started.HOST.level.m_7967_(p);
            return p;
        });
        Started.run("/tick 2");
        assertTrue(Started.onServer(() -> {
            pukei.m_21557_(true);
            pukei.m_6710_(Started.HOST.player);
            return pukei.startAction("spit_prepare");
        }));
        String out = Started.run("/tick 40", "/show @p");
        assertTrue(Started.HOST.player.m_21223_() <= 14, out);
        assertTrue(Started.HOST.player.m_21023_(MobEffects.f_19614_), out);
        List<PukeiPoison> poison = Started.HOST.level.m_45976_(PukeiPoison.class, new AABB(-50, 0, -50, 50, 200, 50));
        assertEquals(1, poison.size());
        assertEquals(1, poison.get(0).stage());
    }
}
