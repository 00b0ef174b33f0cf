/*
 * Summons or uses each endemic creature or item through host commands, then checks the effect on
 * the player's attack, stamina cap and wirebug stock, or on a monster's riding readiness and
 * target.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.endemic.EndemicLife;
import dev.mhr.endemic.StinkminkLure;
import dev.mhr.hunter.HunterStamina;
import dev.mhr.hunting.RideControllers;
import dev.mhr.wirebug.Wirebugs;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Endemic life, from the summon to its effect on the player or a monster. */
class EndemicTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void spiribirdsRaiseTheirStatAndTheStaminaCap() {
        double attack = Started.HOST.player.m_21133_(Attributes.f_22281_);
        float stamina = HunterStamina.maximum(Started.HOST.player);
        String out = Started.run("/summon mhr:red_spiribird 1 64 1", "/summon mhr:yellow_spiribird 0 64 1", "/tick 1",
                "/interact @e[type=mhr:red_spiribird,limit=1]", "/interact @e[type=mhr:yellow_spiribird,limit=1]");
        // With both spiribirds taken, attack must rise by exactly 0.2 and the stamina maximum by
        // 3, each to within 1e-6.
        assertEquals(attack + 0.2, Started.HOST.player.m_21133_(Attributes.f_22281_), 1e-6, out);
        assertEquals(stamina + 3, HunterStamina.maximum(Started.HOST.player), 1e-6, out);
    }

    @Test
    void theWildWirebugAddsAThirdStock() {
        int stock = Wirebugs.state(Started.HOST.player).available();
        String out = Started.run("/summon mhr:wild_wirebug 1 64 1", "/tick 1", "/interact @e[type=mhr:wild_wirebug,limit=1]");
        // One wild wirebug raises the slot count to 3 and adds a single available stock to what
        // was there before.
        assertEquals(3, Wirebugs.state(Started.HOST.player).slots(), out);
        assertEquals(stock + 1, Wirebugs.state(Started.HOST.player).available(), out);
    }

    @Test
    void thePuppetSpiderReadiesTheAimedMonsterForRiding() {
        // A creative player is no target, so the Barroth stays free.
        Started.creative();
        // /look 0 0 aims the player at the Barroth summoned seven blocks away along z before the
        // puppet spider is used on it.
        String out = Started.run("/summon mhr:barroth 0 64 7", "/tick 5", "/look 0 0", "/give mhr:puppet_spider", "/use");
        assertTrue(RideControllers.of(Started.only(BarrothEntity.class)).ready(), out);
    }

    @Test
    void theStinkminkScentLuresAMonsterToThePlayer() {
        // The scent is applied before the Khezu exists, 16 blocks away; ten ticks later its lure
        // owner and its m_5448_ must both be the player.
        String out = Started.run("/give mhr:stinkmink", "/use", "/summon mhr:khezu 0 64 16", "/tick 10");
        assertTrue(Started.HOST.player.m_21023_(EndemicLife.SCENT.get()), out);
        assertSame(Started.HOST.player, StinkminkLure.owner(Started.only(KhezuEntity.class)), out);
        assertSame(Started.HOST.player, Started.only(KhezuEntity.class).m_5448_(), out);
    }
}
