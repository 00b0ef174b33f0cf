/*
 * Derives Zinogre skeleton poses from ZinogreAssets clips, picking powered or mirrored punch
 * variants and blending with an "_angle180" clip when one exists. Sampling cancels the root's yaw
 * so the pose faces forward, re-aims the rush clips along their root travel, and lowers back-slam
 * poses by their lowest mesh point. The same variant and blend choices feed rootDelta, rootYaw and
 * turnDelta, so callers can move the entity by the motion that was removed from the pose. Heights
 * come from a shared, size-capped cache.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.animation.SkeletonPose;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ZinogrePoses {
    /**
     * For each bone index, this holds the distinct vertex positions of every mesh quad bound to
     * it. Vector3f compares by value, so repeated corners are stored once.
     */
    private static final Map<Integer, List<Vector3f>> SUPPORT = new LinkedHashMap<>();
    static {
        Map<Integer, Set<Vector3f>> points = new LinkedHashMap<>();
        for (ZinogreMesh.Quad[] page : ZinogreMesh.PAGES) {
            for (ZinogreMesh.Quad quad : page) {
                for (float[] vertex : quad.vertices()) {
                    points.computeIfAbsent(quad.bone(), value -> new HashSet<>())
                            .add(new Vector3f(vertex));
                }
            }
        }
        points.forEach((bone, vertices) -> SUPPORT.put(bone, List.copyOf(vertices)));
    }
    private record Frame(String action, float age) {
    }
    /**
     * The third constructor argument makes this map access-ordered, so its first key is the least
     * recently used one, which height evicts once size passes 256.
     */
    private static final Map<Frame, Float> HEIGHTS = new LinkedHashMap<>(64, 0.75F, true);

    /**
     * Only these six names count; verticalDelta returns 0 for everything else.
     */
    public static boolean airborne(final String action) {
        return action.equals("back_slam_start")
                || action.equals("back_slam_start_powered")
                || action.equals("back_slam")
                || action.equals("back_slam_hold")
                || action.equals("back_slam_powered")
                || action.equals("back_slam_hold_powered");
    }

    /**
     * It takes the world-space y of each support point from the second row of the bone's world
     * matrix (m01·x + m11·y + m21·z + m31) and returns the minimum. With no support points, the
     * result is positive infinity.
     */
    public static float lowest(final SkeletonPose pose) {
        SkeletonPose.WorldPose world = pose.solve();
        float minimum = Float.POSITIVE_INFINITY;
        for (var entry : SUPPORT.entrySet()) {
            Matrix4f matrix = world.matrix(ZinogreAssets.SKELETON.bone(entry.getKey()).name());
            for (Vector3f point : entry.getValue()) {
                minimum = Math.min(
                        minimum,
                        matrix.m01() * point.x + matrix.m11() * point.y
                                + matrix.m21() * point.z + matrix.m31()
                );
            }
        }
        return minimum;
    }

    /**
     * Synchronized because the shared cache map is read and reordered on every get. Keys match
     * only on the exact action and float age.
     */
    private static synchronized float height(final String action, final float age) {
        Frame frame = new Frame(action, age);
        Float cached = HEIGHTS.get(frame);
        if (cached != null) {
            return cached;
        }
        float value = lowest(ZinogreAssets.sample(action, age));
        HEIGHTS.put(frame, value);
        if (HEIGHTS.size() > 256) {
            HEIGHTS.remove(HEIGHTS.keySet().iterator().next());
        }
        return value;
    }

    /**
     * back_slam_start clips are measured from their first frame and never go negative. Other
     * one-shot clips hold their last height. Looping clips add the net change of each full cycle:
     * with a duration of 20 and an age of 45, the result is height(5) + 2·(height(just under 20) −
     * height(0)).
     */
    private static float elevation(final String action, final float age) {
        ZinogreAssets.Action clip = ZinogreAssets.get(action);
        float duration = clip.ticks();
        if (action.startsWith("back_slam_start")) {
            // Ages past the clip length are capped at the duration, so the rise stops growing once
            // the clip ends.
            return Math.max(0.0F, height(action, Math.min(age, duration)) - height(action, 0.0F));
        }
        if (!clip.loop()) {
            return height(action, Math.min(age, duration));
        }
        int cycles = (int) Math.floor(age / duration);
        return height(action, age % duration)
                + cycles * (height(action, Math.nextDown(duration)) - height(action, 0.0F));
    }

    /**
     * The model-space difference is converted to blocks; non-airborne actions never move
     * vertically here.
     */
    public static float verticalDelta(final String action, final float from, final float to) {
        return airborne(action)
                ? (elevation(action, to) - elevation(action, from))
                * ZinogreAssets.MODEL_TO_BLOCKS
                : 0.0F;
    }

    public static SkeletonPose sample(final String action, final float age) {
        return sample(action, age, 0.0F);
    }
    /**
     * Other actions get "_powered" only when that clip exists. Punches get "_powered" whenever
     * powered is set, plus "_other" when the blend sign points away from their side. For example,
     * punch_right with a blend of −0.3 and powered set gives "punch_right_powered_other".
     */
    static String variant(final String action, final float blend, final boolean powered) {
        if (!action.equals("punch_left") && !action.equals("punch_right")) {
            return powered && ZinogreAssets.ACTIONS.containsKey(action + "_powered")
                    ? action + "_powered" : action;
        }
        boolean other = action.equals("punch_left") ? blend > 0.0F : blend < 0.0F;
        return action + (powered ? "_powered" : "") + (other ? "_other" : "");
    }

    private static String alternate(final String action) {
        return ZinogreAssets.ACTIONS.containsKey(action + "_angle180")
                ? action + "_angle180" : null;
    }

    /**
     * Only the blend's magnitude matters. Recovery reads the clip's own sample instead of
     * ZinogreAssets.sample, and each bone's position and rotation are interpolated toward the
     * alternate clip by that amount.
     */
    private static SkeletonPose raw(
            final String action, final float age, float blend,
            final boolean recovery
    ) {
        SkeletonPose pose = recovery
                ? ZinogreAssets.get(action).clip().sample(age)
                : ZinogreAssets.sample(action, age);
        String other = alternate(action);
        blend = Math.abs(blend);
        if (other != null && blend > 0.0F) {
            SkeletonPose end = recovery
                    ? ZinogreAssets.get(other).clip().sample(age)
                    : ZinogreAssets.sample(other, age);
            // The loop runs over the first pose's bone count, so the alternate pose is indexed
            // with the same bone indices.
            for (int i = 0; i < pose.skeleton().size(); i++) {
                pose.position(i, pose.position(i).lerp(end.position(i), blend));
                pose.rotation(i, pose.rotation(i).slerp(end.rotation(i), blend));
            }
        }
        return pose;
    }

    public static SkeletonPose sample(
            final String action, final float age, final float blend
    ) {
        return sample(action, age, blend, false);
    }
    /**
     * The counter rotation is applied to both the root rotation and the root position, so the
     * root's yaw and any sideways offset it causes leave the pose, and the yaw is reported
     * separately through rootYaw.
     */
    public static SkeletonPose sample(
            final String action, final float age, final float blend,
            final boolean powered
    ) {
        String selected = variant(action, blend, powered);
        SkeletonPose pose = raw(selected, age, blend, false);
        int root = ZinogreAssets.SKELETON.index("Root");
        float yaw = rootYaw(selected, age, blend);
        Quaternionf counter = new Quaternionf().rotationY(-yaw);
        pose.rotation(root, new Quaternionf(counter).mul(pose.rotation(root)));
        pose.position(root, counter.transform(pose.position(root)));
        alignRush(pose, selected, age, blend);
        // Names starting with "back_slam" are lowered by the lowest point of the unblended sample
        // at the same age, which puts that sample's feet at height 0.
        if (selected.startsWith("back_slam")) {
            lift(pose, -height(selected, age));
        }
        return pose;
    }
    /**
     * Only rush, rush_end and rush_start* clips are adjusted, and rush_start only from tick 18.
     * The root travel over the last tick is compared with the horizontal Cog-to-Head_00 vector,
     * and the root is turned by the angle between them. Either vector shorter than 0.01 skips the
     * correction.
     */
    static void alignRush(
            final SkeletonPose pose, final String action, final float age, final float blend
    ) {
        if (!action.equals("rush")
                && !action.equals("rush_end") && !action.startsWith("rush_start")) {
            return;
        }
        if (action.startsWith("rush_start") && age < 18.0F) {
            return;
        }
        float to = Math.max(0.0F, age);
        float from = Math.max(0.0F, to - 1.0F);
        Vector3f travel = rootDelta(action, from, to, blend);
        new Quaternionf().rotationY(-rootYaw(action, to, blend)).transform(travel);
        if (travel.x * travel.x + travel.z * travel.z < 1e-4F) {
            return;
        }
        SkeletonPose.WorldPose solved = pose.solve();
        Vector3f body = solved.position("Head_00").sub(solved.position("Cog"));
        if (body.x * body.x + body.z * body.z < 1e-4F) {
            return;
        }
        float correction = (float) (Math.atan2(travel.x, travel.z) - Math.atan2(body.x, body.z));
        int root = ZinogreAssets.SKELETON.index("Root");
        pose.rotation(root, new Quaternionf().rotationY(correction).mul(pose.rotation(root)));
    }

    /**
     * Unlike sample, this takes the yaw to cancel from the blended pose's own root rotation, and
     * it applies no rush alignment or lift.
     */
    public static SkeletonPose recovery(
            final String action, final float age, final float blend
    ) {
        return recovery(action, age, blend, false);
    }
    public static SkeletonPose recovery(
            final String action, final float age, final float blend,
            final boolean powered
    ) {
        String selected = variant(action, blend, powered);
        SkeletonPose pose = raw(selected, age, blend, true);
        Vector3f direction = pose.rotation(ZinogreAssets.SKELETON.index("Root"))
                .transform(new Vector3f(0.0F, 0.0F, -1.0F));
        float yaw = (float) Math.atan2(-direction.x, -direction.z);
        Quaternionf counter = new Quaternionf().rotationY(-yaw);
        int root = ZinogreAssets.SKELETON.index("Root");
        pose.rotation(root, new Quaternionf(counter).mul(pose.rotation(root)));
        pose.position(root, counter.transform(pose.position(root)));
        return pose;
    }

    public static Vector3f rootDelta(
            final String action, final float from, final float to,
            final float blend
    ) {
        return rootDelta(action, from, to, blend, false, false);
    }
    /**
     * The root translation between the two ages is blended with the alternate clip's translation
     * by the blend magnitude, using the same variant rule as sample.
     */
    static Vector3f rootDelta(
            final String action, final float from, final float to,
            float blend, final boolean powered,
            final boolean recovery
    ) {
        String selected = variant(action, blend, powered);
        blend = Math.abs(blend);
        Vector3f delta = recovery
                ? ZinogreAssets.get(selected).clip().rootDelta(from, to)
                : ZinogreAssets.rootDelta(selected, from, to);
        String other = alternate(selected);
        return other != null && blend > 0.0F
                ? delta.lerp(recovery
                ? ZinogreAssets.get(other).clip().rootDelta(from, to)
                : ZinogreAssets.rootDelta(other, from, to), blend)
                : delta;
    }

    public static float rootYaw(final String action, final float age) {
        return rootYaw(action, age, 0.0F);
    }

    public static float rootYaw(
            final String action, final float age, final float blend
    ) {
        return rootYaw(action, age, blend, false, false);
    }
    /**
     * The yaw is read by rotating the forward vector (0, 0, −1): a root rotated θ about Y gives
     * (−sin θ, 0, −cos θ), so atan2 returns θ in radians.
     */
    static float rootYaw(
            final String action, final float age, float blend,
            final boolean powered, final boolean recovery
    ) {
        String selected = variant(action, blend, powered);
        blend = Math.abs(blend);
        Quaternionf rotation = recovery
                ? ZinogreAssets.get(selected).clip().rotation("Root", age)
                : ZinogreAssets.rootRotation(selected, age);
        String other = alternate(selected);
        if (other != null && blend > 0.0F) {
            rotation.slerp(recovery
                    ? ZinogreAssets.get(other).clip().rotation("Root", age)
                    : ZinogreAssets.rootRotation(other, age), blend);
        }
        Vector3f direction = rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        return (float) Math.atan2(-direction.x, -direction.z);
    }

    public static float turnDelta(final String action, final float from, final float to) {
        return turnDelta(action, from, to, 0.0F);
    }

    public static float turnDelta(
            final String action, final float from, final float to,
            final float blend
    ) {
        return turnDelta(action, from, to, blend, false, false);
    }
    static float turnDelta(
            final String action, final float from, final float to,
            final float blend, final boolean powered,
            final boolean recovery
    ) {
        // The radian yaw difference is converted to degrees, passed through Mth.m_14177_ and
        // negated, so the result has the opposite sign to the change in rootYaw.
        return -Mth.m_14177_((float) Math.toDegrees(
                rootYaw(action, to, blend, powered, recovery)
                        - rootYaw(action, from, blend, powered, recovery)));
    }

    /**
     * The turn is summed one tick at a time and then over the fractional rest, so an age of 2.5
     * adds the steps 0→1, 1→2 and 2→2.5.
     */
    public static float turn(final String action, final float age) {
        float result = 0.0F;
        int whole = (int) Math.floor(age);
        for (int tick = 0; tick < whole; tick++) {
            result += turnDelta(action, tick, tick + 1);
        }
        if (age > whole) {
            result += turnDelta(action, whole, age);
        }
        return result;
    }

    /**
     * Each parentless bone is shifted by the negated lowest point, so a lowest point of 0.7 moves
     * every root bone by −0.7.
     */
    public static void ground(final SkeletonPose pose) {
        lift(pose, -lowest(pose));
    }

    /**
     * Only bones whose parent is negative are moved; child bones follow through the hierarchy, so
     * the offset is applied once per chain.
     */
    private static void lift(final SkeletonPose pose, final float offset) {
        for (int index = 0; index < pose.skeleton().size(); index++) {
            if (pose.skeleton().bone(index).parent() < 0) {
                pose.position(index, pose.position(index).add(0.0F, offset, 0.0F));
            }
        }
    }

    private ZinogrePoses() {
    }
}
