/*
 * Finds the first contact of a sphere moving along a straight segment against a CombatVolume, a
 * unit cube mapped by a matrix into coordinates relative to the volume's world origin. cast first
 * rejects by the volume's inflated bounds, then moves the segment into relative coordinates and
 * builds the eight corners. If the start centre is inside or within radius of a face, it reports a
 * hit at fraction 0. Otherwise one SphereSweep instance collects the earliest time of impact over
 * the twelve face triangles, the eight corners and the twelve edges, and the result is shifted
 * back to world coordinates.
 */
package dev.mhr.combat;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SphereSweep {
    /**
     * fraction lies in [0,1] along the segment. center is the sphere centre at that fraction, and
     * point is the contact on the volume, both in world coordinates.
     */
    public record Hit(double fraction, Vec3 center, Vec3 point) {}

    private final Vec3 from, delta;
    private final double radius;
    /**
     * Earliest accepted fraction, infinite until a contact is found. contact stays null until
     * then, and cast uses that null to mean no hit.
     */
    private double first = Double.POSITIVE_INFINITY;
    private Vec3 contact;

    private SphereSweep(Vec3 from, Vec3 to, double radius) {
        this.from = from;
        this.delta = to.m_82546_(from);
        this.radius = radius;
    }

    public static Optional<Hit> cast(CombatVolume volume, Vec3 from, Vec3 to, double radius) {
        // Non-finite input is rejected up front. A radius of 0 is allowed and reduces the sweep to
        // a segment test.
        if (!Double.isFinite(radius) || radius < 0 || !finite(from) || !finite(to))
            throw new IllegalArgumentException("Invalid sphere sweep");
        AABB broad = volume.bounds().m_82400_(radius + EPS);
        if (!broad.m_82390_(from) && broad.m_82371_(from, to).isEmpty()) return Optional.empty();
        Vec3 o = volume.worldOrigin();
        Vec3 a = from.m_82546_(o), b = to.m_82546_(o);
        SphereSweep sweep = new SphereSweep(a, b, radius);
        Matrix4f m = volume.unitCubeToRelative();
        Vec3[] p = new Vec3[8];
        Vector3f temp = new Vector3f();
        for (int i = 0; i < 8; i++) {
            // Bits of i select the unit-cube corner: bit 2 gives x, bit 1 gives y and bit 0 gives
            // z. For example, i = 5 (binary 101) gives (1,0,1).
            m.transformPosition(temp.set(i >> 2 & 1, i >> 1 & 1, i & 1));
            p[i] = new Vec3(temp.x, temp.y, temp.z);
        }
        Matrix4f inverse = m.invert(new Matrix4f());
        // The start centre is mapped back into unit-cube space, so the inside test is a plain
        // range check on each axis.
        inverse.transformPosition(temp.set((float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_));
        boolean inside = temp.x >= 0 && temp.x <= 1 && temp.y >= 0 && temp.y <= 1
                && temp.z >= 0 && temp.z <= 1;
        Vec3 nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        // Each quad face is split into triangles (0,1,2) and (0,2,3) of its index row. Both
        // triangles feed the nearest-point search and the swept face test.
        for (int[] face : FACES) for (int t = 0; t < 2; t++) {
            Vec3 f0 = p[face[0]], f1 = p[face[t == 0 ? 1 : 2]], f2 = p[face[t == 0 ? 2 : 3]];
            Vec3 q = closest(a, f0, f1, f2);
            double d = q.m_82557_(a);
            if (d < distance) { distance = d; nearest = q; }
            sweep.face(f0, f1, f2);
        }
        // Overlap at the start reports fraction 0. The contact is the start itself when it is
        // inside, otherwise the nearest surface point.
        if (inside || distance <= radius * radius + EPS)
            return Optional.of(new Hit(0, from, inside ? from : nearest.m_82549_(o)));
        for (int i = 0; i < 8; i++) {
            sweep.vertex(p[i]);
            // Linking i to i|bit only when that bit is clear visits each of the 12 cube edges
            // exactly once.
            for (int bit = 1; bit <= 4; bit <<= 1)
                if ((i & bit) == 0) sweep.edge(p[i], p[i | bit]);
        }
        return sweep.contact == null ? Optional.empty() : Optional.of(
                new Hit(sweep.first, from.m_165921_(to, sweep.first), sweep.contact.m_82549_(o)));
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    private void consider(double t, Vec3 point) {
        // Times slightly outside [0,1] are accepted within tolerance and then clamped. Ties keep
        // the earlier contact because first must strictly decrease.
        if (!(t >= -EPS && t <= 1.000000001 && t < first)) return;
        first = Math.max(0, Math.min(1, t));
        contact = point;
    }

    private void face(Vec3 a, Vec3 b, Vec3 c) {
        Vec3 n = b.m_82546_(a).m_82537_(c.m_82546_(a));
        double length = n.m_82553_();
        if (length < EPS) return;
        n = n.m_82490_(1.0 / length);
        // start is the signed distance of the initial centre from the triangle's plane, and speed
        // is its change over the whole segment. Motion parallel to the plane is left to the edge
        // and corner tests.
        double start = from.m_82546_(a).m_82526_(n), speed = delta.m_82526_(n);
        if (Math.abs(speed) < EPS) return;
        for (int sign = -1; sign <= 1; sign += 2) {
            // The sphere touches the plane when the signed distance equals plus or minus the
            // radius. With start 5, speed -10 and radius 1, sign +1 gives t 0.4 and sign -1 gives
            // t 0.6. The contact point is the centre pulled back by radius along the normal.
            double t = (sign * radius - start) / speed;
            if (t < -EPS || t > 1.000000001 || t >= first) continue;
            Vec3 point = from.m_82549_(delta.m_82490_(t)).m_82546_(n.m_82490_(sign * radius));
            if (inTriangle(point, a, b, c)) consider(t, point);
        }
    }

    private void vertex(Vec3 p) {
        // Solves |from + t·delta − p|² = r² as a quadratic in t for the sphere reaching the
        // corner.
        double t = root(delta.m_82556_(), 2 * from.m_82546_(p).m_82526_(delta),
                from.m_82557_(p) - radius * radius);
        if (Double.isFinite(t)) consider(t, p);
    }

    private void edge(Vec3 a, Vec3 b) {
        Vec3 axis = b.m_82546_(a);
        double length = axis.m_82556_();
        if (length < EPS) return;
        Vec3 rel = from.m_82546_(a);
        // start and speed are positions along the edge parameter. Removing the axis components
        // leaves radial and velocity, so the root is contact with a cylinder around the infinite
        // line, and u then checks that it falls on the segment.
        double start = rel.m_82526_(axis) / length, speed = delta.m_82526_(axis) / length;
        Vec3 radial = rel.m_82546_(axis.m_82490_(start));
        Vec3 velocity = delta.m_82546_(axis.m_82490_(speed));
        double t = root(velocity.m_82556_(), 2 * radial.m_82526_(velocity),
                radial.m_82556_() - radius * radius);
        if (!Double.isFinite(t)) return;
        double u = start + t * speed;
        if (!(u >= -EPS && u <= 1.000000001)) return;
        consider(t, a.m_82549_(axis.m_82490_(Math.max(0, Math.min(1, u)))));
    }

    private static double root(double a, double b, double c) {
        // A near-zero leading term means no motion across the axis. That gives infinity, which
        // callers treat as no contact.
        if (a < EPS) return Double.POSITIVE_INFINITY;
        double disc = b * b - 4 * a * c;
        double tolerance = 1.0e-12 * (b * b + Math.abs(4 * a * c) + 1);
        if (disc < -tolerance) return Double.POSITIVE_INFINITY;
        double s = Math.sqrt(Math.max(0, disc));
        // This form avoids cancellation, taking the roots as q/a and c/q. With a 1, b -3 and c 2,
        // q is 2, which gives roots 2 and 1, sorted to 1 and 2, and 1 is returned.
        double q = -0.5 * (b + Math.copySign(s, b));
        double t0 = q / a, t1 = Math.abs(q) > 1.0e-30 ? c / q : t0;
        if (t0 > t1) { double t = t0; t0 = t1; t1 = t; }
        // Returns the smaller root not before the start, otherwise the larger one, otherwise
        // infinity.
        return t0 >= -EPS ? t0 : t1 >= -EPS ? t1 : Double.POSITIVE_INFINITY;
    }

    private static boolean inTriangle(Vec3 p, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 u = b.m_82546_(a), v = c.m_82546_(a), w = p.m_82546_(a);
        double uu = u.m_82526_(u), uv = u.m_82526_(v), vv = v.m_82526_(v),
                wu = w.m_82526_(u), wv = w.m_82526_(v);
        double den = uu * vv - uv * uv;
        if (Math.abs(den) < 1.0e-20) return false;
        // Barycentric weights along u and v. The point is inside when both are at least 0 and
        // their sum is at most 1, within tolerance.
        double s = (vv * wu - uv * wv) / den, t = (uu * wv - uv * wu) / den;
        return s >= -EPS && t >= -EPS && s + t <= 1.000000001;
    }

    /**
     * Tests the corner regions, then the edge regions, and falls back to the interior projection,
     * returning the triangle point nearest to p.
     */
    private static Vec3 closest(Vec3 p, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 ab = b.m_82546_(a), ac = c.m_82546_(a), ap = p.m_82546_(a);
        double d1 = ab.m_82526_(ap), d2 = ac.m_82526_(ap);
        if (d1 <= 0 && d2 <= 0) return a;
        Vec3 bp = p.m_82546_(b);
        double d3 = ab.m_82526_(bp), d4 = ac.m_82526_(bp);
        if (d3 >= 0 && d4 <= d3) return b;
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) return a.m_82549_(ab.m_82490_(d1 / (d1 - d3)));
        Vec3 cp = p.m_82546_(c);
        double d5 = ab.m_82526_(cp), d6 = ac.m_82526_(cp);
        if (d6 >= 0 && d5 <= d6) return c;
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) return a.m_82549_(ac.m_82490_(d2 / (d2 - d6)));
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && d4 - d3 >= 0 && d5 - d6 >= 0)
            return b.m_82549_(c.m_82546_(b).m_82490_((d4 - d3) / (d4 - d3 + (d5 - d6))));
        double den = 1.0 / (va + vb + vc);
        return a.m_82549_(ab.m_82490_(vb * den)).m_82549_(ac.m_82490_(vc * den));
    }

    /**
     * Each row lists one face's corners in order around it. For example, {0,1,3,2} is the x = 0
     * face.
     */
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
            {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}
    };
    private static final double EPS = 1e-09;

    private SphereSweep() { throw new AssertionError(); }
}
