package dev.mhr.creature.aknosom;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Ambient behaviour of an idle Aknosom: random walks and grooming, with pauses between them. Only runs
 * while the host has no valid target and is not ridden, paused, trapped, captured or under an ailment. */
final class AknosomAmbientGoal extends Goal {
    private final AknosomEntity host;
    private Vec3 destination;
    private int walking;
    private int pause;

    AknosomAmbientGoal(AknosomEntity host) {
        this.host = host;
        // Holding MOVE and LOOK keeps other goals that need these flags from running at the same
        // time.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean available() {
        return !host.m_21525_() && host.m_6084_() && !host.validAttackTarget(host.m_5448_())
                && host.rideState() == 0 && !host.previewPaused()
                && !host.hunt.trapped() && !host.hudCaptured() && !host.ailmentOwned();
    }

    @Override
    public boolean m_8036_() {
        // Besides being available, the host must already be in a locomotion, calm, turning or
        // terrain-jump state.
        return available() && (host.locomotion() || host.calmAction() || host.turning()
                || host.terrainJumpPose());
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        destination = null;
        walking = 0;
        pause = 40 + host.m_217043_().m_188503_(80);
    }

    @Override
    public void m_8041_() {
        host.m_21573_().m_26573_();
        destination = null;
        // Idle is restored only if a calm action was playing, so another action is left alone.
        if (host.calmAction()) host.startAction("idle");
    }

    @Override
    public void m_8037_() {
        if (!available()) return;
        if (host.environmentSwimming()) {
            // Wandering is suspended while swimming.
            destination = null;
            walking = 0;
            // Wandering resumes only after this pause has counted down on land.
            pause = 40;
            return;
        }
        if (host.terrainJumpPose()) {
            // A terrain jump owns the pose until it is over.
            return;
        }
        if (host.turning() || host.action().startsWith("groom") || host.action().equals("walk_end")) {
            // Turns, grooming and the walk end pose play out before the next step.
            return;
        }
        if (destination != null) {
            // A zero walking count means the walk has not started yet. If beginTurn starts a turn,
            // the turn check above holds later ticks until the turn has played out.
            if (walking == 0) {
                // Face the destination before the walk starts.
                float bodyYaw = (float) Math.toDegrees(Math.atan2(host.m_20185_() - destination.f_82479_,
                        destination.f_82481_ - host.m_20189_()));
                if (host.beginTurn(bodyYaw)) return;
                host.startAction("walk_start");
                // Give up on this destination when no path can be started.
                if (!host.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.65)) {
                    destination = null;
                    host.startAction("idle");
                    pause = 80;
                    return;
                }
            }
            // Switch to the walk loop once moving along the path.
            if (walking > 0 && host.action().equals("idle")
                    && !host.m_21573_().m_26571_()) {
                host.startAction("walk");
            }
            // Retry the path when it ended while still away from the destination.
            if (walking > 8 && walking < 240 && host.action().equals("idle")
                    && host.m_21573_().m_26571_() && host.m_20182_().m_82557_(destination) > 1.5 * 1.5
                    && host.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.65)) {
                host.startAction("walk");
            }
            walking++;
            // The walk ends after 240 ticks, on arrival within 1.5 blocks, or when the path has
            // ended after the first eight ticks.
            if (walking > 240 || host.m_20182_().m_82557_(destination) < 1.5 * 1.5
                    || walking > 8 && host.m_21573_().m_26571_()) {
                host.m_21573_().m_26573_();
                host.startAction("walk_end");
                destination = null;
                walking = 0;
                pause = 80 + host.m_217043_().m_188503_(160);
            }
            return;
        }
        // The pause counts down only while there is no destination.
        if (--pause > 0) return;
        if (host.m_217043_().m_188501_() < 0.2F) {
            // Grooming sets a longer pause than a finished walk does.
            host.startAction(host.m_217043_().m_188499_() ? "groom" : "groom_mirror");
            pause = 150 + host.m_217043_().m_188503_(90);
            return;
        }
        destination = LandRandomPos.m_148488_(host, 12, 4);
        walking = 0;
        if (destination == null) {
            // No random land position found: scan nearby columns for standable, reachable ground.
            for (int attempt = 0; attempt < 12 && destination == null; attempt++) {
                int dx = host.m_217043_().m_188503_(21) - 10;
                int dz = host.m_217043_().m_188503_(21) - 10;
                // Skips columns less than four blocks away horizontally.
                if (dx * dx + dz * dz < 16) continue;
                // Scans each column from the top down, so the highest position that passes all
                // checks is used.
                for (int dy = 6; dy >= -6; dy--) {
                    BlockPos pos = host.m_20183_().m_7918_(dx, dy, dz);
                    if (!host.m_21573_().m_6342_(pos)) continue;
                    if (!host.m_9236_().m_8055_(pos).m_60812_(host.m_9236_(), pos).m_83281_()) continue;
                    Path path = host.m_21573_().m_7864_(pos, 0);
                    if (path != null && path.m_77403_()) {
                        destination = Vec3.m_82539_(pos);
                        break;
                    }
                }
            }
        }
        // When no ground is found, the next attempt waits 80 ticks.
        if (destination == null) pause = 80;
    }
}
