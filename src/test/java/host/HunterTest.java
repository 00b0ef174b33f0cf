/*
 * Checks two of the mod's combat paths on the shared started host: paralysis building up on a
 * Khezu until its marker wears off, and a Khezu's thunder hit scaled by the thunder resistance of
 * a worn armor set. Each test begins from Started.reset. It builds its scene on the server thread
 * through Started.onServer, advances the world with typed /tick lines through Started.run, and
 * then reads the entity's state back on the test thread.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.combat.ElementDamage;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.combat.status.StatusEffects;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.entity.KhezuEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HunterTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void paralysisBuildupMarksTheMonsterUntilItWearsOff() {
        // A creative player is no target, so the Khezu stays on the ground where it can be paralysed.
        KhezuEntity khezu = Started.onServer(() -> {
            Started.HOST.player.m_143403_(GameType.CREATIVE);
            KhezuEntity k = Mhr.KHEZU.get().m_20615_(Started.HOST.level);
            k.m_6034_(0, 64, 10);
            Started.HOST.level.m_7967_(k);
            return k;
        });
        Started.run("/tick 2");
        // A turn's root motion leaves it off the ground, where an ailment waits for the turn to end: it is paralysed standing.
        for (int i = 0; i < 200 && !Started.onServer(khezu::canStartAilment); i++) Started.run("/tick");
        // The buildup of 100000 must set the ailment off in a single call. add reports whether it
        // did, which is why the loop above first waits for canStartAilment.
        assertTrue(Started.onServer(() -> StatusEngine.add(khezu, Started.HOST.player, StatusType.PARALYSIS, 100000f)));
        MobEffectInstance marker = khezu.m_21124_(StatusEffects.effect(StatusType.PARALYSIS));
        assertNotNull(marker);
        assertEquals(0, marker.m_19564_());
        assertTrue(StatusEngine.active(khezu, StatusType.PARALYSIS));
        // The effect the marker carries counts as a marker, while the mod's own PARALYSIS effect
        // does not, so the two are kept apart.
        assertTrue(StatusEffects.marker(marker.m_19544_()));
        assertFalse(StatusEffects.marker(Mhr.PARALYSIS.get()));
        // Runs the count read from the marker plus 100 ticks, enough for it to run out. Both the
        // engine's state and the marker on the entity must then be gone.
        Started.run("/tick " + (marker.m_19557_() + 100));
        assertFalse(StatusEngine.active(khezu, StatusType.PARALYSIS));
        assertNull(khezu.m_21124_(StatusEffects.effect(StatusType.PARALYSIS)));
    }

    @Test
    void aKhezuThunderHitIsThunderAndThunderResistanceOfAWornSetLowersItWhichPassesTheArmorsPoints() {
        KhezuEntity khezu = HunterDataTest.khezuAhead();
        DamageSource thunder = Started.onServer(() -> ElementDamage.source(Started.HOST.level, khezu, khezu, "thunder"));
        // The source built from the name "thunder" must be classed THUNDER, the kind that the
        // armor's resistance acts on.
        assertEquals(MonsterHitzones.Kind.THUNDER, MonsterHitzones.kind(thunder));
        // A creative player is the one the first test sets up; survival makes the hit cost health,
        // so a loss can be measured.
        Started.onServer(() -> Started.HOST.player.m_143403_(GameType.SURVIVAL));
        float bare = HunterDataTest.loss(thunder, 10);
        // Bare, a 10-point hit costs 10 within 0.001, the base that the worn reading below is
        // compared against: 10 × 0.88 = 8.8.
        assertEquals(10, bare, 1e-3);
        HunterDataTest.wear("khezu_s");
        // Four pieces of thunder resistance 3 take 12 percent off; their 8 armor points take nothing from thunder.
        assertEquals(bare * 0.88F, HunterDataTest.loss(thunder, 10), 1e-3);
    }
}
