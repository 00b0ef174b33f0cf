/*
 * Holds one shared rig that answers bone, clip and root-motion queries by delegating to a
 * ValstraxNativeRig, and adds pose edits on top of the sampled matrices. Callers sample a pose
 * with matricesInto, then can strip root motion, re-aim the body with orientFlight or alignCharge,
 * and rebuild membranes. Every pose edit changes the passed Matrix4f array in place and assumes it
 * is indexed by the bone indices that boneIndex returns. membraneMatrix is a static helper that
 * fits one box matrix to a strip of a wing triangle.
 */
package dev.mhr.creature.valstrax.assault;

import dev.mhr.combat.CreatureScale;

import java.util.stream.IntStream;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Bone lookup, clip sampling and pose adjustment over the native v9 rig.
 */
public final class ValstraxAssaultRig {
    /**
     * Scale from model units to blocks, shared by world and by ValstraxLocomotion.secondsPerBlock.
     */
    public static final float MODEL_SCALE = CreatureScale.modelToBlocks(4.0F, 0.90F);
    /**
     * Single shared instance; the constructor is private, so every caller reads the same native
     * rig.
     */
    public static final ValstraxAssaultRig INSTANCE = new ValstraxAssaultRig();
    private final ValstraxNativeRig nativeRig = new ValstraxNativeRig();

    private ValstraxAssaultRig() {}

    public ValstraxNativeRig nativeRig() { return nativeRig; }
    public int nativeBoneCount() { return nativeRig.data.nativeCount(); }
    public int boneCount() { return nativeRig.data.bones().length; }
    /**
     * Maps an index from the legacy bone table to the v9 index; an index outside that table throws
     * ArrayIndexOutOfBoundsException.
     */
    public int legacyBone(int old) { return nativeRig.data.legacyBones()[old]; }
    public float duration(String name) { return nativeRig.clip(name).duration(); }
    public String source(String name) { return nativeRig.clip(name).source(); }
    public float sourceHeading(String name, float seconds, boolean mirror) {
        return nativeRig.heading(name, seconds, mirror);
    }
    public Vector3f rootTravel(String name, float seconds) { return nativeRig.travel(name, seconds); }
    /**
     * True only for looping clips whose root ends more than 0.1 model units below where it started
     * over one full cycle.
     */
    public boolean fallingRoot(String name) {
        ValstraxNativeRig.Clip c = nativeRig.clip(name);
        return c.loop() && rootTravel(name, c.duration()).y < -0.1F;
    }
    public float verticalTravel(String name, float seconds, boolean continuous) {
        return nativeRig.vertical(name, seconds, continuous);
    }
    /**
     * Blends the two clips' vertical root travel by blend and lowers every matrix by that amount;
     * with previous at 2.0, current at 1.0 and blend 0.25, y is 2.0 × 0.75 + 1.0 × 0.25 = 1.75.
     */
    public void removeNativeVerticalRoot(Matrix4f[] pose, String name, float seconds,
            String previous, float oldSeconds, float blend) {
        float y = verticalTravel(previous, oldSeconds, false) * (1.0F - blend)
                + verticalTravel(name, seconds, false) * blend;
        for (Matrix4f m : pose) m.m31(m.m31() - y);
    }
    /**
     * Treats pose[0] as the root and shifts every matrix by the same x and z so that the root
     * lands on the rig's stored shift; the pose must be non-empty.
     */
    public void removeHorizontalRoot(Matrix4f[] pose) {
        float x = pose[0].m30() - nativeRig.data.shift()[0];
        float z = pose[0].m32() - nativeRig.data.shift()[2];
        for (Matrix4f m : pose) m.m30(m.m30() - x).m32(m.m32() - z);
    }
    public Nozzle[] nozzles() { return nativeRig.nozzles(); }
    public String boneName(int index) { return nativeRig.data.bones()[index].name(); }

    public int boneParent(int index) { return nativeRig.data.bones()[index].parent(); }

    /**
     * Looks up semantic names such as Cog or Tail_03 and throws on an unknown name, so a
     * misspelled bone fails at once.
     */
    public int boneIndex(String name) {
        Integer i = nativeRig.data.semantic().get(name);
        if (i == null) throw new IllegalArgumentException("Unknown v9 bone " + name);
        return i;
    }

    /**
     * Walks the parent chain from bone upward until it reaches a negative parent, so a bone counts
     * as its own descendant.
     */
    public boolean descendant(int bone, int ancestor) {
        for (int i = bone; i >= 0; i = boneParent(i)) if (i == ancestor) return true;
        return false;
    }

    /**
     * Includes Tail_03 itself and every bone below it.
     */
    public boolean tailBone(int bone) { return descendant(bone, boneIndex("Tail_03")); }

    public int[] tailBones() {
        return IntStream.range(0, boneCount()).filter(this::tailBone).toArray();
    }

    /**
     * The shorter overloads default to no mirroring, a fresh result array and zero headings.
     */
    public Matrix4f[] matrices(String name, float t, String previous, float old, float blend) {
        return matrices(name, t, previous, old, blend, false, false);
    }
    public Matrix4f[] matrices(String name, float t, String previous, float old, float blend,
            boolean mirror, boolean oldMirror) {
        return matricesInto(name, t, previous, old, blend, mirror, oldMirror, null);
    }
    public Matrix4f[] matricesInto(String name, float t, String previous, float old, float blend,
            boolean mirror, boolean oldMirror, Matrix4f[] reuse) {
        return matricesInto(name, t, previous, old, blend, mirror, oldMirror, reuse, 0.0F, 0.0F);
    }
    public Matrix4f[] matricesInto(String name, float t, String previous, float old, float blend,
            boolean mirror, boolean oldMirror, Matrix4f[] reuse, float heading, float oldHeading) {
        return nativeRig.pose(name, t, previous, old, blend,
                mirror, oldMirror, reuse, heading, oldHeading);
    }

    /** Rebuilds the wing membrane matrices of the given pose. */
    public void rebuildMembranes(Matrix4f[] pose) { nativeRig.membranes(pose); }

    /** Model-to-world transform for the given yaw, scaled to blocks. */
    public static Matrix4f world(float yaw) {
        // Turns by 180 − yaw degrees before scaling, so yaw 0 gives a half turn and yaw 90 a
        // quarter turn.
        return new Matrix4f().rotateY((float)Math.toRadians(180.0F - yaw)).scale(MODEL_SCALE);
    }

    /**
     * Pitches the whole pose around Spine_01 so the Cog-to-head line approaches
     * {@code elevation}, in degrees from horizontal, positive nose-up.
     */
    public void orientFlight(Matrix4f[] pose, float elevation, float weight) {
        // A weight of zero or less leaves the pose untouched; weights above 1 are clamped to 1
        // further down.
        if (weight <= 0.0F) return;
        Vector3f p = pose[boneIndex("Spine_01")].getTranslation(new Vector3f());
        Vector3f forward = pose[boneIndex("Head_00")].getTranslation(new Vector3f())
                .sub(pose[boneIndex("Cog")].getTranslation(new Vector3f())).normalize();
        // Current pitch of the Cog-to-Head_00 line: rise against horizontal length, in radians.
        float current = (float)Math.atan2(forward.y, Math.hypot(forward.x, forward.z));
        // A horizontal axis at right angles to forward, so rotating about it only pitches; a
        // straight-up or straight-down forward has no such axis, so X is used instead.
        Vector3f axis = new Vector3f(-forward.z, 0.0F, forward.x);
        if (axis.lengthSquared() < 1.0e-6F) axis.set(1.0F, 0.0F, 0.0F); else axis.normalize();
        // With a target of 30°, a current pitch of 10° and weight 0.5, the pose turns by 10°
        // toward the target.
        float correction = ((float)Math.toRadians(elevation) - current)
                * Math.min(1.0F, weight);
        // Rotates about the Spine_01 position, and left-multiplies each matrix in place so that
        // the whole pose moves rigidly.
        Matrix4f delta = new Matrix4f().translation(p).rotate(correction, axis)
                .translate(-p.x, -p.y, -p.z);
        for (Matrix4f m : pose) delta.mul(m, m);
    }

    /** Yaws the body around Cog to face the travel vector, and pitches it to match when airborne. */
    public void alignCharge(Matrix4f[] pose, Vector3f travel, boolean airborne) {
        // A zero travel vector gives no direction to face, so the pose is left as it is.
        if (travel.lengthSquared() < 1.0e-8F) return;
        Vector3f pivot = pose[boneIndex("Cog")].getTranslation(new Vector3f());
        Vector3f body = pose[boneIndex("Head_00")].getTranslation(new Vector3f()).sub(pivot);
        // Yaw is only corrected when both the body and the travel vector have a horizontal part,
        // because atan2 has no heading for a vertical vector.
        if (body.x * body.x + body.z * body.z > 1.0e-8F
                && travel.x * travel.x + travel.z * travel.z > 1.0e-8F) {
            // Headings come from atan2(x, z); with the body along +Z (0) and travel along +X
            // (π/2), the pose turns π/2 about Y around Cog.
            float angle = (float)(Math.atan2(travel.x, travel.z) - Math.atan2(body.x, body.z));
            Matrix4f correction = new Matrix4f().translation(pivot).rotateY(angle)
                    .translate(-pivot.x, -pivot.y, -pivot.z);
            for (Matrix4f matrix : pose) correction.mul(matrix, matrix);
        }
        // Pitch follows the travel's climb angle at full weight, pivoting on Spine_01 rather than
        // Cog.
        if (airborne) orientFlight(pose, (float)Math.toDegrees(Math.atan2(travel.y,
                Math.hypot(travel.x, travel.z))), 1.0F);
    }

    /**
     * Splits the triangle p[0], p[1], p[2] into rows strips starting at the apex p[0]; with rows 4
     * and row 1, the strip spans 0.25 to 0.5 of the way along both edges. It builds a frame: x
     * runs along the p1-to-p2 edge, y points toward that edge's midpoint with its x part removed,
     * and z is their cross product. It then bounds the four strip corners in that frame. The
     * result scales a unit box to the strip's extent plus 0.10 in x and y, uses a fixed 0.85
     * depth, and centres it on the strip.
     */
    public static Matrix4f membraneMatrix(Vector3f[] p, int row, int rows) {
        float low = row / (float)rows;
        float high = (row + 1) / (float)rows;
        Vector3f a = new Vector3f(p[0]).lerp(p[1], low);
        Vector3f b = new Vector3f(p[0]).lerp(p[2], low);
        Vector3f c = new Vector3f(p[0]).lerp(p[1], high);
        Vector3f d = new Vector3f(p[0]).lerp(p[2], high);
        Vector3f x = new Vector3f(p[2]).sub(p[1]).normalize();
        Vector3f y = new Vector3f(p[1]).add(p[2]).mul(0.5F).sub(p[0]);
        y.fma(-x.dot(y), x).normalize();
        Vector3f z = new Vector3f(x).cross(y);
        float lx = Float.POSITIVE_INFINITY;
        float ly = lx, lz = lx, hx = -lx, hy = -lx, hz = -lx;
        for (Vector3f v : new Vector3f[] { a, b, c, d }) {
            float vx = x.dot(v), vy = y.dot(v), vz = z.dot(v);
            lx = Math.min(lx, vx); hx = Math.max(hx, vx);
            ly = Math.min(ly, vy); hy = Math.max(hy, vy);
            lz = Math.min(lz, vz); hz = Math.max(hz, vz);
        }
        Vector3f center = new Vector3f(x).mul((lx + hx) * 0.5F)
                .fma((ly + hy) * 0.5F, y).fma((lz + hz) * 0.5F, z);
        return new Matrix4f()
                .m00(x.x * (hx - lx + 0.10F)).m01(x.y * (hx - lx + 0.10F)).m02(x.z * (hx - lx + 0.10F))
                .m10(y.x * (hy - ly + 0.10F)).m11(y.y * (hy - ly + 0.10F)).m12(y.z * (hy - ly + 0.10F))
                .m20(z.x * 0.85F).m21(z.y * 0.85F).m22(z.z * 0.85F)
                .m30(center.x).m31(center.y).m32(center.z);
    }

    public record Nozzle(int bone, String name, float[] origin, float[] right, float[] up,
                         float[] direction) {}
}
