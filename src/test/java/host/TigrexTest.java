package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.creature.tigrex.TigrexTail;
import dev.mhr.creature.tigrex.TigrexTerritories;
import dev.mhr.creature.zinogre.ZinogreModule;
import dev.mhr.hunting.HuntNetwork;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.weapon.action.HunterActions;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TigrexTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void aTigrexAheadRoarsThePlayerStunnedThenHurtsItWithItsMoves() {
        Started.run("/summon mhr:tigrex 0 64 -7");
        TigrexEntity tigrex = Started.only(TigrexEntity.class);
        // Its choices are weighted draws: a fixed seed makes the fight replay alike.
        Started.onServer(() -> {
            tigrex.m_217043_().m_188584_(12L);
            return null;
        });
        boolean stunned = false;
        for (int tick = 0; tick < 600 && Started.HOST.player.m_21223_() >= Started.HOST.player.m_21233_(); tick++) {
            Started.run("/tick");
            stunned |= Started.HOST.player.m_21124_(Mhr.ROAR_STUN.get()) != null;
        }
        assertTrue(stunned, "the roar stuns the player");
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), "a move hurts the player");
        assertSame(tigrex, Started.HOST.player.m_21188_());
    }

    /** Slays the monster with a hit on its part 1 and runs the world until its body is gone: what it dropped. */
    static List<ItemEntity> slainDrops(Mob monster) {
        Started.hit(monster, 1, 1e6F);
        assertFalse(monster.m_6084_());
        for (int i = 0; i < 300 && !monster.m_213877_(); i++) Started.run("/tick");
        return Started.HOST.level.m_45976_(ItemEntity.class, new AABB(-50, 0, -50, 50, 200, 50));
    }

    /** Once a cut tail has landed, a survival player beside it carves it from the start. */
    static String carve(Entity tail, String id) {
        Started.run("/tick 25");
        Started.onServer(() -> {
            Started.HOST.player.m_143403_(GameType.SURVIVAL);
            Started.HOST.player.m_6034_(tail.m_20185_(), tail.m_20186_(), tail.m_20189_() - 1.2);
            return null;
        });
        return Started.run("/interact @e[type=" + id + ",limit=1]", "/tick 70");
    }

    /** Sends the rider's input as the mod's client does each tick: a button sequence (0 none, 1 light, 6 dismount), the stick, the view's yaw and the move key. */
    static void ride(int command, float forward, float yaw, int ticks) {
        for (int i = 0; i < ticks; i++) {
            KhezuTest.send(new HuntNetwork.Input(i == 0 ? command : 0, forward, 0, yaw, forward != 0));
            Started.run("/tick");
        }
    }

    /** The creative player at the spawn throws a puppet spider at the monster, which it readies; then, in survival, mounts it. */
    static RideController spiderAndMount(Mob monster, String id, int pitch) {
        String out = Started.run("/look 0 " + pitch, "/give mhr:puppet_spider", "/use");
        RideController ride = RideControllers.of(monster);
        assertTrue(ride.ready(), out);
        Started.onServer(() -> {
            Started.HOST.player.m_143403_(GameType.SURVIVAL);
            Started.HOST.player.m_6034_(monster.m_20185_(), 64, monster.m_20189_() - 5);
            return null;
        });
        out = Started.run("/interact @e[type=" + id + ",limit=1]", "/tick 60");
        assertTrue(ride.controlled() && Started.HOST.player.m_20202_() == monster, out);
        return ride;
    }

    /** The rider steers west, turns south to a monster of another kind held before the mount, strikes it with the light attack and gets off. */
    static void steerStrikeAndDismount(Mob mount, EntityType<? extends Mob> other, double reach) {
        double x = mount.m_20185_();
        ride(0, 1, 90, 40);
        assertTrue(mount.m_20185_() < x - 2, "steered west");
        ride(0, 1, 0, 10);
        Mob struck = Started.put(other, mount.m_20185_(), mount.m_20189_() + reach, m -> m.m_21557_(true));
        ride(1, 0, 0, 80);
        assertTrue(struck.m_21223_() < struck.m_21233_(), "the rider's light attack lands");
        ride(6, 0, 0, 5);
        assertNull(Started.HOST.player.m_20202_());
    }

    /** A creative player, who is no monster's foe, trap in hand: lays it and lets it arm, hatches the monster on it, wears it down to a fifth and throws two tranquilizers. */
    static String trapAndTranquilize(String egg, Class<? extends Mob> type) {
        Started.creative();
        String out = Started.run("/give mhr:shock_trap", "/useon 0 63 3 up", "/tick 20", "/give " + egg, "/useon 0 63 4 up");
        Mob monster = Started.only(type);
        Started.onServer(() -> {
            monster.m_21153_(monster.m_21233_() * 0.2F);
            return null;
        });
        return out + Started.run("/tick 8", "/look 0 20", "/give mhr:tranq_bomb 2", "/use", "/tick 15", "/use", "/tick 20");
    }

    /** A natural spawn as the host's spawner makes it: the spawn finished as a natural one, then the entity added. */
    private static TigrexEntity natural(double x, double z) {
        return Started.put(TigrexModule.ENTITY.get(), x, z,
                t -> t.m_6518_(Started.HOST.level, Started.HOST.level.m_6436_(t.m_20183_()), MobSpawnType.NATURAL, null, null));
    }

    @Test
    void aNaturalTigrexHoldsItsTerritoryUntilItIsSlainWhileAnEggsTigrexTakesNone() {
        // Far out, where no Tigrex of another test holds ground.
        TigrexTerritories ledger = Started.onServer(() -> TigrexTerritories.get(Started.HOST.level));
        int before = ledger.size();
        TigrexEntity first = natural(5000, 5000);
        TigrexEntity second = natural(5100, 5200);
        assertTrue(first.m_6084_() && !first.m_213877_());
        assertNull(Started.HOST.level.m_8791_(second.m_20148_()), "a second one within 384 blocks is refused");
        assertEquals(before + 1, ledger.size());
        // One hatched from an egg is a manual spawn, which never touches the ledger.
        String out = Started.run("/give mhr:tigrex/spawn_egg", "/useon 3 63 3 up");
        assertTrue(out.contains("CONSUME"), out);
        assertEquals(before + 1, ledger.size());
        slainDrops(first);
        assertEquals(before, ledger.size(), "the slain one's body gone, its ground is free");
        TigrexEntity third = natural(5100, 5200);
        assertSame(third, Started.HOST.level.m_8791_(third.m_20148_()));
    }

    @Test
    void aGreatSwordsSlashesCutItsTailAndTheTailIsCarved() {
        // Ahead of the player, facing away, its AI held, so its tail is nearest.
        TigrexEntity tigrex = Started.put(TigrexModule.ENTITY.get(), 0.5, 8.5, t -> t.m_21557_(true));
        Started.creative();
        Started.onServer(() -> {
            Started.HOST.player.m_6034_(0.5, 64, 3);
            return null;
        });
        Started.run("/give mhr:tigrex_greatsword", "/tick 2");
        for (int i = 0; i < 40 && !tigrex.tailSevered(); i++) Started.swing(HunterActions.X, HunterActions.RELEASE);
        assertTrue(tigrex.tailSevered());
        String out = carve(Started.only(TigrexTail.class), "mhr:tigrex_tail");
        assertEquals(1, Started.count(TigrexModule.TAIL_ITEM.get()), out);
    }

    @Test
    void trappedAtAFifthOfItsHealthAndTranquilizedTwiceItIsCapturedForItsReward() {
        String out = trapAndTranquilize("mhr:tigrex/spawn_egg", TigrexEntity.class);
        assertTrue(Started.only(TigrexEntity.class).hudCaptured(), out);
        out = Started.run("/show @p");
        assertTrue(out.contains("tigrex/") && out.contains("mhr:hunting/capture"), out);
    }

    @Test
    void thePuppetSpiderReadiesItAndItsRiderSteersAndStrikesWithTheRideInputs() {
        Started.creative();
        // Once the turn it may start on arrival is over: a turning Tigrex is off the ground, which the spider refuses.
        Started.run("/summon mhr:tigrex 0 64 6", "/tick 30");
        TigrexEntity tigrex = Started.only(TigrexEntity.class);
        spiderAndMount(tigrex, "mhr:tigrex", 0);
        // Its light attack leaps on the monster it aims at.
        steerStrikeAndDismount(tigrex, ZinogreModule.ENTITY.get(), 6);
    }

    @Test
    void launchedIntoAWallItHoldsItsRecoveryForTheWallClip() {
        Started.creative();
        Started.run("/summon mhr:tigrex 0 64 6", "/tick 30");
        TigrexEntity tigrex = Started.only(TigrexEntity.class);
        RideController ride = spiderAndMount(tigrex, "mhr:tigrex", 0);
        // A wall all round, 9 blocks out, whichever way it faces.
        BlockPos at = tigrex.m_20183_();
        Started.onServer(() -> {
            for (BlockPos pos : BlockPos.m_121976_(at.m_123341_() - 9, 64, at.m_123343_() - 9, at.m_123341_() + 9, 70, at.m_123343_() + 9))
                if (Math.max(Math.abs(pos.m_123341_() - at.m_123341_()), Math.abs(pos.m_123343_() - at.m_123343_())) == 9)
                    Started.HOST.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            return null;
        });
        ride(4, 0, tigrex.m_146908_(), 1);
        for (int tick = 0; tick < 40 && ride.recoveryWindow() == 0; tick++) Started.run("/tick");
        Started.run("/tick 5");
        assertTrue(ride.recoveryWindow() > 0, "the wall's recovery is still running");
    }

    @Test
    void slainWithItsHeadBrokenItDropsItsThreeCarvesAndTheHeadsFang() {
        Started.creative();
        Started.run("/summon mhr:tigrex 0 64 8", "/tick 2");
        TigrexEntity tigrex = Started.only(TigrexEntity.class);
        for (int i = 0; i < 20 && (tigrex.brokenParts() & 1) == 0; i++) Started.hit(tigrex, 0, 20);
        assertEquals(1, tigrex.brokenParts());
        List<ItemEntity> drops = slainDrops(tigrex);
        assertEquals(4, drops.size());
        assertTrue(drops.stream().anyMatch(drop -> drop.m_32055_().m_150930_(TigrexModule.FANG_ITEM.get())));
    }

    @Test
    void theIbushiDisplayModelHangsWhereItIsPlaced() {
        String out = Started.run("/summon mhr:ibushi_model 0 70 10", "/tick 40", "/show @e[type=mhr:ibushi_model,limit=1]");
        assertTrue(out.contains("mhr:ibushi_model") && out.contains("at 0.00 70.00 10.00"), out);
    }
}
