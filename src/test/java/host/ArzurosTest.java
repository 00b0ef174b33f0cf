/*
 * Tests Arzuros on the host. It covers a scripted predation case where it grabs the player and
 * eats what it stole, and its roar's stun. It also covers wandering alone and then chasing a
 * survival player, capture with a trap and two tranq bombs, and riding through KhezuTest.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.creature.arzuros.ArzurosEntity;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ArzurosTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void theGrabHurtsStealsTheHoneyAndTheBearEatsIt() {
        String out = Started.run("/mhrreview arzuros test predation");
        ArzurosEntity bear = Started.only(ArzurosEntity.class);
        // The player gets a stack of two; the theft is checked later by expecting one left in slot
        // 0.
        Started.onServer(() -> Started.HOST.player.m_150109_().m_36054_(new ItemStack(Items.f_42787_, 2)));
        Set<String> seen = new HashSet<>();
        // Each tick records the bear's action, stopping once it has eaten or after 140 ticks. The
        // actions grab, grab_hold and eat must all appear among those seen.
        for (int tick = 0; tick < 140 && !seen.contains("eat"); tick++) {
            Started.run("/tick 1");
            seen.add(bear.action());
        }
        // Health and slot 0 are read before the case is stopped.
        float health = Started.HOST.player.m_21223_();
        ItemStack honey = Started.HOST.player.m_150109_().m_8020_(0);
        Started.run("/mhrreview arzuros stop");
        assertTrue(seen.containsAll(Set.of("grab", "grab_hold", "eat")), out + seen);
        assertEquals(1, honey.m_41613_());
        assertTrue(health < Started.HOST.player.m_21233_(), out);
    }

    @Test
    void itsRoarVoicePulsesAStunOnTheHunter() {
        // Five ticks after the roar starts, the player must already have the stun effect.
        String out = Started.run("/summon mhr:arzuros 0 64 -6", "/tick 2", "/arzuros play @e[type=mhr:arzuros,limit=1] roar", "/tick 5");
        assertTrue(Started.HOST.player.m_21023_(Mhr.ROAR_STUN.get()), out);
    }

    private static ArzurosEntity summon(int z) {
        Started.run("/summon mhr:arzuros 0 64 " + z, "/tick 2");
        return Started.only(ArzurosEntity.class);
    }

    @Test
    void aloneItWandersAndAHunterInReachItRunsDown() {
        Started.creative();
        ArzurosEntity bear = summon(14);
        // Where it wanders is a random draw: a fixed seed keeps it within sight of the hunter.
        Started.onServer(() -> {
            bear.m_217043_().m_188584_(3L);
            return null;
        });
        Vec3 start = bear.m_20182_();
        // Waits up to 400 ticks, one at a time, for it to move at least 2 blocks from where it was
        // summoned.
        for (int tick = 0; tick < 400 && bear.m_20182_().m_82554_(start) < 2; tick++) Started.run("/tick 1");
        assertTrue(bear.m_20182_().m_82554_(start) >= 2, bear.action() + bear.m_20182_());
        Started.onServer(() -> {
            // The player becomes survival only after the wander check. The bear then has up to 400
            // ticks to come within 4 blocks.
            Started.HOST.player.m_143403_(GameType.SURVIVAL);
            return null;
        });
        for (int tick = 0; tick < 400 && bear.m_20270_(Started.HOST.player) > 4; tick++) Started.run("/tick 1");
        assertTrue(bear.m_20270_(Started.HOST.player) <= 4, bear.action() + bear.m_20182_());
    }

    @Test
    void trappedAndTwiceTranquilizedWhenWeakItIsCapturedForItsRewards() {
        Started.creative();
        ArzurosEntity bear = summon(5);
        String out = KhezuTest.weakenAndTrap(bear);
        assertTrue(bear.hunt.trapped(), out);
        // Here the bombs are thrown through /interact on the bear rather than /use. After 150
        // ticks it must be captured, with the second check on the bear also true, and the output
        // must hold a reward line such as "2: 1 leather".
        out += Started.run("/give mhr:tranq_bomb 2", "/interact @e[type=mhr:arzuros,limit=1]", "/tick 20",
                "/interact @e[type=mhr:arzuros,limit=1]", "/tick 150", "/show @p");
        assertTrue(bear.hunt.captured() && bear.m_213877_(), out);
        assertTrue(out.contains("mhr:hunting/capture") && out.matches("(?s).*\\d: \\d (leather|monster_bone_s).*"), out);
    }

    @Test
    void readiedByThePuppetSpiderItCarriesItsRiderWhereverTheRiderSteers() {
        Started.creative();
        ArzurosEntity bear = summon(5);
        KhezuTest.ride(bear, bear::action);
    }
}
