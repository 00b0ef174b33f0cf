/*
 * Exercises the Primordial Malzeno on the shared host: its capture bite with bloodblight, its tail
 * cut and carved, its head broken, and riding it with the puppet spider. Part hits go through
 * Started.hit. Carving, slain drops and riding reuse TigrexTest's helpers, so this monster is held
 * to the same checks as the Tigrex.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.primordial_malzeno.PrimordialBloodblight;
import dev.mhr.creature.primordial_malzeno.PrimordialEntity;
import dev.mhr.creature.primordial_malzeno.PrimordialModule;
import dev.mhr.creature.primordial_malzeno.PrimordialTail;
import dev.mhr.creature.tigrex.TigrexModule;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrimordialTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void captureBitesThePlayerWithBloodblight() {
        // The review fight makes the player its target; the capture chain then grabs and drains it.
        String out = Started.run("/mhrreview primordial_malzeno test fight_player",
                "/primordial play @e[type=mhr:primordial_malzeno,limit=1] capture", "/tick 40");
        // Stops the review fight once the 40 ticks have run. The assertions below then read the
        // player as the capture left it.
        Started.run("/mhrreview primordial_malzeno stop");
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), out);
        // Lost health alone could come from any hit; the bloodblight check ties the damage to the
        // capture's bite.
        assertTrue(PrimordialBloodblight.active(Started.HOST.player), out);
    }

    @Test
    void itsCutTailIsCarvedAndSlainItDropsItsFourCarves() {
        Started.creative();
        Started.run("/summon mhr:primordial_malzeno 0 64 10", "/tick 2", "/give mhr:tigrex_greatsword");
        PrimordialEntity malzeno = Started.only(PrimordialEntity.class);
        // A blade's hits on the tail's part until it comes off.
        for (int i = 0; i < 40 && !malzeno.tailCut(); i++) Started.hit(malzeno, 4, 40);
        String out = TigrexTest.carve(Started.only(PrimordialTail.class), "mhr:primordial_malzeno_tail");
        // Exactly one material, either a tail or a scale, must come from one carve of the cut
        // tail.
        assertEquals(1, Started.count(PrimordialModule.MATERIALS.get("tail").get()) + Started.count(PrimordialModule.MATERIALS.get("scale").get()), out);
        // The slain monster yields its four carves once its tail is gone.
        assertEquals(4, TigrexTest.slainDrops(malzeno).size());
    }

    @Test
    void slainWithItsHeadBrokenItDropsItsCarvesAndTheHeadsRoll() {
        Started.creative();
        Started.run("/summon mhr:primordial_malzeno 0 64 10", "/tick 2");
        PrimordialEntity malzeno = Started.only(PrimordialEntity.class);
        // Part 0 is hit for 40, at most 40 times, until bit 0 of brokenMask is set; the mask must
        // then be exactly 1.
        for (int i = 0; i < 40 && (malzeno.brokenMask() & 1) == 0; i++) Started.hit(malzeno, 0, 40);
        assertEquals(1, malzeno.brokenMask());
        // Five drops here against four in the tail test: the broken head adds one.
        assertEquals(5, TigrexTest.slainDrops(malzeno).size());
    }

    @Test
    void thePuppetSpiderReadiesItAndItsRiderSteersItAndStrikesAMonster() {
        Started.creative();
        Started.run("/summon mhr:primordial_malzeno 0 64 8", "/tick 2");
        PrimordialEntity malzeno = Started.only(PrimordialEntity.class);
        TigrexTest.spiderAndMount(malzeno, "mhr:primordial_malzeno", 0);
        // The rider steers the monster and strikes a Tigrex before dismounting.
        TigrexTest.steerStrikeAndDismount(malzeno, TigrexModule.ENTITY.get(), 7);
    }
}
