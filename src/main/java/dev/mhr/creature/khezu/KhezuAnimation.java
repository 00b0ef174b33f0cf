/*
 * Produces Khezu skeleton poses per action and tick, and carries a stored pose forward over
 * elapsed time. sample picks a turning, blended-backstep or plain library pose, removes the first
 * frame's horizontal root offset, then runs the articulation and wing layers. grounded settles a
 * pose on its feet and adds lift during backsteps. origin packs a pose with its motion parameters
 * into a tag, and outgoing replays that motion's change on top of the stored pose.
 */
package dev.mhr.creature.khezu;

import dev.mhr.combat.RigPoseLibrary;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class KhezuAnimation {
    private static final Set<String> LANDINGS = Set.of("land", "fall_land", "leap_land", "electric_leap_land", "ceiling_leap_land");
    /**
     * Keyed by action id and filled lazily through computeIfAbsent, so concurrent callers share
     * one entry per action.
     */
    private static final Map<String, Vec3> ROOT_ORIGINS = new ConcurrentHashMap<>();

    public static boolean landing(String action) { return LANDINGS.contains(action); }
    /**
     * Unlike the feet flag in grounded, this also returns false for backstep_ ids and
     * backjump_breath.
     */
    public static boolean footSupport(String action) {
        return !action.startsWith("down_left_") && !action.startsWith("down_right_")
                && !action.equals("fall_land_native") && !action.startsWith("sleep_")
                && !action.startsWith("ride_ready")
                && !Set.of("captured", "topple", "death", "backjump_breath").contains(action)
                && !action.startsWith("backstep_");
    }

    public static float[][] sample(String action, float tick, float turn, float backstep) {
        float[][] pose = KhezuTurning.turning(action)
                ? KhezuTurning.pose(action, turn, tick)
                : KhezuLocomotion.blendedBackstep(action)
                ? KhezuLocomotion.backstepPose(action, tick, backstep)
                : RigPoseLibrary.sample(action, tick);
        // Horizontal root offset of the first frame, cached per action
        Vec3 origin = ROOT_ORIGINS.computeIfAbsent(action, key -> {
            // The offset always comes from the plain library sample at tick 0, even when the pose
            // came from the turning or backstep source; y stays zero, so height is kept.
            float[] first = RigPoseLibrary.sample(key, 0D)[0];
            return new Vec3(first[0], 0D, first[2]);
        });
        // A first-frame root x of 0.4 turns a sampled 0.9 into 0.5, so every action starts at the
        // horizontal origin.
        pose[0][0] -= (float) origin.f_82479_;
        pose[0][2] -= (float) origin.f_82481_;
        return KhezuWingMotion.append(action, tick, turn, backstep, KhezuArticulation.adapt(action, tick, pose));
    }

    public static CompoundTag origin(float[][] actual, String action, float tick, float speed, float turn, float backstep) {
        CompoundTag tag = RigPoseLibrary.encode(actual);
        tag.m_128359_("motion", action);
        tag.m_128350_("tick", tick);
        tag.m_128350_("speed", speed);
        tag.m_128350_("turn", turn);
        tag.m_128350_("backstep", backstep);
        return tag;
    }

    public static float[][] grounded(String action, float tick, float[][] pose) {
        boolean feet = !action.startsWith("down_left_") && !action.startsWith("down_right_")
                && !action.equals("fall_land_native") && !action.startsWith("sleep_")
                && !action.startsWith("ride_ready")
                && !Set.of("captured", "topple", "death").contains(action);
        // The root height is read before ground runs, because the lift below compares the
        // ungrounded height with the move's own baseline.
        float sourceHeight = pose[0][1];
        float[][] result = RigPoseLibrary.ground(pose, feet);
        if (action.startsWith("backstep_") || action.equals("backjump_breath")) {
            float duration = KhezuActions.get(action).duration();
            // Tick 10 of a 20-tick move gives phase 0.5; with first and last root heights of 0 and
            // 0.2 the baseline is 0.1, so a source height of 0.5 adds a rise of 0.4. The max with
            // 0 means the pose is never lowered.
            float phase = Mth.m_14036_(tick / duration, 0F, 1F);
            float first = RigPoseLibrary.sample(action, 0D)[0][1];
            float last = RigPoseLibrary.sample(action, duration)[0][1];
            float rise = Math.max(0F, sourceHeight - Mth.m_14179_(phase, first, last));
            result[0][1] += rise;
        }
        return result;
    }

    public static float[][] outgoing(CompoundTag tag, float[][] actual, float elapsed) {
        // With no stored motion, or no elapsed time, the stored pose comes back as the same array.
        if (!tag.m_128441_("motion") || elapsed <= 0F) return actual;
        String action = tag.m_128461_("motion");
        float tick = tag.m_128457_("tick");
        float turn = tag.m_128457_("turn");
        float backstep = tag.m_128457_("backstep");
        float[][] before = sample(action, tick, turn, backstep);
        // The later sample moves ahead by elapsed times the stored speed; elapsed 4 at speed 0.5
        // advances 2 ticks.
        float[][] after = sample(action, tick + elapsed * tag.m_128457_("speed"), turn, backstep);
        if (tag.m_128471_("grounded")) {
            before = grounded(action, tick, before);
            after = grounded(action, tick + elapsed * tag.m_128457_("speed"), after);
        }
        // Rows follow the stored pose, so both samples need at least as many rows.
        float[][] result = new float[actual.length][9];
        for (int i = 0; i < result.length; i++) {
            for (int axis = 0; axis < 3; axis++) {
                // Positions shift by the motion's change, so 1.0 with before 0.2 and after 0.5
                // gives 1.3. Columns 6 to 8 scale by after over before, with before floored at
                // 0.0001 against division by zero.
                result[i][axis] = actual[i][axis] + after[i][axis] - before[i][axis];
                result[i][axis + 6] = actual[i][axis + 6] * after[i][axis + 6]
                        / Math.max(0.0001F, before[i][axis + 6]);
            }
            // The stored rotation is composed with the inverse of before and then with after,
            // which applies the motion's relative turn; the result is converted back to degrees.
            org.joml.Quaternionf q = rotation(actual[i]).mul(rotation(before[i]).invert().mul(rotation(after[i]))).normalize();
            Vector3f euler = KhezuWingMotion.angles(q);
            result[i][3] = euler.x * 57.295776F;
            result[i][4] = euler.y * 57.295776F;
            result[i][5] = euler.z * 57.295776F;
        }
        return result;
    }

    private static org.joml.Quaternionf rotation(float[] value) {
        // Column 5 is the Z angle, 4 the Y angle and 3 the X angle, each converted from degrees to
        // radians.
        return new org.joml.Quaternionf().rotationZYX(value[5] * 0.017453292F, value[4] * 0.017453292F, value[3] * 0.017453292F);
    }

    private KhezuAnimation() {}
}
