/*
 * Pose helpers for changing actions. ticks chooses the blend length for an action. advance carries
 * a captured pose along by the motion between the initial and current poses, bearing turns the
 * root bones about Y, and blend mixes two poses by weight.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.rig.CombatRigProfile;

import org.joml.Quaternionf;

final class ZinogreTransitions {
    static float ticks(String action, CombatRigProfile rig) {
        // Rules apply in order. For example, a 20-tick action gets min(6, 5) = 5, which is then
        // lowered to the earliest combat-window start not below 0.25; a window at 2 gives 2.
        if (action.endsWith("_stop")) {
            return 6.0F;
        }
        if (action.equals("walk_start") || action.equals("run_start")) {
            return 4.0F;
        }
        float result = Math.min(6.0F, ZinogreAssets.get(action).ticks() * 0.25F);
        // Rush actions use half their length, capped at 5, and ignore combat windows.
        if (action.equals("rush_start") || action.equals("rush") || action.equals("rush_end")) {
            return Math.min(5.0F, ZinogreAssets.get(action).ticks() * 0.5F);
        }
        for (CombatRigProfile.Window window : rig.windows(action)) {
            result = Math.min(result, Math.max(0.25F, window.start()));
        }
        return result;
    }

    static SkeletonPose advance(SkeletonPose captured, SkeletonPose initial, SkeletonPose current) {
        SkeletonPose result = captured.copy();
        for (int i = 0; i < result.skeleton().size(); i++) {
            result.position(i, captured.position(i).add(current.position(i).sub(initial.position(i))));
            // The rotation change is current × inverse(initial), applied ahead of the captured
            // rotation so the captured pose turns by the same amount.
            Quaternionf delta = current.rotation(i).mul(initial.rotation(i).conjugate());
            result.rotation(i, delta.mul(captured.rotation(i)));
        }
        return result;
    }

    static void bearing(SkeletonPose pose, float degrees) {
        Quaternionf turn = new Quaternionf().rotationY((float)Math.toRadians(degrees));
        for (int i = 0; i < pose.skeleton().size(); i++) {
            // Only root bones, those with parent below 0, are turned; their children follow
            // through the hierarchy.
            if (pose.skeleton().bone(i).parent() < 0) {
                pose.position(i, turn.transform(pose.position(i)));
                pose.rotation(i, new Quaternionf(turn).mul(pose.rotation(i)));
            }
        }
    }

    static SkeletonPose blend(SkeletonPose from, SkeletonPose to, float weight) {
        // Copying `to` gives the result its skeleton. A weight of 0 yields the from pose and 1
        // yields the to pose, with positions lerped and rotations slerped.
        SkeletonPose result = to.copy();
        for (int i = 0; i < result.skeleton().size(); i++) {
            result.position(i, from.position(i).lerp(to.position(i), weight));
            result.rotation(i, from.rotation(i).slerp(to.rotation(i), weight));
        }
        return result;
    }

    private ZinogreTransitions() {
    }
}
