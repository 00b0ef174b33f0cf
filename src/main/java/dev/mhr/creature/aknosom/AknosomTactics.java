/*
 * Holds attack-selection rules for Aknosom: which keys fire, what angle window each accepts,
 * whether a target sits in a clear firing lane, and how long to wait after a volley. The follow-up
 * limit and chance are scaled by the fatigued and enraged states.
 */
package dev.mhr.creature.aknosom;

import java.util.HashSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class AknosomTactics {
    /**
     * Ride keys never count as firing; otherwise the family must be hollow or one that
     * AknosomCombatPlan treats as ranged.
     */
    static boolean fire(String key) {
        return !key.startsWith("ride_") && (AknosomAssets.family(key).equals("hollow")
            || AknosomCombatPlan.ranged(AknosomAssets.family(key)));
    }

    /**
     * The special cases are checked before fire, so back_kick and the wing or flip starts keep
     * their own windows. Those side windows use the raw angle, while the rest use the wrapped
     * absolute value; for example, a fire key at 50° is rejected unless it is back_fire_start
     * (limit 65°).
     */
    static boolean direction(String key, float angle) {
        float absolute = Math.abs(Mth.m_14177_(angle));
        if (key.equals("back_kick")) return absolute >= 110f;
        if (key.equals("wing_prepare") || key.equals("side_flip_start")) return angle >= -15f && angle <= 110f;
        if (key.equals("wing_right_prepare") || key.equals("side_flip_right_start"))
            return angle <= 15f && angle >= -110f;
        if (fire(key)) return absolute <= (key.equals("back_fire_start") ? 65f : 40f);
        if (key.equals("spin_prepare")) return true;
        return absolute <= 90f;
    }

    static boolean firingLane(AknosomEntity host, LivingEntity target, String key, boolean release) {
        if (!host.validAttackTarget(target) || !host.m_21574_().m_148306_(target)) return false;
        String family = AknosomAssets.family(key);
        double distance = host.m_20182_().m_82546_(target.m_20182_()).m_165924_();
        // release lowers the minimum so that an already committed shot tolerates a closer target.
        // For example, triple_prepare needs 8 to start but 6 to release.
        double min = switch (family) {
            case "back_fire_start" -> release ? 1.5 : 2.5;
            case "triple_prepare", "hollow" -> release ? 6.0 : 8.0;
            default -> release ? 4.5 : 6.0;
        };
        double max = family.equals("back_fire_start") ? 9.0
            : family.equals("breath_prepare") ? 16.0 : 18.0;
        if (distance < min || distance > max
            || Math.abs(target.m_20186_() - host.m_20186_()) > 3.0) return false;
        Vec3 mouth = host.bonePoint("Chin_00", 0f);
        Vec3 aim = target.m_20182_().m_82520_(0.0, 0.4, 0.0);
        // The lane is clear only if a block-collider ray from the chin bone to 0.4 above the
        // target's feet hits nothing.
        return host.m_9236_().m_45547_(new ClipContext(mouth, aim, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, host)).m_6662_() == HitResult.Type.MISS;
    }

    static int volleyCooldown(AknosomEntity host, String key) {
        float duration = 0f;
        var visited = new HashSet<String>();
        String phase = key;
        // Sums tick lengths along the next chain until an empty key or a repeat, so cycles end.
        // For example, 20.5 + 30 gives ceil 51 plus 100 = 151.
        while (!phase.isEmpty() && visited.add(phase)) {
            duration += AknosomAssets.get(phase).ticks();
            phase = AknosomAssets.next(phase);
        }
        // Fatigue takes precedence over enrage.
        return (int) Math.ceil(duration) + (host.fatigued() ? 140 : host.enraged() ? 60 : 100);
    }

    static int followLimit(AknosomEntity host) { return host.fatigued() ? 0 : host.enraged() ? 2 : 1; }
    static float followChance(AknosomEntity host) { return host.enraged() ? 0.80f : 0.55f; }

    private AknosomTactics() {}
}
