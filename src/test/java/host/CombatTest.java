package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.ElementDamage;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.ImpactResponse;
import dev.mhr.combat.PartHealth;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.valstrax.assault.ValstraxAssault;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.action.ActionNetwork;
import dev.mhr.weapon.action.HunterActions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The hit pipeline and the hunter's weapons, from the start. */
class CombatTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    /** A Khezu ahead of the player that stands still, free to start an ailment (a turn leaves it off the ground). */
    private static KhezuEntity standingKhezu() {
        KhezuEntity khezu = HunterDataTest.khezuAhead();
        for (int i = 0; i < 200 && !Started.onServer(khezu::canStartAilment); i++) Started.run("/tick");
        return khezu;
    }

    /** The health a hit of the player's held item takes from a part, with the move's modifiers. */
    private static float hit(LivingEntity target, int part, AttackContext.Modifiers modifiers) {
        return Started.onServer(() -> {
            float before = target.m_21223_();
            target.f_19802_ = 0;
            AttackContext.with(modifiers, () -> ((dev.mhr.combat.CombatBody) target).hurtContact(
                    Started.HOST.player.m_269291_().m_269075_(Started.HOST.player), 10, part, target.m_20182_()));
            return before - target.m_21223_();
        });
    }

    @Test
    void aBareHandedAttackOnAMonsterBesideThePlayerTurnsToItAndLandsOnAPart() {
        Started.creative();
        String out = Started.run("/summon mhr:khezu 4 64 0", "/tick 2", "/look 180 0", "/attack @e[type=mhr:khezu,limit=1]");
        KhezuEntity khezu = Started.only(KhezuEntity.class);
        assertTrue(khezu.m_21223_() < khezu.m_21233_(), out);
        // The player turned east, toward the Khezu.
        assertTrue(Started.HOST.player.m_20154_().f_82479_ > 0.9, out);
        // The hit went through the attack context to a part, whose damage the Khezu keeps.
        CompoundTag parts = Started.onServer(() -> {
            CompoundTag tag = new CompoundTag();
            khezu.m_20086_(tag);
            return tag.m_128469_("MhrParts");
        });
        float damage = 0;
        for (String part : PartHealth.NAMES) damage += parts.m_128457_("Total_" + part);
        assertTrue(damage > 0, out);
    }

    @Test
    void aTailHitTakesTheTailsHitzoneThroughEachSpeciesOwnPartToZoneMap() {
        Started.creative();
        LivingEntity tigrex = monster(TigrexModule.ENTITY.get()), valstrax = monster(ValstraxAssault.ENTITY.get());
        // A bare hand is blunt. The Tigrex maps parts onto its rows (tail 6 to row 5): the tail takes 30 of 100, a hind leg 25.
        assertEquals(3.0F, hit(tigrex, 6, AttackContext.Modifiers.DEFAULT), 1e-4);
        assertEquals(2.5F, hit(tigrex, 4, AttackContext.Modifiers.DEFAULT), 1e-4);
        // The Valstrax's zone is its surface bones' (tail 6 to row 6): a thunder hit, which passes its armor, takes 15 of 100 there, calm.
        float thunder = Started.onServer(() -> {
            float before = valstrax.m_21223_();
            ((dev.mhr.combat.CombatBody) valstrax).hurtContact(ElementDamage.source(Started.HOST.level, Started.HOST.player, Started.HOST.player, "thunder"),
                    10, 6, valstrax.m_20182_());
            return before - valstrax.m_21223_();
        });
        assertEquals(1.5F, thunder, 1e-4);
    }

    private static LivingEntity monster(net.minecraft.world.entity.EntityType<? extends LivingEntity> type) {
        LivingEntity monster = Started.put(type, 0.5, 8.5, m -> { });
        Started.run("/tick 2");
        return monster;
    }

    @Test
    void aKhezuDualBladesHitBuildsParalysisAHalfBladeAtATime() {
        KhezuEntity khezu = standingKhezu();
        Started.run("/give mhr:khezu_dual_blades");
        // One hit in three applies the weapon's status; a seeded roll makes the count fixed.
        Started.onServer(() -> {
            Started.HOST.player.m_217043_().m_188584_(1);
            return null;
        });
        for (int i = 0; i < 12; i++) hit(khezu, 2, AttackContext.Modifiers.DEFAULT);
        // Paralysis 12 on split blades: each application adds 6.
        float buildup = StatusEngine.value(khezu, StatusType.PARALYSIS);
        assertTrue(buildup > 0 && buildup % 6 == 0, "buildup " + buildup);
    }

    @Test
    void stunBuildsOnlyOnTheHeadAndBuildupBelowItsThresholdDecays() {
        KhezuEntity khezu = standingKhezu();
        // A kick's stun of 10 lands on the head (part 0), not on the body (part 2).
        AttackContext.Modifiers kick = new AttackContext.Modifiers(1, 1, 10, 0);
        hit(khezu, 0, kick);
        hit(khezu, 2, kick);
        assertEquals(10, StatusEngine.value(khezu, StatusType.STUN), 1e-4);
        // Every 60 ticks without buildup takes 5 off.
        Started.run("/tick 61");
        assertEquals(5, StatusEngine.value(khezu, StatusType.STUN), 1e-4);
    }

    @Test
    void aSleepingMonsterTakesADoubledHitThatWakesItAndItIsProtectedThenNeedsMoreToSleep() {
        KhezuEntity khezu = standingKhezu();
        assertTrue(Started.onServer(() -> StatusEngine.add(khezu, Started.HOST.player, StatusType.SLEEP, 1000)));
        // The doubled hit waits for the monster to be down, after its sleep_start clip.
        for (int i = 0; i < 200 && !StatusEngine.sleepBonus(khezu); i++) Started.run("/tick");
        float asleep = hit(khezu, 2, AttackContext.Modifiers.DEFAULT);
        assertFalse(StatusEngine.active(khezu, StatusType.SLEEP));
        assertEquals(2 * hit(khezu, 2, AttackContext.Modifiers.DEFAULT), asleep, 1e-3);
        assertFalse(Started.onServer(() -> StatusEngine.add(khezu, Started.HOST.player, StatusType.SLEEP, 1000)));
        // A trigger raises the next threshold by its increment, 150 to 250.
        assertEquals(250, StatusEngine.threshold(khezu, StatusType.SLEEP), 1e-4);
    }

    @Test
    void aKhezuThunderHitThunderblightsThePlayerWhoseNextHitsStunItAndUseTheBlightUp() {
        KhezuEntity khezu = HunterDataTest.khezuAhead();
        ServerPlayer player = Started.HOST.player;
        DamageSource thunder = Started.onServer(() -> ElementDamage.source(Started.HOST.level, khezu, khezu, "thunder"));
        DamageSource bite = Started.onServer(() -> player.m_269291_().m_269333_(khezu));
        Started.onServer(() -> {
            player.m_143403_(GameType.SURVIVAL);
            return null;
        });
        HunterDataTest.loss(thunder, 1);
        assertTrue(Blights.has(player, Blights.Type.THUNDER));
        // Each hit on a thunderblighted player builds 35 stun, all of the default threshold of 150 in five.
        for (int i = 0; i < 4; i++) HunterDataTest.loss(bite, 1);
        assertFalse(StatusEngine.active(player, StatusType.STUN));
        HunterDataTest.loss(bite, 1);
        assertTrue(StatusEngine.active(player, StatusType.STUN));
        assertTrue(ControlEffects.controlled(player));
        assertFalse(Blights.has(player, Blights.Type.THUNDER));
    }

    @Test
    void fireblightBurnsThePlayerEverySecondUntilARollShakesItOff() {
        ServerPlayer player = Started.HOST.player;
        assertTrue(Started.onServer(() -> Blights.apply(player, null, Blights.Type.FIRE, 200)));
        float before = player.m_21223_();
        Started.run("/tick 40");
        assertEquals(before - 2, player.m_21223_(), 1e-4);
        // A roll takes 200 ticks off, all that is left of it.
        Started.onServer(() -> {
            Blights.evade(player, false);
            return null;
        });
        assertFalse(Blights.has(player, Blights.Type.FIRE));
    }

    @Test
    void aFlightHitKnocksThePlayerDownThenItsGetUpGraceRefusesAnotherAndALaunchEndsOnLanding() {
        ServerPlayer player = Started.HOST.player;
        Vec3 south = new Vec3(0, 0, 1);
        Started.run("/summon mhr:khezu 0 64 3", "/tick 2");
        KhezuEntity khezu = Started.only(KhezuEntity.class);
        assertTrue(Started.onServer(() -> ImpactResponse.apply(HitReaction.FLIGHT, player, south, null)));
        assertTrue(ControlEffects.controlled(player));
        // A player who is down attacks nothing, where a standing one lands a blow.
        Started.run("/attack @e[type=mhr:khezu,limit=1]");
        assertEquals(khezu.m_21233_(), khezu.m_21223_());
        Started.onServer(() -> {
            khezu.m_146870_();
            return null;
        });
        Started.run("/tick " + (HitReaction.FLIGHT.profile.duration() + 1));
        assertNull(player.m_21124_(Mhr.KNOCKDOWN.get()));
        assertFalse(ControlEffects.controlled(player));
        assertFalse(Started.onServer(() -> ImpactResponse.apply(HitReaction.FLIGHT, player, south, null)));
        Started.run("/tick 80");
        assertTrue(Started.onServer(() -> ImpactResponse.apply(HitReaction.LAUNCH, player, south, null)));
        for (int i = 0; i < 100 && player.m_21023_(Mhr.LAUNCHED.get()); i++) Started.run("/tick");
        assertFalse(player.m_21023_(Mhr.LAUNCHED.get()));
        assertTrue(player.m_20096_());
    }

    @Test
    void aGreatSwordChargeHeldToItsSecondLevelSlashesHarderThanAQuickRelease() {
        Started.run("/give mhr:khezu_greatsword");
        float quick = slash(0);
        float held = slash(45);
        assertEquals(2, HunterActions.state(Started.HOST.player).chargeLevel);
        assertTrue(held > quick, quick + " then " + held);
    }

    /** Charges by the attack key against a fresh Khezu, lets go after the ticks given, and returns what the slash took. */
    private static float slash(int ticks) {
        KhezuEntity khezu = HunterDataTest.khezuAhead(true);
        Started.run("/press 0");
        for (int i = 0; i < 200 && !HunterActions.state(Started.HOST.player).move.equals("charge"); i++) Started.run("/tick");
        if (ticks > 0) Started.run("/tick " + ticks);
        Started.run("/press 9");
        settle();
        return Started.onServer(() -> {
            khezu.m_146870_();
            return khezu.m_21233_() - khezu.m_21223_();
        });
    }

    /** Ticks until the running move and its grace are over. */
    private static void settle() {
        for (int i = 0; i < 200 && (HunterActions.state(Started.HOST.player).active() || HunterActions.state(Started.HOST.player).grace > 0); i++)
            Started.run("/tick");
    }

    @Test
    void aGreatSwordGuardBlocksABiteFromAheadButNotFromBehind() {
        ServerPlayer player = Started.HOST.player;
        // The guard key while sheathed draws, then raises the guard, which holds while the key is held.
        Started.run("/give mhr:tigrex_greatsword", "/look 0 0", "/press 3");
        for (int i = 0; i < 200 && !HunterActions.state(player).move.equals("guard"); i++) Started.run("/tick");
        Started.run("/tick 5");
        KhezuEntity khezu = Started.put(Mhr.KHEZU.get(), 0.5, 3.5, k -> { });
        DamageSource bite = Started.onServer(() -> player.m_269291_().m_269333_(khezu));
        assertEquals(0, HunterDataTest.loss(bite, 4), 1e-4);
        Started.run("/look 180 0");
        assertTrue(HunterDataTest.loss(bite, 4) > 0);
    }

    @Test
    void aDrawnGreatSwordIsHeldAndASheatheCarriesItOnTheBack() {
        ServerPlayer player = Started.HOST.player;
        Started.run("/give mhr:tigrex_greatsword");
        assertTrue(WeaponCarry.sheathed(player));
        assertTrue(Started.run("/press 0").contains("Pressed weapon action 0: draw"));
        assertFalse(WeaponCarry.sheathed(player));
        assertFalse(ActionNetwork.snapshot(player).sheathed());
        Started.run("/press 9");
        settle();
        Started.run("/press 5");
        settle();
        assertTrue(WeaponCarry.sheathed(player));
        assertTrue(ActionNetwork.snapshot(player).sheathed());
    }

    @Test
    void anEvadeWithGuardHeldJustAfterSheathingALongSwordRollsAndLeavesItSheathed() {
        ServerPlayer player = Started.HOST.player;
        Started.run("/give mhr:khezu_longsword", "/press 3");
        settle();
        Started.run("/press 5");
        for (int i = 0; i < 200 && HunterActions.state(player).active(); i++) Started.run("/tick");
        assertTrue(Started.run("/press 6").contains("Pressed weapon action 6: roll_front"));
        assertTrue(WeaponCarry.sheathed(player));
    }
}
