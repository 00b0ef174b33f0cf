/*
 * Chooses a direction and a stretch factor for the backstep clip so that Aknosom ends near the
 * ideal distance for its next attack. Candidate yaw offsets are tried in a fixed order. For each
 * one, a scaled route is built from the clip's root motion, checked for obstruction and footing,
 * and accepted only if it lands inside the distance window. null means no offset worked.
 */
package dev.mhr.creature.aknosom;

import dev.mhr.entity.ai.MonsterAttackRoute;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class AknosomSpacingPlan {
    record Retreat(float facing, float offset, float scale) {}

    /**
     * Uses triple_prepare as the follow-up attack whose ideal distance is targeted.
     */
    static Retreat retreat(AknosomEntity host, LivingEntity target, float preferred) {
        return retreat(host, target, "triple_prepare", preferred);
    }

    static Retreat retreat(AknosomEntity host, LivingEntity target, String next, float preferred) {
        var clip = AknosomAssets.get("backstep").clip();
        float duration = AknosomAssets.get("backstep").ticks();
        var total = clip.rootDelta(0f, duration);
        double nativeDistance = Math.hypot(total.x, total.z) * AknosomScale.MODEL;
        double distance = host.m_20182_().m_82546_(target.m_20182_()).m_165924_();
        double desired = AknosomCombatPlan.idealDistance(host, next);
        float facing = host.yawTo(target);
        // The preferred offset is tried first, then straight back, then its mirror, then wider
        // angles out to 180.
        for (float offset : new float[]{preferred, 0f, -preferred, 45f, -45f, 90f, -90f, 135f, -135f, 180f}) {
            Vec3 away = new Vec3(-total.x * AknosomScale.MODEL, 0.0,
                -total.z * AknosomScale.MODEL).m_82541_().m_82524_((float) Math.toRadians(-facing - offset));
            double projection = host.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0)
                .m_82526_(away);
            // Solves for the travel t along away that makes the horizontal gap equal desired: t =
            // -p + sqrt(p² + desired² - distance²), clamped at zero under the root. For example,
            // at distance 4, desired 8 and p 4, t = -4 + 8 = 4.
            double required = -projection + Math.sqrt(Math.max(0.0,
                projection * projection + desired * desired - distance * distance));
            // Clamps the travel to between 1 (3.5 for ranged follow-ups) and 9, then divides by
            // the clip's native distance to get the stretch. For instance, 4 over a native 2 gives
            // scale 2.
            float scale = (float) (Math.max(AknosomCombatPlan.ranged(next) ? 3.5 : 1.0,
                Math.min(9.0, required)) / Math.max(0.1, nativeDistance));
            var route = new ArrayList<Vec3>();
            Vec3 origin = Vec3.f_82478_;
            for (float age = 0f; age < duration; age++) {
                var d = clip.rootDelta(age, Math.min(duration, age + 1f));
                Vec3 step = new Vec3(-d.x * AknosomScale.MODEL, 0.0,
                    -d.z * AknosomScale.MODEL).m_82490_(scale);
                // Caps each per-tick step at 1.3, so the real end point can fall short of the
                // required travel; the gap check below catches that.
                if (step.m_82553_() > 1.3) step = step.m_82541_().m_82490_(1.3);
                origin = origin.m_82549_(step);
                route.add(origin);
            }
            if (!MonsterAttackRoute.clear(host, route, facing + offset)) continue;
            boolean supported = true;
            for (var sample : route) {
                var world = host.m_20182_().m_82549_(sample.m_82524_((float)
                    Math.toRadians(-facing - offset)));
                var foot = BlockPos.m_274446_(world.m_82520_(0.0, -0.1, 0.0));
                // The first sample whose foot block or the block above fails these world checks
                // rejects the whole offset.
                if (host.m_9236_().m_8055_(foot).m_60812_(host.m_9236_(), foot).m_83281_()
                    || !host.m_9236_().m_6425_(foot.m_7494_()).m_76178_()) {
                    supported = false;
                    break;
                }
            }
            var end = host.m_20182_().m_82549_(origin.m_82524_((float)
                Math.toRadians(-facing - offset)));
            double gap = end.m_82546_(target.m_20182_()).m_165924_();
            // The end gap must be within -1.5/+2 of desired and more than 0.5 beyond the starting
            // distance, so the retreat really moves away.
            if (supported && gap >= desired - 1.5 && gap <= desired + 2.0
                && gap > distance + 0.5) return new Retreat(facing, offset, scale);
        }
        return null;
    }

    private AknosomSpacingPlan() {}
}
