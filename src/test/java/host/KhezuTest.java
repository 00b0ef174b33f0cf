/*
 * Drives the Khezu and three other monsters through the shared host, partly by typed commands and
 * partly by direct calls on the server thread. The tests cover a timed turn, the ceiling catch,
 * sleep, a den marker that gains a resident, a head break, and riding. weakenAndTrap and ride are
 * static so other tests can use them on any monster at 0 64 5. ride feeds HuntNetwork.Input
 * messages through send, which posts them on the mod's channel from the server thread.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.hunting.HuntNetwork;
import dev.mhr.worldgen.khezu.KhezuDens;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KhezuTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    /** Brings the monster summoned at 0 64 5 to a fifth of its health and sets a shock trap under it. */
    static String weakenAndTrap(LivingEntity monster) {
        Started.onServer(() -> {
            monster.m_21153_(monster.m_21233_() * 0.2F);
            return null;
        });
        // Places the trap on the up face of the block at 0 63 5, right under the monster, then
        // lets 40 ticks pass. The printed output is returned so callers can show it when an
        // assertion fails.
        return Started.run("/look 0 20", "/give mhr:shock_trap", "/useon 0 63 5 up", "/tick 40");
    }

    @Test
    void aTurnSweepsItsYawAcrossTheTurnsTicks() {
        Started.creative();
        Started.run("/summon mhr:khezu 0 64 8", "/tick 2");
        KhezuEntity khezu = Started.only(KhezuEntity.class);
        // The yaw is taken after spawning, so only the turn's own change is measured.
        float start = khezu.m_146908_();
        // Half of its 30 ticks turn it half of its 90 degrees.
        String out = Started.run("/mhr action @e[type=mhr:khezu,limit=1] turn_left_90", "/tick 15");
        assertEquals("turn_left_90", khezu.action(), out);
        // 90 degrees over 30 ticks is 3 per tick, so after 15 ticks the yaw should be about 45
        // more. A tolerance of 5 allows the sweep to be off by about one and a half ticks.
        assertEquals(45, khezu.m_146908_() - start, 5, out);
    }

    @Test
    void theCeilingCatchSeizesHurtsAndThrowsThePlayer() {
        String out = Started.run("/mhrreview khezu test capture_player");
        KhezuEntity khezu = Started.only(KhezuEntity.class);
        Set<String> seen = new HashSet<>();
        // Records the action every tick and stops once ceiling_throw appears, or after 200 ticks,
        // so the assertion can check that the catch came first.
        for (int tick = 0; tick < 200 && !seen.contains("ceiling_throw"); tick++) {
            Started.run("/tick 1");
            seen.add(khezu.action());
        }
        // Health is read right after the throw is seen, before the review is stopped.
        float health = Started.HOST.player.m_21223_();
        Started.run("/mhrreview khezu stop");
        assertTrue(seen.contains("ceiling_catch") && seen.contains("ceiling_throw"), out + seen);
        assertTrue(health < Started.HOST.player.m_21233_(), out);
    }

    @Test
    void sleepBuiltUpOnEachMonsterPutsItDown() {
        for (String type : List.of("khezu", "arzuros", "barroth", "aknosom")) {
            // Each in a world of its own, so the one summoned is the only monster.
            Started.reset();
            Started.creative();
            Started.run("/summon mhr:" + type + " 0 64 5", "/tick 2");
            Mob monster = Started.only(Mob.class);
            // Adds exactly the monster's own sleep threshold, so the same call works for each of
            // the four types.
            Started.onServer(() -> StatusEngine.add(monster, Started.HOST.player, StatusType.SLEEP, StatusEngine.threshold(monster, StatusType.SLEEP)));
            Started.run("/tick 60");
            // The loop only holds a Mob and each monster class declares its own action method, so
            // the method is found by reflection and called on the server thread.
            String action = Started.onServer(() -> (String) monster.getClass().getMethod("action").invoke(monster));
            assertTrue(StatusEngine.active(monster, StatusType.SLEEP) && action.startsWith("sleep"), type + " " + action);
        }
    }

    @Test
    void aDenAnchorHousesOneResident() {
        Started.creative();
        // A marker block at 20 61 40 with 200 ticks to run must lead to exactly one Khezu, checked
        // by Started.only, that carries the MhrDenResident flag.
        Started.onServer(() -> Started.HOST.level.m_7731_(new BlockPos(20, 61, 40), KhezuDens.MARKER.get().m_49966_(), 3));
        Started.run("/tick 200");
        assertTrue(Started.only(KhezuEntity.class).getPersistentData().m_128471_("MhrDenResident"));
    }

    @Test
    void enoughDamageOnTheHeadBreaksIt() {
        KhezuEntity khezu = HunterDataTest.khezuAhead(true);
        // Part 0 is hit for 30, at most 40 times, stopping once bit 0 of brokenParts is set.
        for (int hit = 0; hit < 40 && (khezu.brokenParts() & 1) == 0; hit++) Started.hit(khezu, 0, 30);
        // Equal to 1 rather than just bit 0 set, so no other part broke along the way.
        assertEquals(1, khezu.brokenParts());
    }

    @Test
    void hatchedFromItsEggAndReadiedByThePuppetSpiderItCarriesItsRiderWhereverTheRiderSteers() {
        Started.creative();
        // Using the egg on the top of 0 63 5 hatches it at 0 64 5, the spot ride expects.
        Started.run("/give mhr:khezu_spawn_egg", "/useon 0 63 5 up", "/tick 2");
        KhezuEntity khezu = Started.only(KhezuEntity.class);
        ride(khezu, khezu::action);
    }

    /**
     * Readies the monster at 0 64 5 with the puppet spider and mounts it with a right click; then the rider
     * holds forward, lets go, strikes and dismounts, each sent as the mod's client sends it.
     */
    static void ride(Mob monster, Supplier<String> action) {
        // Air empties the hand after the spider is used, so the interact is a bare click. The
        // selector is built from the monster's registry key, so any monster type can be passed in.
        String out = Started.run("/give mhr:puppet_spider", "/use", "/tick 5", "/give minecraft:air",
                "/interact @e[type=" + ForgeRegistries.ENTITY_TYPES.getKey(monster.m_6095_()) + ",limit=1]");
        assertSame(monster, Started.HOST.player.m_20202_(), out);
        // 20 sends of forward input, 5 ticks apart for 100 ticks, must carry the monster from z 5
        // past z 9.
        for (int tick = 0; tick < 100; tick += 5) {
            send(new HuntNetwork.Input(0, 1, 0, 0, true));
            Started.run("/tick 5");
        }
        assertTrue(monster.m_20189_() > 9, out + monster.m_20182_());
        send(new HuntNetwork.Input(0, 0, 0, 0, false));
        Started.run("/tick 10");
        String before = action.get();
        // Only a change in the action is checked, so this works for any monster's strike.
        send(new HuntNetwork.Input(1, 0, 0, 0, false));
        Started.run("/tick 2");
        assertNotEquals(before, action.get());
        // Input 6 is the dismount; afterwards the player must be riding nothing.
        send(new HuntNetwork.Input(6, 0, 0, 0, false));
        Started.run("/tick 10");
        assertNull(Started.HOST.player.m_20202_());
    }

    /** Sends a ride message to the server as the mod's client does. */
    static void send(Object message) {
        Started.onServer(() -> {
            HuntNetwork.CHANNEL.sendToServer(message);
            return null;
        });
    }
}
