package dev.mhr.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Entry points that apply a hit reaction from an origin or along a direction. */
public final class R47Impact {
    /**
     * Thin delegates. This variant passes an impact point, and applyDirection passes a direction
     * vector.
     */
    public static void apply(HitReaction reaction, LivingEntity target, Vec3 impact, LivingEntity attacker) {
        reaction.apply(target, impact, attacker);
    }
    public static void applyDirection(HitReaction reaction, LivingEntity target, Vec3 direction, LivingEntity attacker) {
        reaction.applyDirection(target, direction, attacker);
    }
    private R47Impact() {}
}
