/*
 * Drives a Valstrax in the hosted world through Started's command runner and checks the outcome of
 * each behaviour: a forced dragon shot, the engaging roar, a foreleg break, the sticky-ball call
 * and dive, tail cutting and carving, riding, and part damage across intakes. Started.reset() runs
 * before every test, so each one starts from the same world. Several tests reuse TigrexTest's
 * carve, slainDrops, spiderAndMount and steerStrikeAndDismount helpers. Those helpers work at
 * fixed spots near the origin, which is why the Valstrax is summoned at z 10 in those tests.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.combat.ValstraxDragonblight;
import dev.mhr.creature.valstrax.combat.ValstraxMaterials;
import dev.mhr.creature.valstrax.combat.ValstraxTail;
import java.util.List;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ValstraxTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void dragonShotHurtsThePlayerWithDragonblight() {
        // Summoned facing +z, twelve blocks short of the player at the origin.
        String out = Started.run("/summon mhr:valstrax 0 64 -12", "/tick 5", "/mhr_valstrax_move dragon_shot", "/tick 25");
        // The Valstrax was summoned twelve blocks short of the player, so any health loss after
        // the forced move comes from the shot reaching the player.
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), out);
        assertTrue(Started.HOST.player.m_21023_(ValstraxDragonblight.EFFECT.get()), out);
    }

    @Test
    void engagingAHunterItRoarsLongEnoughToStunIt() {
        String out = Started.run("/mhrreview valstrax test combat", "/tick 40");
        // The stun is read before the stop command, so the assertion sees the state at tick 40 and
        // not the state after the case is ended.
        boolean stunned = Started.HOST.player.m_21023_(Mhr.ROAR_STUN.get());
        Started.run("/mhrreview valstrax stop");
        assertTrue(stunned, out);
    }

    @Test
    void aForelegBrokenByTheHuntersBlowsPutsItDown() {
        // The review case breaks the left foreleg with 150-damage blows; its break, not a flinch before it, downs it.
        String out = Started.run("/mhrreview valstrax test foreleg");
        // The stage is taken before stopping the case for the same reason: stopping could change
        // the entity's stage.
        ValstraxAssaultEntity.Stage stage = Started.only(ValstraxAssaultEntity.class).stage();
        Started.run("/mhrreview valstrax stop");
        assertEquals(ValstraxAssaultEntity.Stage.DOWN, stage, out);
    }

    @Test
    void aStickyBallOnAMonsterCallsAValstraxThatDivesOnItAndStays() {
        TigrexEntity lure = Started.put(TigrexModule.ENTITY.get(), 0.5, 6.5, t -> t.m_21557_(true));
        String out = Started.run("/tick 2", "/look 0 5", "/give mhr:valstrax_sticky_ball", "/use", "/tick 5");
        assertTrue(out.contains("message.mhr.valstrax.marked"), out);
        // Health is recorded once the lure is marked, so any later loss is the dive's; the lure's
        // AI is held, so it stays where the dive aims.
        float marked = lure.m_21223_();
        ValstraxAssaultEntity valstrax = null;
        // Polls once a tick, for up to 400 ticks, in a 400-block-wide box, because the called
        // Valstrax arrives from outside the test area; the loop ends as soon as the found one
        // reports its impact complete.
        for (int tick = 0; tick < 400 && (valstrax == null || !valstrax.impactCompleted()); tick++) {
            Started.run("/tick");
            List<ValstraxAssaultEntity> arrived = Started.HOST.level.m_45976_(ValstraxAssaultEntity.class, new AABB(-200, -64, -200, 200, 320, 200));
            if (!arrived.isEmpty()) valstrax = arrived.get(0);
        }
        assertTrue(valstrax != null && valstrax.impactCompleted(), out);
        assertTrue(lure.m_21223_() < marked, "the dive lands on the lured monster");
        // Forty more ticks show the called Valstrax neither dies nor is removed once its dive is
        // over.
        Started.run("/tick 40");
        assertTrue(valstrax.m_6084_() && !valstrax.m_213877_(), "the called Valstrax stays to fight");
    }

    @Test
    void aValstraxWhoseDiveKillsTheLuredZombieCarriesOnAndStays() {
        // The dive kills the zombie, yet the Valstrax must still be found after 300 ticks with its
        // impact complete.
        String out = Started.run("/summon minecraft:zombie 0 64 6", "/tick 2", "/look 0 5", "/give mhr:valstrax_sticky_ball", "/use", "/tick 300");
        assertTrue(Started.only(ValstraxAssaultEntity.class).impactCompleted(), out);
    }

    @Test
    void itsCutTailIsCarvedAndSlainItDropsItsCarvesAndBrokenParts() {
        Started.creative();
        Started.run("/summon mhr:valstrax 0 64 10", "/tick 2", "/give mhr:tigrex_greatsword");
        ValstraxAssaultEntity valstrax = Started.only(ValstraxAssaultEntity.class);
        // A blade's hits on the tail's part until it comes off.
        for (int i = 0; i < 40 && Started.HOST.level.m_45976_(ValstraxTail.class, new AABB(-50, 0, -50, 50, 200, 50)).isEmpty(); i++)
            Started.hit(valstrax, 6, 40);
        String out = TigrexTest.carve(Started.only(ValstraxTail.class), "mhr:valstrax_tail");
        // Carving the cut tail gives exactly one item, either a tail or a scale.
        assertEquals(1, Started.count(ValstraxMaterials.TAIL.get()) + Started.count(ValstraxMaterials.SCALE.get()), out);
        int drops = TigrexTest.slainDrops(valstrax).size();
        // Four carves, and a roll for each part the slaying blow or earlier hits broke.
        assertEquals(4 + Integer.bitCount(valstrax.brokenParts()), drops);
    }

    @Test
    void thePuppetSpiderReadiesItAndItsRiderSteersItAndStrikesAMonster() {
        Started.creative();
        Started.run("/summon mhr:valstrax 0 64 10", "/tick 2");
        ValstraxAssaultEntity valstrax = Started.only(ValstraxAssaultEntity.class);
        // Its body stands above a hunter's eyes: the spider is thrown up at it.
        TigrexTest.spiderAndMount(valstrax, "mhr:valstrax", -20);
        // The struck Tigrex is placed 7 blocks south of the mount, one more than for a mounted
        // Tigrex, to match the Valstrax's leap.
        TigrexTest.steerStrikeAndDismount(valstrax, TigrexModule.ENTITY.get(), 7);
    }

    @Test
    void partDamageInACompletedIntakeLeavesTheNextIntakeItsFull60() {
        Started.creative();
        Started.run("/summon mhr:valstrax 0 64 10", "/tick 2");
        ValstraxAssaultEntity valstrax = Started.only(ValstraxAssaultEntity.class);
        // Two intakes that complete, each taking under 60 part damage (head, then a foreleg), together more.
        for (int intake = 0; intake < 2; intake++) {
            // Each round forces the intake from its start, so both rounds begin alike.
            Started.onServer(() -> { valstrax.restPose(ValstraxAssaultEntity.Stage.INTAKE_START); return null; });
            Started.run("/tick 45");
            // Round 0 hits part 1 and round 1 hits part 4; the assertion after it shows the hit
            // did not end the intake, so damage left over from the first intake is not counted
            // against the second.
            Started.hit(valstrax, intake == 0 ? 1 : 4, 100);
            assertEquals(ValstraxAssaultEntity.Stage.INTAKE, valstrax.stage(), "intake " + intake);
            // One hundred ticks let the intake finish before the next round starts.
            Started.run("/tick 100");
        }
    }
}
