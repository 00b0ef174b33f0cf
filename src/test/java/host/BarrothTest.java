/*
 * Tests Barroth on the host. It covers mud throws that waterblight the player, rolling in placed
 * mud to restore its coat, the roar's stun and freezing and resuming a pose. It also covers
 * breaking an arm with Great Sword slashes and capturing it for rewards, a site marker housing a
 * resident, and riding. The mud coat is read as a mask in which 127 sets all seven low bits and
 * bit 3 goes with the broken arm.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.combat.Blights;
import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.barroth.world.BarrothSites;
import dev.mhr.weapon.action.ActionNetwork;
import dev.mhr.weapon.action.HunterActions;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BarrothTest {
    /** The player stands at the spawn, looking along +z, where the Barroth is summoned. */
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void provokedItThrowsMudThatHurtsAndWaterblightsThePlayer() {
        String out = Started.run("/summon mhr:barroth 0 64 3", "/tick 2", "/attack @e[type=mhr:barroth,limit=1]");
        // Waits up to 400 ticks for the blight, and the health check follows once it has been
        // applied.
        for (int tick = 0; tick < 400 && !Blights.has(Started.HOST.player, Blights.Type.WATER); tick++)
            Started.run("/tick 1");
        out += Started.run("/show @p");
        assertTrue(Blights.has(Started.HOST.player, Blights.Type.WATER), out);
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), out);
    }

    @Test
    void strippedOfItsMudItRollsInMudPlacedNearAndItsCoatReturns() {
        String barroth = "@e[type=mhr:barroth,limit=1]";
        // Mud goes on top of the block at (2, 63, 6), two blocks beside the Barroth, before its
        // coat is cleared. Thirty ticks later its action must be mud_roll.
        String out = Started.run("/summon mhr:barroth 0 64 6", "/tick 2", "/give minecraft:mud", "/useon 2 63 6 up",
                "/barroth clear_mud " + barroth, "/tick 30", "/barroth status " + barroth);
        assertTrue(out.contains("action=mud_roll"), out);
        out += Started.run("/tick 120", "/barroth status " + barroth);
        // 127 means all seven low mask bits are set, so after 120 more ticks the whole coat is
        // back.
        assertEquals(127, Started.only(BarrothEntity.class).mudMask(), out);
    }

    @Test
    void itsRoarLastsToItsStun() {
        String out = Started.run("/summon mhr:barroth 0 64 -8", "/tick 2", "/barroth play @e[type=mhr:barroth,limit=1] roar", "/tick 30");
        assertTrue(Started.HOST.player.m_21023_(Mhr.ROAR_STUN.get()), out);
    }

    @Test
    void aPoseFrozenDuringItsDemoThenResumedGivesItsAiBack() {
        String barroth = "@e[type=mhr:barroth,limit=1]";
        // Walk is played, frozen at 5 and resumed in one run. Two ticks later the checked flag on
        // the Barroth must be clear.
        String out = Started.run("/summon mhr:barroth 0 64 6", "/tick 2", "/barroth play " + barroth + " walk",
                "/barroth freeze " + barroth + " walk 5", "/barroth resume " + barroth, "/tick 2");
        assertFalse(Started.only(BarrothEntity.class).m_21525_(), out);
    }

    @Test
    void slashesBreakAnArmWhoseTableJoinsTheCaptureRewards() {
        Started.creative();
        // Held still, facing the hunter, within a Great Sword's reach.
        Started.run("/summon mhr:barroth 0 64 3", "/tick 2", "/give mhr:khezu_greatsword");
        BarrothEntity barroth = Started.only(BarrothEntity.class);
        Started.onServer(() -> {
            // It is held still at (0.5, 64, 3.5) with both yaw values at 180, facing the player at
            // the spawn. The flag set here is cleared again after the loop.
            barroth.m_21557_(true);
            barroth.m_6034_(0.5, 64, 3.5);
            barroth.m_146922_(180);
            barroth.f_20883_ = 180;
            for (int slash = 0; slash < 30 && barroth.brokenMask() == 0; slash++) {
                // Each slash is a press of X followed by its release, both sent as action
                // requests. After that, 60 server steps run from inside this server block.
                for (int action : new int[] {HunterActions.X, HunterActions.RELEASE})
                    ActionNetwork.CHANNEL.sendToServer(new ActionNetwork.Request(action, 0, 0));
                for (int tick = 0; tick < 60; tick++) Started.HOST.server.m_5705_(() -> true);
                // After the first slash the coat must still be full at 127.
                if (slash == 0) assertEquals(127, barroth.mudMask(), "the mud coat soaks a slash");
                // Health is refilled after each slash so the slashing never kills it. The loop
                // ends once any part breaks or after 30 slashes.
                barroth.m_21153_(barroth.m_21233_());
            }
            // It is left at a fifth of its health so that the capture below can work.
            barroth.m_21153_(barroth.m_21233_() * 0.2F);
            barroth.m_21557_(false);
            return null;
        });
        // 1 << 3 is 8, so only the arm's bit is broken, and that same bit must be gone from the
        // mud mask.
        assertEquals(1 << 3, barroth.brokenMask());
        assertEquals(0, barroth.mudMask() & 1 << 3, "the slashes strip the arm's mud");
        // The hand is emptied, the view looks down 20 degrees, and the shock trap goes on top of
        // the block at (0, 63, 3), the Barroth's cell.
        String out = Started.run("/give minecraft:air", "/look 0 20", "/give mhr:shock_trap", "/useon 0 63 3 up", "/tick 40");
        out += Started.run("/give mhr:tranq_bomb 2", "/use", "/tick 20", "/use", "/tick 20", "/show @p");
        assertTrue(barroth.hunt.captured(), out);
        // Two capture rolls, and the broken right arm's monster bone.
        int rewards = Started.onServer(() -> {
            // Adds up the counts of every inventory stack whose item name is one of the three
            // listed, whichever slot it is in.
            int n = 0;
            var pack = Started.HOST.player.m_150109_();
            for (int slot = 0; slot < pack.m_6643_(); slot++)
                if (List.of("monster_bone_s", "leather", "clay_ball").contains(pack.m_8020_(slot).m_41720_().toString())) n += pack.m_8020_(slot).m_41613_();
            return n;
        });
        assertEquals(3, rewards, out);
    }

    @Test
    void aSiteAnchorHousesOneResident() {
        // The marker is placed at (-20, 61, 40). After 200 ticks the Barroth that Started.only
        // finds must carry the BarrothSiteResident flag in its persistent data.
        Started.onServer(() -> Started.HOST.level.m_7731_(new BlockPos(-20, 61, 40), BarrothSites.MARKER.get().m_49966_(), 3));
        Started.run("/tick 200");
        assertTrue(Started.only(BarrothEntity.class).getPersistentData().m_128471_("BarrothSiteResident"));
    }

    @Test
    void readiedByThePuppetSpiderItCarriesItsRiderWhereverTheRiderSteers() {
        Started.creative();
        Started.run("/summon mhr:barroth 0 64 5", "/tick 2");
        BarrothEntity barroth = Started.only(BarrothEntity.class);
        KhezuTest.ride(barroth, barroth::action);
    }
}
