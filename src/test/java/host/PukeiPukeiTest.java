/*
 * Checks that the Pukei-Pukei's spit hurts and poisons the player and leaves a poison cloud. Its
 * AI is turned off and it is aimed at the player before spit_prepare is started directly, so no
 * other move can interfere.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.pukei_pukei.PukeiPoison;
import dev.mhr.creature.pukei_pukei.PukeiPukeiEntity;
import dev.mhr.creature.pukei_pukei.PukeiPukeiModule;
import net.minecraft.world.effect.MobEffects;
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
        PukeiPukeiEntity pukei = Started.put(PukeiPukeiModule.ENTITY.get(), 0.5, 8.5, p -> {
            p.m_146922_(180);
            // Both angles are set to 180, which faces north toward the player at z 0.5.
            p.f_20883_ = 180;
        });
        Started.run("/tick 2");
        assertTrue(Started.onServer(() -> {
            pukei.m_21557_(true);
            pukei.m_6710_(Started.HOST.player);
            return pukei.startAction("spit_prepare");
        }));
        String out = Started.run("/tick 40", "/show @p");
        // At least 6 of the player's 20 health must be gone.
        assertTrue(Started.HOST.player.m_21223_() <= 14, out);
        assertTrue(Started.HOST.player.m_21023_(MobEffects.f_19614_), out);
        // The single cloud must be at stage 1 after 40 ticks.
        assertEquals(1, Started.only(PukeiPoison.class).stage());
    }
}
