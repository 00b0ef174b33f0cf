/*
 * Plans a repositioning move before an attack: it picks one of three root-motion clips, a heading
 * within 30 degrees of facing the target, and a scale for the clip's travel so the move ends at
 * the attack's preferred horizontal range. Each candidate is sampled tick by tick into a route,
 * checked for clear, solid, dry ground, then checked for aim reach. The first candidate that
 * passes is returned, or null if none does.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.entity.ai.MonsterAttackRoute;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ValstraxRetreatPlan {
    public record Plan(String clip, float yaw, float scale, Vec3 end, int attack) {
    }

    /**
     * Horizontal distances in blocks per attack id; unlisted ids use 16.
     */
    public static double preferredRange(int attack) {
        return switch (attack) {
            case 2, 8, 12, 83, 84 -> 8.0;
            case 10, 11, 39, 70 -> 6.0;
            case 13, 74, 75 -> 18.0;
            case 28, 29, 32, 33 -> 8.0;
            case 41 -> 12.0;
            default -> 16.0;
        };
    }

    public static Plan choose(ValstraxAssaultEntity host, LivingEntity target, int attack) {
        var rig = ValstraxAssaultRig.INSTANCE;
        Vec3 relative = target.m_20182_().m_82546_(host.m_20182_());
        float facing = (float) Math.toDegrees(Math.atan2(-relative.f_82479_, relative.f_82481_));
        double current = relative.m_165924_();
        double gap = preferredRange(attack);
        // Backing off when the preferred range exceeds the current distance tries clip 05004
        // first, otherwise 05005; the other two clips follow in both cases.
        boolean retreat = gap > current;
        for (String clip : new String[]{retreat ? "em086_05_05004" : "em086_05_05005", "em086_05_05006", "em086_05_05007"}) {
            float duration = rig.duration(clip);
            Vector3f end = rig.rootTravel(clip, duration);
            ValstraxAssaultRig.world(facing).transformDirection(end);
            double stride = Math.hypot(end.x, end.z);
            // Clips whose full travel is under 0.1 blocks cannot be scaled to a useful distance.
            if (stride < 0.1) continue;
            for (float turn : new float[]{0, 30, -30}) {
                float yaw = facing + turn;
                Vector3f direction = rig.rootTravel(clip, duration);
                ValstraxAssaultRig.world(yaw).transformDirection(direction);

                // Solve for the clip scale that ends the move at the preferred range from the target
                Vec3 velocity = new Vec3(direction.x, 0, direction.z);
                Vec3 offset = host.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
                double dot = offset.m_82526_(velocity);
                double square = velocity.m_82556_();
                // Solves |offset + s·d|² = gap² for s, with offset from target to host and d the
                // clip's full travel. Example: offset 10 along d of length 4 pointing away, gap
                // 16: dot 40, square 16, disc 1600 + 16·156 = 4096, s = (−40 + 64)/16 = 1.5,
                // ending 16 blocks out.
                double disc = dot * dot + square * (gap * gap - current * current);
                if (disc < 0) continue;
                // Retreat takes the larger root; approach takes the smaller, the first crossing of
                // the range circle.
                double amount = (-dot + (retreat ? 1 : -1) * Math.sqrt(disc)) / square;
                if (amount < .15 || amount > 2.5) continue;
                float scale = (float) amount;

                ArrayList<Vec3> route = new ArrayList<>();
                // One sample per tick, with the time clamped to the clip end, so a 1.23 s clip
                // gives 25 samples, the last at 1.23 s.
                for (float tick = 1; tick < duration * 20 + 1; tick++) {
                    Vector3f local = rig.rootTravel(clip, Math.min(duration, tick / 20));
                    ValstraxAssaultRig.world(yaw).transformDirection(local);
                    route.add(new Vec3(local.x * scale, 0, local.z * scale));
                }
                if (!safe(host, route)) continue;

                // Route entries are offsets from the host's current position, so the last one
                // gives the landing point.
                Vec3 destination = host.m_20182_().m_82549_(route.get(route.size() - 1));
                Vec3 toTarget = target.m_20182_().m_82546_(destination);
                float aimYaw = (float) Math.toDegrees(Math.atan2(-toTarget.f_82479_, toTarget.f_82481_));
                // Rechecked on the sampled endpoint, with 0.5 blocks of tolerance.
                if (Math.abs(toTarget.m_165924_() - gap) > .5) continue;
                if (ValstraxMeleeAim.supports(attack)) {
                    var aim = ValstraxMeleeAim.aim(attack, 0, toTarget, target.m_20206_(), aimYaw);
                    if (aim == null || aim.reachError() > .4) continue;
                }
                if (ValstraxSpearAim.supports(attack) && !ValstraxSpearAim.canReach(attack, toTarget, target.m_20206_(), aimYaw))
                    continue;
                return new Plan(clip, yaw, scale, destination, attack);
            }
        }
        return null;
    }

    public static boolean safe(ValstraxAssaultEntity host, List<Vec3> route) {
        if (!MonsterAttackRoute.clear(host, route, 0)) return false;
        for (Vec3 step : route) {
            BlockPos foot = BlockPos.m_274446_(host.m_20182_().m_82549_(step).m_82520_(0, -.1, 0));
            // Every step needs solid ground underfoot and no fluid above it
            if (host.m_9236_().m_8055_(foot).m_60812_(host.m_9236_(), foot).m_83281_()
                    || !host.m_9236_().m_6425_(foot.m_7494_()).m_76178_())
                return false;
        }
        return true;
    }

    private ValstraxRetreatPlan() {}
}
