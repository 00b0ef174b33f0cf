package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import dev.mhr.combat.CombatVolume;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.IntPredicate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Valstrax hit surface. Each rig bone carries boxes, eight vertices per box in the bone's pose
 * space, plus the hit part and meat zone of the bone. Posing maps every box onto a unit-cube
 * transform relative to the geometry origin.
 */
public final class ValstraxSurface {
    /**
     * vertices holds eight corners per box. Corner i sits at bit 2 of i along x, bit 1 along y and
     * bit 0 along z, as CombatVolume.cube reads them. The array is shared, not copied.
     */
    public record Bone(float[][] vertices, int part, int meat) {}

    public record Bounds(Vector3f min, Vector3f max) {}

    /**
     * transform maps the unit cube into origin-relative space. It is a copy, so it stays valid
     * after the pose is reused.
     */
    public record Cube(int part, Matrix4f transform) {}

    /**
     * point is on the ray, in the ray's origin-relative space; normal is the unit outward normal of
     * the face the ray enters through.
     */
    public record Hit(int part, int meat, int bone, Vector3f point, Vector3f normal) {}

    private record Data(BoneData[] bones) {}

    private record BoneData(int part, int meat, float[][] vertices) {}

    private static final int PARTS = 9;
    // ValstraxAnatomy holds ten meat zones.
    private static final int MEATS = 10;

    private final Bone[] bones;
    /**
     * Boxes of one bone are consecutive: bone b owns boxes firstCube[b] up to firstCube[b + 1].
     */
    private final int[] firstCube;
    private final int[] cubeBone;
    private final Matrix4f[] cubeLocal;

    private ValstraxSurface(Bone[] bones) {
        this.bones = bones;
        firstCube = new int[bones.length + 1];
        for (int bone = 0; bone < bones.length; bone++)
            firstCube[bone + 1] = firstCube[bone] + bones[bone].vertices().length / 8;
        int count = firstCube[bones.length];
        cubeBone = new int[count];
        cubeLocal = new Matrix4f[count];
        for (int bone = 0; bone < bones.length; bone++)
            for (int cube = firstCube[bone]; cube < firstCube[bone + 1]; cube++) {
                cubeBone[cube] = bone;
                cubeLocal[cube] = CombatVolume.cube(bones[bone].vertices(), (cube - firstCube[bone]) * 8);
            }
    }

    /**
     * Reads {"bones": [{"part": 0..8, "meat": 0..9, "vertices": [[x, y, z], ...]}, ...]}, one entry
     * per rig bone in rig order. Malformed data throws an unchecked exception.
     */
    public static ValstraxSurface read(Reader reader) {
        Data data = new Gson().fromJson(reader, Data.class);
        if (data == null || data.bones() == null || data.bones().length == 0)
            throw new IllegalArgumentException("Empty Valstrax surface");
        Bone[] bones = new Bone[data.bones().length];
        for (int index = 0; index < bones.length; index++) {
            BoneData bone = data.bones()[index];
            // A bone without boxes may leave out its vertices.
            float[][] vertices = bone == null || bone.vertices() == null ? new float[0][] : bone.vertices();
            if (bone == null || bone.part() < 0 || bone.part() >= PARTS || bone.meat() < 0 || bone.meat() >= MEATS
                    || vertices.length % 8 != 0)
                throw new IllegalArgumentException("Invalid Valstrax surface bone " + index);
            for (float[] vertex : vertices)
                if (vertex == null || vertex.length != 3 || !Float.isFinite(vertex[0])
                        || !Float.isFinite(vertex[1]) || !Float.isFinite(vertex[2]))
                    throw new IllegalArgumentException("Invalid Valstrax surface vertex at bone " + index);
            bones[index] = new Bone(vertices, bone.part(), bone.meat());
        }
        return new ValstraxSurface(bones);
    }

    public int boneCount() {
        return bones.length;
    }

    public Bone bone(int index) {
        return bones[index];
    }

    /**
     * Each box of a bone that passes boneFilter is placed by world times that bone's pose.
     * bonePose entries of filtered-out bones are never read and may be null.
     */
    public Pose pose(Matrix4f[] bonePose, Matrix4f world, IntPredicate boneFilter) {
        return poseInto(bonePose, world, boneFilter, null);
    }

    /**
     * Like pose, but overwrites reuse when it came from this surface, so repeated posing allocates
     * nothing. Anything still holding reuse sees the new pose.
     */
    public Pose poseInto(Matrix4f[] bonePose, Matrix4f world, IntPredicate boneFilter, Pose reuse) {
        Pose pose = reuse != null && reuse.owner() == this ? reuse : new Pose();
        pose.set(bonePose, world, boneFilter);
        return pose;
    }

    public final class Pose {
        private final Matrix4f[] transforms = new Matrix4f[cubeBone.length];
        private final Matrix4f[] inverses = new Matrix4f[cubeBone.length];
        private final boolean[] present = new boolean[cubeBone.length];
        // Eight corners of three floats per box, in the corner order of Bone.vertices.
        private final float[] corners = new float[cubeBone.length * 24];
        // Per box min x, y, z then max x, y, z.
        private final float[] boxes = new float[cubeBone.length * 6];
        private final float[] partBoxes = new float[PARTS * 6];
        private final boolean[] partPresent = new boolean[PARTS];
        private final Matrix4f boneMatrix = new Matrix4f();
        // Inverses are only built when a ray first needs them after posing.
        private boolean inverted;

        private Pose() {
            for (int cube = 0; cube < transforms.length; cube++) {
                transforms[cube] = new Matrix4f();
                inverses[cube] = new Matrix4f();
            }
        }

        private ValstraxSurface owner() {
            return ValstraxSurface.this;
        }

        private void set(Matrix4f[] bonePose, Matrix4f world, IntPredicate boneFilter) {
            Arrays.fill(partPresent, false);
            inverted = false;
            for (int bone = 0; bone < bones.length; bone++) {
                int first = firstCube[bone], end = firstCube[bone + 1];
                boolean shown = first < end && boneFilter.test(bone);
                if (shown) {
                    if (bone >= bonePose.length || bonePose[bone] == null)
                        throw new IllegalArgumentException("Missing pose for Valstrax bone " + bone);
                    world.mul(bonePose[bone], boneMatrix);
                }
                for (int cube = first; cube < end; cube++) present[cube] = shown && place(cube, bones[bone].part());
            }
        }

        /**
         * Returns false for a box collapsed to nothing (or not finite), which CombatVolume could not
         * take, and leaves it out.
         */
        private boolean place(int cube, int part) {
            Matrix4f t = boneMatrix.mul(cubeLocal[cube], transforms[cube]);
            if (!t.isFinite() || !(Math.abs(t.determinant3x3()) >= 1.0e-18f)) return false;
            float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
            float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            int c = cube * 24;
            for (int i = 0; i < 8; i++) {
                // Corner i adds the image of each unit axis whose bit is set, as in CombatVolume.
                float x = t.m30(), y = t.m31(), z = t.m32();
                if ((i & 4) != 0) { x += t.m00(); y += t.m01(); z += t.m02(); }
                if ((i & 2) != 0) { x += t.m10(); y += t.m11(); z += t.m12(); }
                if ((i & 1) != 0) { x += t.m20(); y += t.m21(); z += t.m22(); }
                corners[c + i * 3] = x;
                corners[c + i * 3 + 1] = y;
                corners[c + i * 3 + 2] = z;
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
            int b = cube * 6;
            boxes[b] = minX; boxes[b + 1] = minY; boxes[b + 2] = minZ;
            boxes[b + 3] = maxX; boxes[b + 4] = maxY; boxes[b + 5] = maxZ;
            int p = part * 6;
            if (!partPresent[part]) {
                System.arraycopy(boxes, b, partBoxes, p, 6);
                partPresent[part] = true;
            } else {
                for (int axis = 0; axis < 3; axis++) {
                    partBoxes[p + axis] = Math.min(partBoxes[p + axis], boxes[b + axis]);
                    partBoxes[p + axis + 3] = Math.max(partBoxes[p + axis + 3], boxes[b + axis + 3]);
                }
            }
            return true;
        }

        private int part(int cube) {
            return bones[cubeBone[cube]].part();
        }

        /**
         * The box around every placed box of the part; empty when none was placed.
         */
        public Optional<Bounds> bounds(int part) {
            if (part < 0 || part >= PARTS || !partPresent[part]) return Optional.empty();
            int p = part * 6;
            return Optional.of(new Bounds(new Vector3f(partBoxes[p], partBoxes[p + 1], partBoxes[p + 2]),
                    new Vector3f(partBoxes[p + 3], partBoxes[p + 4], partBoxes[p + 5])));
        }

        /**
         * Placed boxes of accepted parts whose bounding box touches query.
         */
        public List<Cube> cubes(Bounds query, IntPredicate parts) {
            List<Cube> result = new ArrayList<>();
            for (int cube = 0; cube < present.length; cube++) {
                int b = cube * 6;
                if (present[cube] && boxes[b] <= query.max().x && boxes[b + 3] >= query.min().x
                        && boxes[b + 1] <= query.max().y && boxes[b + 4] >= query.min().y
                        && boxes[b + 2] <= query.max().z && boxes[b + 5] >= query.min().z
                        && parts.test(part(cube)))
                    result.add(new Cube(part(cube), new Matrix4f(transforms[cube])));
            }
            return result;
        }

        /**
         * The hit nearest to from on the segment, over placed boxes of accepted parts. A segment
         * starting inside a box hits it at from. A zero-length segment hits nothing.
         */
        public Optional<Hit> raycast(Vector3f from, Vector3f to, IntPredicate parts) {
            Vector3f delta = new Vector3f(to).sub(from);
            if (!(delta.lengthSquared() > 1.0e-14f)) return Optional.empty();
            if (!inverted) {
                for (int cube = 0; cube < present.length; cube++)
                    if (present[cube]) transforms[cube].invert(inverses[cube]);
                inverted = true;
            }
            float lowX = Math.min(from.x, to.x), lowY = Math.min(from.y, to.y), lowZ = Math.min(from.z, to.z);
            float highX = Math.max(from.x, to.x), highY = Math.max(from.y, to.y), highZ = Math.max(from.z, to.z);
            Vector3f start = new Vector3f(), ray = new Vector3f();
            int best = -1, bestAxis = 0;
            float bestFraction = Float.POSITIVE_INFINITY, bestSign = 0;
            for (int cube = 0; cube < present.length; cube++) {
                int b = cube * 6;
                // The segment's own box rules out most boxes before any matrix work.
                if (!present[cube] || boxes[b] > highX || boxes[b + 3] < lowX || boxes[b + 1] > highY
                        || boxes[b + 4] < lowY || boxes[b + 2] > highZ || boxes[b + 5] < lowZ
                        || !parts.test(part(cube))) continue;
                inverses[cube].transformPosition(start.set(from));
                inverses[cube].transformDirection(ray.set(delta));
                // Slab test in unit-cube space; an affine map keeps the fraction along the
                // segment. Sign -1 is the 0 face, +1 the 1 face.
                float entry = Float.NEGATIVE_INFINITY, exit = Float.POSITIVE_INFINITY, sign = 0;
                int axis = -1;
                boolean miss = false;
                for (int i = 0; i < 3; i++) {
                    float p0 = start.get(i), direction = ray.get(i);
                    if (Math.abs(direction) < 1.0e-9f) {
                        if (p0 < 0 || p0 > 1) { miss = true; break; }
                        continue;
                    }
                    float near = -p0 / direction, far = (1 - p0) / direction, face = -1;
                    if (near > far) { float swap = near; near = far; far = swap; face = 1; }
                    if (near > entry) { entry = near; axis = i; sign = face; }
                    exit = Math.min(exit, far);
                    if (entry > exit) { miss = true; break; }
                }
                if (miss || axis < 0 || exit < 0 || entry > 1) continue;
                float fraction = Math.max(0, entry);
                // On equal fractions the earlier box wins.
                if (fraction < bestFraction) {
                    best = cube;
                    bestFraction = fraction;
                    bestAxis = axis;
                    bestSign = sign;
                }
            }
            if (best < 0) return Optional.empty();
            // Normals go through the inverse transpose, whose column is the inverse's row, so
            // they stay perpendicular under non-uniform scale.
            Vector3f normal = inverses[best].getRow(bestAxis, new Vector3f()).mul(bestSign).normalize();
            Vector3f point = new Vector3f(delta).mul(bestFraction).add(from);
            int bone = cubeBone[best];
            return Optional.of(new Hit(bones[bone].part(), bones[bone].meat(), bone, point, normal));
        }

        /**
         * The largest distance any corner of an accepted box moves from this pose to next, with
         * next's origin drift further along. Boxes placed in only one of the two poses are skipped.
         */
        public float cornerTravel(Pose next, Vector3f drift, IntPredicate parts) {
            if (next.owner() != ValstraxSurface.this)
                throw new IllegalArgumentException("Poses of different Valstrax surfaces");
            float most = 0;
            for (int cube = 0; cube < present.length; cube++) {
                if (!present[cube] || !next.present[cube] || !parts.test(part(cube))) continue;
                for (int i = cube * 24; i < cube * 24 + 24; i += 3) {
                    float x = next.corners[i] + drift.x - corners[i];
                    float y = next.corners[i + 1] + drift.y - corners[i + 1];
                    float z = next.corners[i + 2] + drift.z - corners[i + 2];
                    most = Math.max(most, x * x + y * y + z * z);
                }
            }
            return (float) Math.sqrt(most);
        }
    }
}
