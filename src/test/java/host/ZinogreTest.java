/*
 * Exercises the Zinogre in a started host. Each test summons or places one and drives it with
 * /zinogre commands, hunter swings, items or direct calls made through Started.onServer. The test
 * then ticks the world and checks the Zinogre's action, target and rewards, and what the player
 * suffers. Started.only fetches the summoned ZinogreEntity. The trapping, puppet-spider and
 * mounting tests reuse TigrexTest helpers and pass them the Zinogre's ids.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.combat.Blights;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.creature.zinogre.ZinogreEntity;
import dev.mhr.creature.zinogre.ZinogreModule;
import dev.mhr.weapon.action.HunterActions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ZinogreTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void itsThunderBallHurtsThePlayerWithThunderblight() {
        Started.run("/summon mhr:zinogre 0 64 12", "/zinogre action @e[type=mhr:zinogre,limit=1] thunder_ball");
        ZinogreEntity zinogre = Started.only(ZinogreEntity.class);
        // Ticks one at a time, for at most 100 ticks, and stops as soon as the player's m_21223_
        // drops below m_21233_, so the checks below see the state right after the first hit.
        for (int tick = 0; tick < 100 && Started.HOST.player.m_21223_() >= Started.HOST.player.m_21233_(); tick++) Started.run("/tick");
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_());
        assertSame(zinogre, Started.HOST.player.m_21188_());
        assertTrue(Blights.has(Started.HOST.player, Blights.Type.THUNDER));
    }

    /** Powered, it spends its 2400-tick budget and then discharges by itself. */
    @Test
    void poweredItDischargesOnceItsBudgetRunsOut() {
        // Running 2399 ticks leaves it one tick short of the 2400-tick budget, so it is still
        // powered here and the single /tick below is the one that triggers the discharge.
        Started.run("/summon mhr:zinogre 0 64 30", "/zinogre test @e[type=mhr:zinogre,limit=1] powered", "/tick 2399");
        ZinogreEntity zinogre = Started.only(ZinogreEntity.class);
        assertTrue(zinogre.powered());
        Started.run("/tick");
        assertEquals("discharge", zinogre.action());
        assertFalse(zinogre.powered());
    }

    @Test
    void struckByTheHuntersGreatSwordItTurnsOnThem() {
        Started.run("/summon mhr:zinogre 0 64 4", "/tick 2", "/give mhr:tigrex_greatsword");
        ZinogreEntity zinogre = Started.only(ZinogreEntity.class);
        // Two ticks pass first and m_5448_ must still be null, so the swing below is what turns
        // its target onto the player.
        assertNull(zinogre.m_5448_(), "it leaves a hunter alone until struck");
        Started.swing(HunterActions.X, HunterActions.RELEASE);
        assertTrue(zinogre.m_21223_() < zinogre.m_21233_());
        assertSame(Started.HOST.player, zinogre.m_5448_());
    }

    @Test
    void slainByTheHuntersFirstBlowItLeavesThemItsCarves() {
        ZinogreEntity zinogre = Started.put(ZinogreModule.ENTITY.get(), 0.5, 5.5, z -> z.m_21557_(true));
        // Its m_21153_ is set to 1 on the server thread before the bomb is placed, so that one
        // blast can be the finishing first blow.
        Started.onServer(() -> { zinogre.m_21153_(1); return null; });
        String out = Started.run("/give mhr:small_barrel_bomb", "/useon 0 63 4 up", "/tick 80");
        // Both parts must hold: the Zinogre is no longer m_6084_, and its hunt rewards count the
        // player's m_20148_ as eligible.
        assertTrue(!zinogre.m_6084_() && zinogre.hunt.rewards.eligible(Started.HOST.player.m_20148_()), out);
    }

    @Test
    void trappedAtAFifthOfItsHealthAndTranquilizedTwiceItIsCapturedForItsReward() {
        // The shared TigrexTest helper returns its command output, which is then used as the
        // assertion message.
        String out = TigrexTest.trapAndTranquilize("mhr:zinogre/spawn_egg", ZinogreEntity.class);
        ZinogreEntity zinogre = Started.only(ZinogreEntity.class);
        assertTrue(zinogre.hudCaptured(), out);
        // The captured body is carried off after its sleep, and the reward handed over.
        out = Started.run("/tick 120", "/show @p");
        // After 120 more ticks it must be m_213877_, and /show @p must list both the capture entry
        // and the Zinogre hunting entry.
        assertTrue(zinogre.m_213877_() && out.contains("mhr:hunting/capture") && out.contains("mhr:hunting/zinogre"), out);
    }

    @Test
    void thePuppetSpiderReadiesItAndItsRiderSteersItAndStrikesAMonster() {
        Started.creative();
        Started.run("/summon mhr:zinogre 0 64 6", "/tick 2");
        ZinogreEntity zinogre = Started.only(ZinogreEntity.class);
        TigrexTest.spiderAndMount(zinogre, "mhr:zinogre", 0);
        // TigrexModule.ENTITY supplies the monster that the ridden Zinogre must strike.
        TigrexTest.steerStrikeAndDismount(zinogre, TigrexModule.ENTITY.get(), 4.5);
    }

    @Test
    void enragedMidAttackItRoarsOnceTheAttackIsOver() {
        // Powered and set into punch_left, then ticked once, so an attack is under way when rage
        // is forced below.
        Started.run("/summon mhr:zinogre 0 64 30", "/zinogre test @e[type=mhr:zinogre,limit=1] powered",
                "/zinogre action @e[type=mhr:zinogre,limit=1] punch_left", "/tick");
        ZinogreEntity zinogre = Started.only(ZinogreEntity.class);
        Started.onServer(() -> { zinogre.hunt.forceRage(); return null; });
        // Polls for up to 200 ticks, because the roar is expected only once punch_left has
        // finished, not at the moment rage is forced.
        for (int tick = 0; tick < 200 && !zinogre.action().equals("roar"); tick++) Started.run("/tick");
        assertEquals("roar", zinogre.action());
    }
}
