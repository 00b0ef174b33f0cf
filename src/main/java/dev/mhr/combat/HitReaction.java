/*
 * Enumerates hit reactions, each wrapping an ImpactProfile whose horizontal and vertical values
 * are copied into fields at construction. apply turns a contact point or source position into a
 * push direction and, like applyDirection, hands it to ImpactResponse.apply. tier groups the
 * constants into SMALL, LARGE and HEAVY, and the static helpers name the reaction used for each
 * generic knockback or knockdown.
 */
package dev.mhr.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public enum HitReaction {
    /**
     * LAUNCH is the only AIRBORNE constant and KNOCKBACK the only one with no control; all others
     * knock down.
     */
    LAUNCH(new ImpactProfile(
            2.60D,
            0.95D,
            0.50D,
            0.0D,
            ImpactProfile.Control.AIRBORNE,
            80,
            0,
            12)),
    KNOCKBACK(new ImpactProfile(
            0.40D,
            0.0D,
            0.0D,
            0.50D,
            ImpactProfile.Control.NONE,
            0,
            0,
            0)),
    TRIP(new ImpactProfile(
            0.35D,
            0.0D,
            0.0D,
            0.50D,
            ImpactProfile.Control.KNOCKDOWN,
            28,
            1,
            12)),
    QUICK_FLIGHT(new ImpactProfile(
            1.05D,
            0.42D,
            0.35D,
            0.50D,
            ImpactProfile.Control.KNOCKDOWN,
            42,
            2,
            12)),
    FLIGHT(new ImpactProfile(
            1.35D,
            0.52D,
            0.35D,
            0.50D,
            ImpactProfile.Control.KNOCKDOWN,
            60,
            0,
            12)),
    FLINCH(new ImpactProfile(
            0.25D,
            0.0D,
            0.0D,
            0.50D,
            ImpactProfile.Control.KNOCKDOWN,
            10,
            1,
            12)),
    SLAM(new ImpactProfile(
            0.65D,
            -0.65D,
            0.35D,
            0.50D,
            ImpactProfile.Control.KNOCKDOWN,
            42,
            2,
            12));

    public final ImpactProfile profile;
    public final double horizontal;
    public final double vertical;

    HitReaction(ImpactProfile profile) {
        this.profile = profile;
        this.horizontal = profile.horizontal();
        this.vertical = profile.vertical();
    }

    public void apply(
            LivingEntity target,
            Vec3 contact,
            LivingEntity source) {
        // Only reactions with positive vertical use the source's m_20182_ position as origin, and
        // only when a source is given. KNOCKBACK, TRIP, FLINCH and SLAM, with vertical 0 or -0.65,
        // push away from the contact point instead. The direction is target position minus origin,
        // so it points away from the origin; a non-finite origin cancels the reaction.
        Vec3 origin = vertical > 0.0D
                && source != null
                ? source.m_20182_()
                : contact;
        if (!ImpactResponse.finite(origin)) {
            return;
        }
        applyDirection(
                target,
                target.m_20182_().m_82546_(origin),
                source);
    }

    public void applyDirection(
            LivingEntity target,
            Vec3 direction,
            LivingEntity source) {
        ImpactResponse.apply(this, target, direction, source);
    }

    public enum Tier {
        SMALL,
        LARGE,
        HEAVY
    }

    /**
     * The switch covers every constant, so adding a constant without a tier fails to compile.
     */
    public Tier tier() {
        return switch (this) {
            case FLINCH,
                    KNOCKBACK,
                    TRIP -> Tier.SMALL;
            case QUICK_FLIGHT,
                    FLIGHT -> Tier.LARGE;
            case SLAM,
                    LAUNCH -> Tier.HEAVY;
        };
    }

    public boolean isSmall() {
        return tier() == Tier.SMALL;
    }

    public boolean isLarge() {
        return tier() == Tier.LARGE;
    }

    public boolean isHeavy() {
        return tier() == Tier.HEAVY;
    }

    public static HitReaction smallKnockback() {
        return KNOCKBACK;
    }

    public static HitReaction smallKnockdown() {
        return TRIP;
    }

    public static HitReaction largeKnockback() {
        return QUICK_FLIGHT;
    }

    public static HitReaction largeKnockdown() {
        return FLIGHT;
    }

    public static HitReaction forAction(String action) {
        return AttackReactions.khezu(action);
    }
}
