/*
 * Loads a bone list, keyframed pose clips and per-bone box geometry once when the class loads,
 * then turns poses into bone matrices, world points and collision shapes for one rigged creature.
 * A pose holds one row of nine floats per bone: an offset added to the bone's pivot, Euler
 * rotation in degrees about x, y and z, and scale on x, y and z. sample and blend produce poses,
 * encode and decode carry them through a tag, and matrices chains bone transforms from parent to
 * child. The spatial queries build on those matrices, place them with worldMatrix, and walk each
 * bone's corners in groups of eight.
 */
package dev.mhr.combat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.creature.khezu.KhezuAnimation;
import dev.mhr.creature.khezu.KhezuWallMotion;
import dev.mhr.creature.khezu.KhezuWingMotion;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class RigPoseLibrary {
    /**
     * Clips keyed by action name; each clip's frames are indexed as
     * frames[frame][bone][component], with nine components per bone.
     */
    private static final Map<String, Clip> CLIPS = new HashMap<>();
    /**
     * Bone names in rig order; an index into this array is also the index into GEOMETRY.bones,
     * into the rows of a pose and into the array that matrices returns.
     */
    public static final String[] BONES;
    private static final Geometry GEOMETRY;
    private static final Map<String, Integer> BONE_INDEX = new HashMap<>();
    /**
     * Per-bone local box spanning every corner of that bone, used by bindingPoint to place points
     * just outside the bone.
     */
    private static float[][] LOCAL_MIN, LOCAL_MAX;
    static {
        // Any read, parse or indexing failure is rethrown as IllegalStateException, so class
        // loading fails rather than leaving the tables half filled.
        try (InputStream in = RigPoseLibrary.class.getResourceAsStream("/data/mhr/khezu/rig_poses.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject();
            Gson gson = new Gson();
            BONES = gson.fromJson(root.get("bones"), String[].class);
            for (var e : root.getAsJsonObject("clips").entrySet())
                CLIPS.put(e.getKey(), gson.fromJson(e.getValue(), Clip.class));
            try (InputStream geometry = RigPoseLibrary.class.getResourceAsStream("/data/mhr/khezu/rig_geometry.json")) {
                GEOMETRY = gson.fromJson(new InputStreamReader(geometry, StandardCharsets.UTF_8), Geometry.class);
            }
            LOCAL_MIN = new float[BONES.length][3];
            LOCAL_MAX = new float[BONES.length][3];
            for (int i = 0; i < BONES.length; i++) {
                BONE_INDEX.put(BONES[i], i);
                Arrays.fill(LOCAL_MIN[i], Float.POSITIVE_INFINITY);
                Arrays.fill(LOCAL_MAX[i], -Float.MAX_VALUE);
                // Relies on the geometry listing at least as many bones as BONES, in the same
                // order.
                for (float[] v : GEOMETRY.bones[i].corners)
                    for (int a = 0; a < 3; a++) {
                        LOCAL_MIN[i][a] = Math.min(LOCAL_MIN[i][a], v[a]);
                        LOCAL_MAX[i][a] = Math.max(LOCAL_MAX[i][a], v[a]);
                    }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Missing pose library", e);
        }
    }

    /**
     * When loop is set, sample treats the last frame as the wrap point back to the first.
     */
    public record Clip(boolean loop, float[][][] frames) {}

    /**
     * Negative ticks are clamped to zero; the fractional part of the tick becomes the blend weight
     * between two neighbouring frames.
     */
    public static float[][] sample(String action, double tick) {
        tick = Math.max(0, tick);
        // This action reads its frames from KhezuWallMotion rather than the loaded clips, refuses
        // to run if that data names its bones differently, and always clamps at the last frame
        // instead of looping.
        if (action.equals("ride_crash")) {
            var clip = KhezuWallMotion.DATA;
            if (!Arrays.equals(BONES, clip.bones())) throw new IllegalStateException("Khezu wall calibration mismatch");
            float[][][] frames = clip.clip().frames();
            double t = Math.min(tick, frames.length - 1);
            int i = (int) t;
            return blend(frames[i], frames[Math.min(i + 1, frames.length - 1)], (float) (t - i));
        }
        Clip c = CLIPS.get(action);
        // Looping clips wrap on frame count minus one, so with five frames tick 9.5 gives 9.5 % 4
        // = 1.5, blending frames 1 and 2 at 0.5; a non-looping clip at tick 9.5 clamps to 4,
        // giving frames 4 and 4 at weight 0.
        double t = c.loop ? tick % Math.max(1, c.frames.length - 1) : Math.min(tick, c.frames.length - 1);
        int i = Math.max(0, (int) t), j = Math.min(c.frames.length - 1, i + 1);
        float alpha = (float) (t - i);
        return blend(c.frames[i], c.frames[j], alpha);
    }

    /**
     * Returns a new pose; translation and scale are lerped per component, while rotations go
     * through quaternion slerp so the result follows the rotation between the two orientations
     * instead of interpolating each angle separately.
     */
    public static float[][] blend(float[][] a, float[][] b, float alpha) {
        float[][] out = new float[a.length][9];
        final float rad = 0.01745329252f;
        for (int i = 0; i < a.length; i++) {
            // At or past either end the endpoint row is copied unchanged, which skips the Euler
            // round trip and keeps the exact stored angles.
            if (alpha <= 0 || alpha >= 1) {
                System.arraycopy(alpha <= 0 ? a[i] : b[i], 0, out[i], 0, 9);
                continue;
            }
            // Fills all nine values by lerp first (for example a translation of 0 and 4 at alpha
            // 0.25 gives 1); the three rotation slots are then overwritten below.
            for (int j = 0; j < 9; j++) out[i][j] = a[i][j] + (b[i][j] - a[i][j]) * alpha;
            // rotations are slerped as quaternions and converted back to euler degrees
            Quaternionf qa = new Quaternionf().rotationZYX(a[i][5] * rad, a[i][4] * rad, a[i][3] * rad);
            Quaternionf qb = new Quaternionf().rotationZYX(b[i][5] * rad, b[i][4] * rad, b[i][3] * rad);
            Quaternionf q = qa.slerp(qb, alpha).normalize();
            double sy = Math.max(-1, Math.min(1, 2 * (q.w * q.y - q.z * q.x)));
            // Near a pitch of plus or minus 90 degrees x and z rotation become indistinguishable,
            // so the whole twist is put on x and z is set to zero to avoid an unstable atan2.
            if (Math.abs(sy) > 0.999999) {
                out[i][3] = (float) (2 * Math.atan2(q.x, q.w) / rad);
                out[i][5] = 0;
            } else {
                out[i][3] = (float) (Math.atan2(2 * (q.w * q.x + q.y * q.z), 1 - 2 * (q.x * q.x + q.y * q.y)) / rad);
                out[i][5] = (float) (Math.atan2(2 * (q.w * q.z + q.x * q.y), 1 - 2 * (q.y * q.y + q.z * q.z)) / rad);
            }
            out[i][4] = (float) (Math.asin(sy) / rad);
        }
        return out;
    }

    /**
     * Stores each float as its raw int bits, bone after bone, so decode restores the values bit
     * for bit.
     */
    public static CompoundTag encode(float[][] pose) {
        int[] data = new int[pose.length * 9];
        int n = 0;
        for (float[] bone : pose) for (float v : bone) data[n++] = Float.floatToIntBits(v);
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("pose", data);
        return tag;
    }

    public static float[][] decode(CompoundTag tag) {
        int[] data = tag.m_128465_("pose");
        // Only the plain rig size and the wing-extended size are accepted; any other length falls
        // back to the idle pose at tick zero.
        if (data.length != BONES.length * 9 && data.length != KhezuWingMotion.count() * 9)
            return KhezuAnimation.sample("idle", 0, 0, 0);
        float[][] pose = new float[data.length / 9][9];
        int n = 0;
        for (float[] bone : pose) for (int i = 0; i < 9; i++) bone[i] = Float.intBitsToFloat(data[n++]);
        String action = tag.m_128441_("motion") ? tag.m_128461_("motion") : "idle";
        // KhezuWingMotion.append receives the decoded rows together with the action (defaulting to
        // idle) and the three stored numbers, and its result is what callers get.
        return KhezuWingMotion.append(action, tag.m_128457_("tick"),
            tag.m_128457_("turn"), tag.m_128457_("backstep"), pose);
    }

    /**
     * Each bone's matrix starts from its parent's, so every parent index must be smaller than its
     * child's; translation goes to pivot plus offset, then rotation in z, y, x order, then scale.
     */
    public static Matrix4f[] matrices(float[][] pose) {
        Matrix4f[] out = new Matrix4f[pose.length];
        for (int i = 0; i < BONES.length; i++) {
            Bone bone = GEOMETRY.bones[i];
            float[] v = pose[i];
            float[] p = bone.pivot;
            Matrix4f m = bone.parent < 0 ? new Matrix4f() : new Matrix4f(out[bone.parent]);
            out[i] = m.translate(p[0] + v[0], p[1] + v[1], p[2] + v[2])
                .rotateZYX(v[5] * 0.017453292f, v[4] * 0.017453292f, v[3] * 0.017453292f)
                .scale(v[6], v[7], v[8]);
        }
        // Rows beyond the rig's own bones belong to the wing extension and are filled by
        // KhezuWingMotion.
        if (pose.length > BONES.length) KhezuWingMotion.matrices(pose, out);
        return out;
    }

    /**
     * Moves every root bone vertically so the lowest corner lands at a fixed height; pose is
     * changed in place and returned.
     */
    public static float[][] ground(float[][] pose, boolean feet) {
        Matrix4f[] matrices = matrices(pose);
        float low = Float.POSITIVE_INFINITY;
        for (int i = 0; i < BONES.length; i++) {
            Bone bone = GEOMETRY.bones[i];
            if (feet && !BONES[i].equals("L_Foot") && !BONES[i].equals("R_Foot")) continue;
            // Uses only the y row of each bone matrix, which is the model-space height of the
            // corner.
            for (float[] v : bone.corners) low = Math.min(low,
                matrices[i].m01() * v[0] + matrices[i].m11() * v[1] + matrices[i].m21() * v[2] + matrices[i].m31());
        }
        // If no corner was examined low stays infinite and nothing moves; otherwise a low of 0.5
        // raises each root by 0.11114.
        if (Float.isFinite(low))
            for (int i = 0; i < BONES.length; i++)
                if (GEOMETRY.bones[i].parent < 0)
                    pose[i][1] += 0.61114f - low;
        if (feet) clearHeadFromGround(pose);
        return pose;
    }

    /**
     * Returns the world height of the lowest foot corner, or positive infinity when neither foot
     * bone exists.
     */
    public static double soleHeight(Matrix4f[] matrices, Vec3 origin, float yaw, float surfaceAngle) {
        Matrix4f world = worldMatrix(Vec3.f_82478_, yaw, surfaceAngle);
        double low = Double.POSITIVE_INFINITY;
        for (int index = 0; index < BONES.length; index++) {
            if (!BONES[index].equals("L_Foot") && !BONES[index].equals("R_Foot")) continue;
            Matrix4f transform = new Matrix4f(world).mul(matrices[index]);
            for (float[] corner : GEOMETRY.bones[index].corners)
                low = Math.min(low, origin.f_82480_ + transform.transformPosition(new Vector3f(corner)).y);
        }
        return low;
    }

    // tilts the neck upward until the head (part 0) no longer dips below the ground line
    private static void clearHeadFromGround(float[][] pose) {
        int neck = Arrays.asList(BONES).indexOf("neck_00");
        if (neck < 0) return;
        // Up to three passes, since each pass estimates the needed lift from a small-angle guess
        // and then measures again.
        for (int attempt = 0; attempt < 3; attempt++) {
            Matrix4f[] mats = matrices(pose);
            float low = Float.POSITIVE_INFINITY;
            Vector3f center = new Vector3f();
            int count = 0;
            for (int i = 0; i < BONES.length; i++) if (GEOMETRY.bones[i].part == 0)
                for (float[] v : GEOMETRY.bones[i].corners) {
                    Vector3f point = mats[i].transformPosition(new Vector3f(v[0], v[1], v[2]));
                    low = Math.min(low, point.y);
                    center.add(point);
                    count++;
                }
            // Stops once part 0 is at or above 0.6, or when the rig has no part 0 corners to test.
            if (low >= 0.6f || count == 0) return;
            center.div(count);
            Vector3f pivot = mats[neck].getTranslation(new Vector3f());
            Vector3f direction = center.sub(pivot);
            float reach = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
            // A head almost straight above or below the neck pivot gives too short a lever for the
            // angle estimate, so it is left alone.
            if (reach < 1) return;
            // This horizontal axis is perpendicular to the neck-to-head direction, and a positive
            // turn about it swings that direction toward +y.
            Vector3f axis = new Vector3f(-direction.z, 0, direction.x).normalize();
            // Lift is roughly lever times angle, aiming a little above the threshold and capped at
            // 0.35 radians; for low 0.4 and reach 2 this gives 0.115.
            float angle = Math.min(0.35f, (0.63f - low) / reach);
            Quaternionf parent = mats[GEOMETRY.bones[neck].parent].getUnnormalizedRotation(new Quaternionf())
                .normalize();
            float[] v = pose[neck];
            float rad = 0.017453292f;
            Quaternionf local = new Quaternionf().rotationZYX(v[5] * rad, v[4] * rad, v[3] * rad);
            // The lift is a world-space rotation, so it is conjugated by the parent's rotation to
            // express it in the neck's local frame before being applied to the neck's own
            // rotation.
            Quaternionf rotation = new Quaternionf(parent).invert()
                .mul(new Quaternionf().rotationAxis(angle, axis)).mul(parent).mul(local).normalize();
            v[3] = (float) Math.atan2(2 * (rotation.w * rotation.x + rotation.y * rotation.z),
                1 - 2 * (rotation.x * rotation.x + rotation.y * rotation.y)) / rad;
            v[4] = (float) Math.asin(Math.max(-1, Math.min(1,
                2 * (rotation.w * rotation.y - rotation.z * rotation.x)))) / rad;
            v[5] = (float) Math.atan2(2 * (rotation.w * rotation.z + rotation.x * rotation.y),
                1 - 2 * (rotation.y * rotation.y + rotation.z * rotation.z)) / rad;
        }
    }

    public static int partForBone(int bone) {
        return GEOMETRY.bones[bone].part;
    }

    /**
     * Returns origin unchanged for an unknown bone or one with fewer than eight corners.
     */
    public static Vec3 upperSurface(Matrix4f[] matrices, Vec3 origin, float yaw, float angle, String name) {
        int i = BONE_INDEX.getOrDefault(name, -1);
        if (i < 0 || GEOMETRY.bones[i].corners.length < 8) return origin;
        Vector3f p = new Vector3f();
        // Within a group of eight, corner index bits 4, 2 and 1 step along x, y and z, so 2, 3, 6
        // and 7 are the four corners of the +y face and their average is its centre.
        for (int c : new int[] { 2, 3, 6, 7 }) {
            float[] v = GEOMETRY.bones[i].corners[c];
            p.add(v[0], v[1], v[2]);
        }
        p.div(4);
        new Matrix4f(worldMatrix(Vec3.f_82478_, yaw, angle)).mul(matrices[i]).transformPosition(p);
        return origin.m_82520_(p.x, p.y + 0.025, p.z);
    }

    public static Vec3 bindingPoint(Matrix4f[] matrices, Vec3 origin, float yaw, float angle,
                                    String name, float along, float turn) {
        int i = BONE_INDEX.getOrDefault(name, -1);
        if (i < 0 || GEOMETRY.bones[i].corners.length < 8) return origin;
        float[] lo = LOCAL_MIN[i], hi = LOCAL_MAX[i];
        // point on a squarish loop around the bone's box, slightly outside it, at the given length fraction
        double s = Math.sin(turn * Math.PI * 2), c = Math.cos(turn * Math.PI * 2);
        Vector3f point = new Vector3f(
            (lo[0] + hi[0]) * 0.5f + (float) Math.copySign(Math.pow(Math.abs(c), 0.2), c)
                * ((hi[0] - lo[0]) * 0.5f + 0.12f),
            (lo[1] + hi[1]) * 0.5f + (float) Math.copySign(Math.pow(Math.abs(s), 0.2), s)
                * ((hi[1] - lo[1]) * 0.5f + 0.12f),
            lo[2] + (hi[2] - lo[2]) * along);
        new Matrix4f(worldMatrix(Vec3.f_82478_, yaw, angle)).mul(matrices[i]).transformPosition(point);
        return origin.m_82520_(point.x, point.y, point.z);
    }

    /**
     * Returns the surface point nearest to from along the segment from–to, over all cubes of one
     * part (or all parts when part is negative), or null when nothing is hit.
     */
    public static Vec3 surfaceHit(Matrix4f[] matrices, Vec3 origin, float yaw, float angle,
                                  int part, Vec3 from, Vec3 to) {
        Matrix4f world = worldMatrix(Vec3.f_82478_, yaw, angle);
        double nearest = Double.POSITIVE_INFINITY;
        Vec3 result = null;
        for (int i = 0; i < BONES.length; i++) {
            if (part >= 0 && GEOMETRY.bones[i].part != part) continue;
            float[][] corners = GEOMETRY.bones[i].corners;
            Matrix4f matrix = new Matrix4f(world).mul(matrices[i]);
            // Each consecutive group of eight corners is one cube; a trailing group of fewer than
            // eight is ignored.
            for (int offset = 0; offset + 7 < corners.length; offset += 8) {
                Vector3f base = new Vector3f(corners[offset]);
                Vector3f x = new Vector3f(corners[offset + 4]).sub(base);
                Vector3f y = new Vector3f(corners[offset + 2]).sub(base);
                Vector3f z = new Vector3f(corners[offset + 1]).sub(base);
                // maps the unit cube onto this cube so the segment can be clipped against a plain AABB
                Matrix4f cube = new Matrix4f()
                    .setColumn(0, new Vector4f(x, 0)).setColumn(1, new Vector4f(y, 0))
                    .setColumn(2, new Vector4f(z, 0)).setColumn(3, new Vector4f(base, 1));
                // Takes a segment into the cube's own unit space; because the map is affine, the
                // clip point found there maps back to the matching point on the world segment.
                Matrix4f inverse = new Matrix4f(matrix).mul(cube).invert();
                Vec3 a = from.m_82546_(origin), b = to.m_82546_(origin);
                Vector3f start = inverse.transformPosition(new Vector3f((float) a.f_82479_, (float) a.f_82480_,
                    (float) a.f_82481_));
                Vector3f end = inverse.transformPosition(new Vector3f((float) b.f_82479_, (float) b.f_82480_,
                    (float) b.f_82481_));
                Optional<Vec3> hit = new AABB(0, 0, 0, 1, 1, 1).m_82371_(
                    new Vec3(start.x, start.y, start.z), new Vec3(end.x, end.y, end.z));
                if (hit.isEmpty()) continue;
                Vec3 v = hit.get();
                Vector3f p = new Matrix4f(matrix).mul(cube).transformPosition(new Vector3f(
                    (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_));
                Vec3 at = origin.m_82520_(p.x, p.y, p.z);
                // Nearest is judged by distance from the segment start, so a ray through several
                // cubes reports the first surface it enters.
                double d = at.m_82557_(from);
                if (d < nearest) {
                    nearest = d;
                    result = at;
                }
            }
        }
        return result;
    }

    /**
     * One CombatVolume per eight-corner cube, with the world placement folded into its matrix; a
     * negative selected includes every part.
     */
    public static List<CombatVolume> volumes(Matrix4f[] matrices, Vec3 origin, float yaw, float angle,
                                             int selected) {
        Matrix4f world = worldMatrix(Vec3.f_82478_, yaw, angle);
        ArrayList<CombatVolume> out = new ArrayList<>();
        for (int i = 0; i < BONES.length; i++) {
            Bone b = GEOMETRY.bones[i];
            if (selected >= 0 && b.part != selected) continue;
            Matrix4f matrix = new Matrix4f(world).mul(matrices[i]);
            for (int offset = 0; offset + 7 < b.corners.length; offset += 8)
                out.add(new CombatVolume(b.part, origin,
                    new Matrix4f(matrix).mul(CombatVolume.cube(b.corners, offset))));
        }
        return out;
    }

    public static boolean intersects(float[][] pose, Vec3 origin, float yaw, float angle,
                                     int part, AABB target) {
        return intersects(matrices(pose), origin, yaw, angle, part, target);
    }

    /**
     * Unlike surfaceHit and volumes, part here is matched exactly, so a negative part matches no
     * bone and the result is false.
     */
    public static boolean intersects(Matrix4f[] mats, Vec3 origin, float yaw, float angle,
                                     int part, AABB target) {
        Matrix4f world = worldMatrix(Vec3.f_82478_, yaw, angle);
        Vec3 relative = target.m_82399_().m_82546_(origin);
        Vector3f center = new Vector3f((float) relative.f_82479_, (float) relative.f_82480_,
            (float) relative.f_82481_);
        // The target box is padded by 0.08 on every side, making contact register slightly before
        // the boxes touch.
        Vector3f half = new Vector3f((float) target.m_82362_() / 2 + 0.08f,
            (float) target.m_82376_() / 2 + 0.08f, (float) target.m_82385_() / 2 + 0.08f);
        Vector3f[] axes = {
            new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1)
        };
        // separating axis test between the target box and each cube of the part
        for (int i = 0; i < BONES.length; i++) {
            if (GEOMETRY.bones[i].part != part) continue;
            float[][] corners = GEOMETRY.bones[i].corners;
            Matrix4f matrix = new Matrix4f(world).mul(mats[i]);
            for (int offset = 0; offset + 7 < corners.length; offset += 8) {
                Vector3f[] points = new Vector3f[8];
                for (int c = 0; c < 8; c++) {
                    float[] v = corners[offset + c];
                    points[c] = matrix.transformPosition(new Vector3f(v[0], v[1], v[2])).sub(center);
                }
                Vector3f[] edges = {
                    new Vector3f(points[4]).sub(points[0]),
                    new Vector3f(points[2]).sub(points[0]),
                    new Vector3f(points[1]).sub(points[0])
                };
                boolean separated = false;
                for (Vector3f axis : axes) if (separated(points, half, axis)) { separated = true; break; }
                // The remaining candidate axes are the cube's face normals and the crosses of each
                // cube edge with each world axis; together with the three world axes these cover
                // the separating-axis cases for two boxes.
                if (!separated) for (int a = 0; a < 3 && !separated; a++) {
                    if (separated(points, half, new Vector3f(edges[a]).cross(edges[(a + 1) % 3]))) {
                        separated = true;
                        break;
                    }
                    for (Vector3f axis : axes)
                        if (separated(points, half, new Vector3f(edges[a]).cross(axis))) {
                            separated = true;
                            break;
                        }
                }
                // Any single cube that no axis separates counts as contact, so the method returns
                // on the first one.
                if (!separated) return true;
            }
        }
        return false;
    }

    /**
     * Projects the cube points and the target box onto the axis; they are separated when the point
     * interval lies wholly outside the box's projected radius.
     */
    private static boolean separated(Vector3f[] points, Vector3f half, Vector3f axis) {
        // Parallel edges give a near-zero cross product, which is never allowed to separate the
        // shapes.
        if (axis.lengthSquared() < 1.0e-10) return false;
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        for (Vector3f p : points) {
            float d = p.dot(axis);
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        float radius = Math.abs(axis.x) * half.x + Math.abs(axis.y) * half.y + Math.abs(axis.z) * half.z;
        return min > radius || max < -radius;
    }

    private record Geometry(Bone[] bones) {}

    private record Bone(int parent, float[] pivot, float[][] corners, int part) {}

    /**
     * attachment counts quarter turns, so 1 becomes a 90 degree surface angle.
     */
    public static AABB[] bounds(float[][] pose, Vec3 position, float yaw, int attachment) {
        return bounds(pose, position, yaw, attachment * 90.0f);
    }

    public static AABB[] bounds(float[][] pose, Vec3 position, float yaw, float surfaceAngle) {
        return bounds(matrices(pose), position, yaw, surfaceAngle);
    }

    /**
     * Scales the model, turns it by 180 minus yaw about y, then tilts it by surfaceAngle about x
     * around a point 3.5 units up before the final offset and half scale.
     */
    public static Matrix4f worldMatrix(Vec3 origin, float yaw, float surfaceAngle) {
        final float rad = 0.017453292f;
        return new Matrix4f()
            .translation((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_)
            .scale(KhezuScale.FACTOR)
            .rotateY((180 - yaw) * rad).translate(0, 3.5f, 0).rotateX(surfaceAngle * rad)
            .translate(0, -3.8055701f, 0).scale(0.5f);
    }

    public static AABB[] bounds(Matrix4f[] matrices, Vec3 position, float yaw, float surfaceAngle) {
        return bounds(matrices, position, yaw, surfaceAngle, -1);
    }

    public static AABB partBounds(Matrix4f[] matrices, Vec3 position, float yaw,
                                  float surfaceAngle, int part) {
        return bounds(matrices, position, yaw, surfaceAngle, part)[part];
    }

    /**
     * Collects world-space boxes per part; the result always has eight slots, and when a part is
     * selected every other slot is null.
     */
    private static AABB[] bounds(Matrix4f[] matrices, Vec3 position, float yaw, float surfaceAngle,
                                 int selected) {
        Matrix4f world = worldMatrix(Vec3.f_82478_, yaw, surfaceAngle);
        double[][] b = new double[8][6];
        for (double[] v : b) {
            Arrays.fill(v, 0, 3, Double.POSITIVE_INFINITY);
            Arrays.fill(v, 3, 6, Double.NEGATIVE_INFINITY);
        }
        Matrix4f m = new Matrix4f();
        for (int i = 0; i < BONES.length; i++) {
            Bone bone = GEOMETRY.bones[i];
            if (selected >= 0 && bone.part != selected) continue;
            m.set(world).mul(matrices[i]);
            // Part numbers are used directly as slot indices, so they must lie from 0 to 7.
            double[] out = b[bone.part];
            for (float[] v : bone.corners) {
                double x = m.m00() * v[0] + m.m10() * v[1] + m.m20() * v[2] + m.m30() + position.f_82479_;
                double y = m.m01() * v[0] + m.m11() * v[1] + m.m21() * v[2] + m.m31() + position.f_82480_;
                double z = m.m02() * v[0] + m.m12() * v[1] + m.m22() * v[2] + m.m32() + position.f_82481_;
                out[0] = Math.min(out[0], x);
                out[1] = Math.min(out[1], y);
                out[2] = Math.min(out[2], z);
                out[3] = Math.max(out[3], x);
                out[4] = Math.max(out[4], y);
                out[5] = Math.max(out[5], z);
            }
        }
        AABB[] out = new AABB[8];
        for (int i = 0; i < 8; i++) if (selected < 0 || selected == i)
            out[i] = new AABB(b[i][0], b[i][1], b[i][2], b[i][3], b[i][4], b[i][5]).m_82400_(0.06);
        return out;
    }
}
