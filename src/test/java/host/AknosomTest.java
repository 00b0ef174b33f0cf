/*
 * Tests Aknosom through commands run on the host. It covers a forced breath attack, AI choices
 * after being struck, a feedback case, capture after trapping and tranquilizing, and riding; the
 * last two use KhezuTest's helpers.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.aknosom.AknosomEntity;
import dev.mhr.creature.aknosom.AknosomFireball;
import java.util.List;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AknosomTest {
    /**
     * This box spans 400 blocks in x and z and 200 in height, and is used to list every fireball
     * near the spawn.
     */
    private static final AABB WORLD = new AABB(-200, 0, -200, 200, 200, 200);

    @BeforeEach
    void reset() {
        Started.reset();
    }

    /**
     * Summons at x 0, y 64 and the given z, then runs two ticks before Started.only looks the
     * Aknosom up.
     */
    private static AknosomEntity summon(int z) {
        Started.run("/summon mhr:aknosom 0 64 " + z, "/tick 2");
        return Started.only(AknosomEntity.class);
    }

    @Test
    void itsBreathBurnsThePlayer() {
        AknosomEntity aknosom = summon(10);
        Started.run("/aknosom attack @e[type=mhr:aknosom,limit=1] breath_prepare @p");
        // After 32 ticks the attack must still be running and must have launched at least one
        // fireball.
        Started.run("/tick 32");
        assertTrue(aknosom.attacking());
        List<AknosomFireball> fireballs = Started.HOST.level.m_45976_(AknosomFireball.class, WORLD);
        assertFalse(fireballs.isEmpty());
        String out = Started.run("/tick 30", "/show @p");
        // Thirty more ticks pass, and by then the player must be below 20 health.
        assertTrue(Started.HOST.player.m_21223_() < 20, out);
        // The fire it lit goes on hurting the player once a second.
        float hit = Started.HOST.player.m_21223_();
        out += Started.run("/tick 60", "/show @p");
        // Over these 60 ticks, three seconds, the health lost must reach at least 2.
        assertTrue(Started.HOST.player.m_21223_() <= hit - 2, out);
    }

    @Test
    void provokedItChoosesItsOwnMoves() {
        AknosomEntity aknosom = summon(3);
        String out = Started.run("/attack @e[type=mhr:aknosom,limit=1]", "/tick 70");
        assertFalse(aknosom.aiChoices().isEmpty(), out);
    }

    @Test
    void theChargeFeedbackCaseStarts() {
        String out = Started.run("/mhrfeedback test aknosom_charge", "/tick 40", "/mhrfeedback stop");
        assertTrue(out.contains("case=charge"), out);
        // Besides the case's marker, the output must not contain the given message.
        assertFalse(out.contains("长龙车未进入"), out);
    }

    @Test
    void trappedAndHitByTwoThrownTranqBombsWhenWeakItIsCaptured() {
        Started.creative();
        AknosomEntity aknosom = summon(5);
        String out = KhezuTest.weakenAndTrap(aknosom);
        assertTrue(aknosom.hunt.trapped(), out);
        // The two bombs are used 20 ticks apart, then 150 ticks are left for the capture. The
        // output must hold the capture advancement and a reward line such as "3: 1 feather".
        out += Started.run("/give mhr:tranq_bomb 2", "/use", "/tick 20", "/use", "/tick 150", "/show @p");
        assertTrue(aknosom.hunt.captured(), out);
        assertTrue(out.contains("mhr:hunting/capture") && out.matches("(?s).*\\d: \\d (feather|monster_bone_s).*"), out);
    }

    @Test
    void readiedByThePuppetSpiderItCarriesItsRiderWhereverTheRiderSteers() {
        Started.creative();
        AknosomEntity aknosom = summon(5);
        KhezuTest.ride(aknosom, aknosom::action);
    }
}
