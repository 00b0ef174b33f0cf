/*
 * Models an attack or hurt volume as either a parallelepiped, a unit cube mapped by a matrix into
 * coordinates relative to a world origin, or a capsule around a segment. Each capsule also carries
 * a box-shaped matrix that covers its extent, which supplies its bounds. Every query first checks
 * the cached world bounds, then branches on rounded(). Capsule queries reduce to sphere sweeps
 * against the segment. Box queries work in the unit-cube space of the matrix, or use
 * separating-axis tests on corners that prepare() computes once and caches.
 */
package dev.mhr.combat;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class CombatVolume {

    private final int part;
    private final Vec3 origin;
    private final Matrix4f matrix;
    private final AABB bounds;
    private Vector3f[] points;
    private Vector3f[] edges;
    private Matrix4f inverse;
    private Vec3 capsuleStart, capsuleEnd;
    private double capsuleRadius;
    private BodyContact bodyContact;
    /**
     * The box matrix here only supplies bounds; geometric queries use the segment and radius,
     * because rounded() is true once capsuleStart is set.
     */
    public static CombatVolume capsule(int part, Vec3 start, Vec3 end, double radius) {
        if (!Double.isFinite(radius) || radius <= 0) throw new IllegalArgumentException("Invalid capsule radius");
        var bounds = new AABB(start, end).m_82400_(radius);
        var volume = new CombatVolume(part,
                new Vec3(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                new Matrix4f().scaling((float) bounds.m_82362_(), (float) bounds.m_82376_(), (float) bounds.m_82385_()));
        volume.capsuleStart = start;
        volume.capsuleEnd = end;
        volume.capsuleRadius = radius;
        return volume;
    }
    public boolean rounded() {
        return capsuleStart != null;
    }
    public Vec3 capsuleStart() {
        return capsuleStart;
    }
    public Vec3 capsuleEnd() {
        return capsuleEnd;
    }
    public double capsuleRadius() {
        return capsuleRadius;
    }

    /**
     * The matrix maps the unit cube [0,1]^3 to offsets from worldOrigin. A near-zero determinant
     * is rejected, so later inversions in raycast, surfaceNear and edgePoint always have an
     * inverse.
     */
    public CombatVolume(int part, Vec3 worldOrigin, Matrix4f unitCubeToRelative) {
        if (!unitCubeToRelative.isFinite()
                || Math.abs(unitCubeToRelative.determinant()) < 1.0e-18f
                || !Double.isFinite(worldOrigin.f_82479_) || !Double.isFinite(worldOrigin.f_82480_)
                || !Double.isFinite(worldOrigin.f_82481_)) {
            throw new IllegalArgumentException("Invalid combat cube");
        }
        this.part = part;
        this.origin = worldOrigin;
        this.matrix = new Matrix4f(unitCubeToRelative);

        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = -minX, maxY = maxX, maxZ = maxX;
        var p = new Vector3f();
        // Corner index bits pick the unit coordinates: bit 2 gives x, bit 1 gives y and bit 0
        // gives z, so i = 5 maps (1,0,1). The min and max over all eight mapped corners, plus the
        // origin, give an axis-aligned box around any skewed or rotated shape.
        for (int i = 0; i < 8; i++) {
            matrix.transformPosition(p.set(i >> 2 & 1, i >> 1 & 1, i & 1));
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
            maxZ = Math.max(maxZ, p.z);
        }
        this.bounds = new AABB(
                minX + origin.f_82479_, minY + origin.f_82480_, minZ + origin.f_82481_,
                maxX + origin.f_82479_, maxY + origin.f_82480_, maxZ + origin.f_82481_);
    }
    /**
     * Built lazily and cached on first call. Capsules are refused, so only box volumes ever get a
     * BodyContact.
     */
    public BodyContact bodyContact() {
        if (rounded()) throw new IllegalStateException("Attack capsule is not a terrain collider");
        if (bodyContact == null) bodyContact = new BodyContact(this);
        return bodyContact;
    }
    public int part() {
        return part;
    }
    public Vec3 worldOrigin() {
        return origin;
    }
    public Matrix4f unitCubeToRelative() {
        return new Matrix4f(matrix);
    }
    public AABB bounds() {
        return bounds;
    }
    /**
     * Capsules just grow their radius. Boxes grow each matrix column by margin in relative units:
     * a column of length 2 with margin 0.5 gives delta 0.25. Translating by -0.25 and scaling by
     * 1.5 stretches the unit range to [-0.25, 1.25], which adds 0.5 on each side. Delta is capped
     * at 0.5 per axis, so a short column grows by at most half its own length on each side.
     */
    public CombatVolume expanded(double margin) {
        if (!Double.isFinite(margin) || margin < 0.0) throw new IllegalArgumentException("Invalid hurt margin");
        if (rounded()) return capsule(part, capsuleStart, capsuleEnd, capsuleRadius + margin);
        if (margin == 0.0) return this;
        var axis = new Vector4f();
        var delta = new float[3];
        for (int i = 0; i < 3; i++) {
            matrix.getColumn(i, axis);
            double length = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
            delta[i] = (float) Math.min(0.5, margin / length);
        }
        return new CombatVolume(part, origin,
                new Matrix4f(matrix).translate(-delta[0], -delta[1], -delta[2])
                        .scale(1.0f + 2.0f * delta[0], 1.0f + 2.0f * delta[1], 1.0f + 2.0f * delta[2]));
    }

    /**
     * Passing radius 0 turns this into a ray test, which raycast relies on for capsules.
     */
    public Optional<SphereSweep.Hit> sweepSphere(Vec3 from, Vec3 to, double radius) {
        return rounded() ? capsuleSweep(from, to, radius) : SphereSweep.cast(this, from, to, radius);
    }

    /**
     * Finds the point on the segment nearest the given point: the projection parameter is clamped
     * to [0,1], and a degenerate segment yields capsuleStart.
     */
    private Vec3 closestAxis(Vec3 point) {
        var axis = capsuleEnd.m_82546_(capsuleStart);
        double l = axis.m_82556_();
        return capsuleStart.m_82549_(axis.m_82490_(l == 0 ? 0 : Math.max(0, Math.min(1, point.m_82546_(capsuleStart).m_82526_(axis) / l))));
    }

    /**
     * The owner sphere and the capsule radii are summed, so the sweep becomes a ray against a
     * grown capsule. The earliest t in [0,1] over both caps and the body wins. A start already
     * within reach counts as t = 0.
     */
    private Optional<SphereSweep.Hit> capsuleSweep(Vec3 from, Vec3 to, double ownerRadius) {
        if (!Double.isFinite(ownerRadius) || ownerRadius < 0
                || !Double.isFinite(from.m_82556_()) || !Double.isFinite(to.m_82556_()))
            throw new IllegalArgumentException("Invalid capsule sweep");
        double radius = ownerRadius + capsuleRadius;
        var ray = to.m_82546_(from);
        double first = from.m_82557_(closestAxis(from)) <= radius * radius ? 0.0 : Double.POSITIVE_INFINITY;
        double a = ray.m_82556_();
        if (a > 0.0) {
            // Hits against the spherical end caps
            for (var endpoint : new Vec3[]{capsuleStart, capsuleEnd}) {
                var offset = from.m_82546_(endpoint);
                double b = offset.m_82526_(ray);
                double c = offset.m_82556_() - radius * radius;
                // The half-b form of the quadratic is used: t = (-b - sqrt(b*b - a*c)) / a is the
                // entry root, and a negative discriminant means the sphere is missed.
                double d = b * b - a * c;
                if (d >= 0) {
                    double t = (-b - Math.sqrt(d)) / a;
                    if (t >= 0 && t <= 1) first = Math.min(first, t);
                }
            }

            // Hit against the cylindrical body, limited to the segment between the caps
            var axis = capsuleEnd.m_82546_(capsuleStart);
            double length = axis.m_82556_();
            if (length > 0) {
                var relative = from.m_82546_(capsuleStart);
                // Axial components of the ray and the start offset are removed so the infinite
                // cylinder becomes a 2D circle test. axisT then rejects hits beyond either end,
                // which the caps already cover.
                double r = ray.m_82526_(axis) / length;
                double r0 = relative.m_82526_(axis) / length;
                var perpendicular = ray.m_82546_(axis.m_82490_(r));
                var center = relative.m_82546_(axis.m_82490_(r0));
                a = perpendicular.m_82556_();
                double b = center.m_82526_(perpendicular);
                double c = center.m_82556_() - radius * radius;
                double d = b * b - a * c;
                // A ray parallel to the axis has no perpendicular motion; the a threshold skips it
                // and leaves such hits to the caps.
                if (a > 1.0e-18 && d >= 0) {
                    double t = (-b - Math.sqrt(d)) / a;
                    double axisT = r0 + t * r;
                    if (t >= 0 && t <= 1 && axisT >= 0 && axisT <= 1) first = Math.min(first, t);
                }
            }
        }
        if (!Double.isFinite(first)) return Optional.empty();

        // The contact point lies on the capsule surface toward the swept centre, but no farther
        // out than the centre itself. If the centre sits exactly on the axis, the axis point is
        // used.
        var center = from.m_165921_(to, first);
        Vec3 axisPoint = closestAxis(center), normal = center.m_82546_(axisPoint);
        var point = normal.m_82556_() == 0 ? center
                : axisPoint.m_82549_(normal.m_82541_().m_82490_(Math.min(capsuleRadius, normal.m_82553_())));
        return Optional.of(new SphereSweep.Hit(first, center, point));
    }

    /**
     * Caches mapped corners with the same bit order as the constructor. The three edges run from
     * corner 0 to corners 4, 2 and 1, that is along the x, y and z columns.
     */
    private void prepare() {
        if (points != null) return;
        points = new Vector3f[8];
        for (int i = 0; i < 8; i++)
            points[i] = matrix.transformPosition(new Vector3f(i >> 2 & 1, i >> 1 & 1, i & 1));
        edges = new Vector3f[]{
                new Vector3f(points[4]).sub(points[0]),
                new Vector3f(points[2]).sub(points[0]),
                new Vector3f(points[1]).sub(points[0])
        };
    }
    /**
     * Capsules test by sweeping a sphere of the capsule radius along the capsule's own segment
     * through the other volume. Boxes use the separating-axis test with 15 candidate axes: three
     * face normals from each box and nine edge cross products. Both volumes must be prepared,
     * because separated reads other.points.
     */
    public boolean intersects(CombatVolume other) {
        if (!bounds.m_82381_(other.bounds)) return false;
        if (rounded()) return other.sweepSphere(capsuleStart, capsuleEnd, capsuleRadius).isPresent();
        if (other.rounded()) return sweepSphere(other.capsuleStart, other.capsuleEnd, other.capsuleRadius).isPresent();
        prepare();
        other.prepare();
        // Other's projections are offset by this shift so both boxes are compared in this volume's
        // relative frame.
        var shift = other.origin.m_82546_(origin);
        var candidate = new Vector3f();
        for (int i = 0; i < 3; i++) {
            if (separated(other, shift, edges[i].cross(edges[(i + 1) % 3], candidate))
                    || separated(other, shift, other.edges[i].cross(other.edges[(i + 1) % 3], candidate))) {
                return false;
            }
        }
        for (var edge : edges)
            for (var otherEdge : other.edges)
                if (separated(other, shift, edge.cross(otherEdge, candidate))) return false;
        return true;
    }

    private boolean separated(CombatVolume other, Vec3 shift, Vector3f axis) {
        // A near-zero axis comes from parallel edges and cannot separate anything, so it is
        // treated as not separating.
        if (axis.lengthSquared() < 1.0e-12f) return false;
        double minA = Double.POSITIVE_INFINITY;
        double maxA = -minA;
        double minB = minA;
        double maxB = -minA;
        double shiftProjection = shift.f_82479_ * axis.x + shift.f_82480_ * axis.y + shift.f_82481_ * axis.z;
        for (int i = 0; i < 8; i++) {
            double a = points[i].dot(axis);
            double b = other.points[i].dot(axis) + shiftProjection;
            minA = Math.min(minA, a);
            maxA = Math.max(maxA, a);
            minB = Math.min(minB, b);
            maxB = Math.max(maxB, b);
        }
        return minA > maxB || minB > maxA;
    }
    /**
     * Capsule cases return the swept contact point. For boxes, the search first checks this box's
     * corners and edges against the other, then the reverse. Null means neither found a point.
     */
    public Vec3 intersectionPoint(CombatVolume other) {
        if (rounded()) return other.sweepSphere(capsuleStart, capsuleEnd, capsuleRadius)
                .map(SphereSweep.Hit::point).orElse(null);
        if (other.rounded()) return sweepSphere(other.capsuleStart, other.capsuleEnd, other.capsuleRadius)
                .map(SphereSweep.Hit::point).orElse(null);
        prepare();
        other.prepare();
        var candidate = edgePoint(other);
        return candidate != null ? candidate : other.edgePoint(this);
    }
    /**
     * Maps this box's corners into the other's unit space and returns the first corner inside it.
     * Otherwise it checks the twelve edges: each pairs a corner with a clear bit to the corner
     * with that bit set. The result is the first point that the unit box's m_82371_ reports,
     * mapped back to world space.
     */
    private Vec3 edgePoint(CombatVolume other) {
        var otherInverse = new Matrix4f(other.matrix).invert();
        var shift = origin.m_82546_(other.origin);
        var axis = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            var local = otherInverse.transformPosition(new Vector3f(points[i])
                    .add((float) shift.f_82479_, (float) shift.f_82480_, (float) shift.f_82481_));
            axis[i] = new Vec3(local.x, local.y, local.z);
            if (local.x >= 0 && local.x <= 1 && local.y >= 0 && local.y <= 1 && local.z >= 0 && local.z <= 1)
                return origin.m_82520_(points[i].x, points[i].y, points[i].z);
        }
        var unit = new AABB(0, 0, 0, 1, 1, 1);
        for (int i = 0; i < 8; i++)
            for (int bit : new int[]{1, 2, 4})
                if ((i & bit) == 0) {
                    var hit = unit.m_82371_(axis[i], axis[i | bit]);
                    if (hit.isPresent()) {
                        var p = hit.get();
                        var world = other.matrix.transformPosition(new Vector3f(
                                (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_));
                        return other.origin.m_82520_(world.x, world.y, world.z);
                    }
                }
        return null;
    }
    /**
     * Returns the entry point along from-to, or from itself when the ray starts inside. Null means
     * a miss within the segment. The cheap bounds test runs before the inverse is computed and
     * cached.
     */
    public Vec3 raycast(Vec3 from, Vec3 to) {
        if (rounded()) return sweepSphere(from, to, 0).map(SphereSweep.Hit::center).orElse(null);
        if (bounds.m_82371_(from, to).isEmpty() && !bounds.m_82390_(from)) return null;

        if (inverse == null) inverse = new Matrix4f(matrix).invert();
        var local0 = inverse.transformPosition(new Vector3f(
                (float) (from.f_82479_ - origin.f_82479_), (float) (from.f_82480_ - origin.f_82480_),
                (float) (from.f_82481_ - origin.f_82481_)));
        var local1 = inverse.transformPosition(new Vector3f(
                (float) (to.f_82479_ - origin.f_82479_), (float) (to.f_82480_ - origin.f_82480_),
                (float) (to.f_82481_ - origin.f_82481_)));

        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        // Slab test in unit space: local x going from -1 to 3 gives delta 4 and slab times 0.25
        // and 0.5. The entry time is the largest start over all axes and the exit time the
        // smallest end. An axis with no motion must already lie within [0,1].
        for (int i = 0; i < 3; i++) {
            double p0 = local0.get(i);
            double delta = local1.get(i) - p0;
            if (Math.abs(delta) < 1.0e-10) {
                if (p0 < 0 || p0 > 1) return null;
                continue;
            }
            double t0 = -p0 / delta;
            double t1 = (1 - p0) / delta;
            if (t0 > t1) {
                double temp = t0;
                t0 = t1;
                t1 = temp;
            }
            enter = Math.max(enter, t0);
            exit = Math.min(exit, t1);
            if (enter > exit) return null;
        }
        if (exit < 0) return null;
        double distance = Math.max(0, enter);
        return distance <= 1 ? from.m_165921_(to, distance) : null;
    }
    /**
     * For capsules, the point is pushed out to the radius along the direction from the axis, using
     * an arbitrary x direction when the point is on the axis. For boxes, the point is clamped into
     * the unit cube, then its coordinate nearest a face is snapped to 0 or 1. For example, (0.2,
     * 0.9, 0.5) snaps y to 1. Ties keep the lower axis, because the comparison is strict.
     */
    public Vec3 surfaceNear(Vec3 world) {
        if (rounded()) {
            var nearest = closestAxis(world);
            var normal = world.m_82546_(nearest);
            if (normal.m_82556_() == 0) normal = new Vec3(1, 0, 0);
            return nearest.m_82549_(normal.m_82541_().m_82490_(capsuleRadius));
        }
        var local = new Matrix4f(matrix).invert().transformPosition(new Vector3f(
                (float) (world.f_82479_ - origin.f_82479_), (float) (world.f_82480_ - origin.f_82480_),
                (float) (world.f_82481_ - origin.f_82481_)));
        local.set(Math.max(0, Math.min(1, local.x)), Math.max(0, Math.min(1, local.y)), Math.max(0, Math.min(1, local.z)));
        float best = 2;
        int axis = 0;
        for (int i = 0; i < 3; i++) {
            float distance = Math.min(local.get(i), 1 - local.get(i));
            if (distance < best) {
                best = distance;
                axis = i;
            }
        }
        local.setComponent(axis, local.get(axis) < 0.5f ? 0 : 1);
        matrix.transformPosition(local);
        return origin.m_82520_(local.x, local.y, local.z);
    }
    /**
     * Takes eight corners starting at offset in the same bit order as the constructor. Corner 0
     * becomes the translation, and the differences to corners +4, +2 and +1 become the x, y and z
     * columns.
     */
    public static Matrix4f cube(float[][] c, int offset) {
        var p = new Vector3f(c[offset]);
        return new Matrix4f()
                .setColumn(0, new Vector4f(new Vector3f(c[offset + 4]).sub(p), 0))
                .setColumn(1, new Vector4f(new Vector3f(c[offset + 2]).sub(p), 0))
                .setColumn(2, new Vector4f(new Vector3f(c[offset + 1]).sub(p), 0))
                .setColumn(3, new Vector4f(p, 1));
    }
    /**
     * Part -1 marks a box built from bounds rather than from a body part. Degenerate bounds throw
     * here; optionalBox returns empty for them instead.
     */
    public static CombatVolume box(AABB b) {
        return new CombatVolume(-1, new Vec3(b.f_82288_, b.f_82289_, b.f_82290_),
                new Matrix4f().scaling((float) b.m_82362_(), (float) b.m_82376_(), (float) b.m_82385_()));
    }

    /**
     * Safely constructs a box volume, returning empty when the bounds are
     * invalid or the resulting matrix is near-singular.
     */
    public static Optional<CombatVolume> optionalBox(AABB b) {
        if (!Double.isFinite(b.f_82288_) || !Double.isFinite(b.f_82289_) || !Double.isFinite(b.f_82290_)
                || !Double.isFinite(b.f_82291_) || !Double.isFinite(b.f_82292_) || !Double.isFinite(b.f_82293_)) {
            return Optional.empty();
        }
        float sx = (float) b.m_82362_(), sy = (float) b.m_82376_(), sz = (float) b.m_82385_();
        // Extents are checked after the cast to float. Positive extents can still give a tiny
        // determinant, such as 1e-7 on each axis with a product near 1e-21, so the determinant
        // test below repeats the constructor's check instead of letting it throw.
        if (sx <= 0 || sy <= 0 || sz <= 0) return Optional.empty();
        var m = new Matrix4f().scaling(sx, sy, sz);
        float det = m.determinant();
        if (!m.isFinite() || !Float.isFinite(det) || Math.abs(det) < 1.0e-18f) return Optional.empty();
        return Optional.of(new CombatVolume(-1, new Vec3(b.f_82288_, b.f_82289_, b.f_82290_), m));
    }
}
