/*
 * Builds a jagged bolt from start to end as line segments. Interior points are pushed sideways by
 * random amounts that peak mid-bolt, snapped to a grid and joined, and then short, thinner
 * branches grow from random interior points. The random source depends only on seed and on the
 * refresh period that contains age, so for the same profile and endpoints the shape stays fixed
 * within a period.
 */
package dev.mhr.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Deterministic pixel-snapped lightning polyline; no particle or entity state survives. */
public final class LightningGeometry {
    public record Segment(Vector3f start, Vector3f end, float width, boolean branch) {}

    public static List<Segment> trace(NodeEffectProfile.Lightning profile, Vector3fc start,
            Vector3fc end, long seed, float age) {
        if (!Float.isFinite(age) || age < 0f || !start.isFinite() || !end.isFinite()) {
            throw new IllegalArgumentException("Lightning clock/endpoint");
        }
        Vector3f direction = new Vector3f(end).sub(start);
        // Endpoints less than 0.001 apart give no bolt, since their direction could not be
        // normalised.
        if (direction.lengthSquared() < 1.0e-6f) return List.of();
        Vector3f forward = new Vector3f(direction).normalize();
        // A reference axis away from forward keeps the cross product non-zero; bolts with |y| of
        // 0.9 or more use the x axis.
        Vector3f reference = Math.abs(forward.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        Vector3f side = forward.cross(reference, new Vector3f()).normalize();
        Vector3f lift = forward.cross(side, new Vector3f()).normalize();
        // With refresh 2, age 5.3 gives generation 2, so all ages from 4 up to 6 share one shape.
        long generation = (long) Math.floor(age / profile.refresh());
        SplittableRandom random = new SplittableRandom(seed ^ mix(generation));
        ArrayList<Vector3f> points = new ArrayList<>();
        points.add(new Vector3f(start));
        for (int index = 1; index < profile.segments(); index++) {
            float fraction = (float) index / profile.segments();
            // The sine envelope is zero at both ends; with 4 segments the offsets scale by about
            // 0.71, 1 and 0.71 of jitter.
            float amount = profile.jitter() * (float) Math.sin(Math.PI * fraction);
            Vector3f point = new Vector3f(direction).mul(fraction)
                    .fma(symmetric(random) * amount, side)
                    .fma(symmetric(random) * amount, lift);
            snap(point, profile.pixel_step());
            points.add(point.add(start));
        }
        points.add(new Vector3f(end));
        ArrayList<Segment> result = new ArrayList<>();
        for (int index = 1; index < points.size(); index++) {
            add(result, points.get(index - 1), points.get(index), profile.width(), false);
        }
        for (int branch = 0; branch < profile.branches(); branch++) {
            // Branch origins are interior points only, so any positive branches count needs
            // segments of at least 2, or nextInt gets a zero bound.
            Vector3f origin = points.get(1 + random.nextInt(points.size() - 2));
            float length = profile.branch_length() * (0.3f + 0.7f * (float) random.nextDouble());
            Vector3f midpoint = new Vector3f(forward).mul(0.3f).fma(symmetric(random), side)
                    .fma(symmetric(random), lift);
            // A near-zero direction falls back to side, so normalize cannot give NaN.
            if (midpoint.lengthSquared() < 0.0001f) midpoint.set(side);
            midpoint.normalize().mul(length);
            Vector3f previous = new Vector3f(origin);
            int steps = Math.min(4, profile.segments());
            for (int step = 1; step <= steps; step++) {
                Vector3f point = new Vector3f(midpoint).mul((float) step / steps)
                        .fma(symmetric(random) * profile.jitter() * 0.3f, lift);
                snap(point, profile.pixel_step());
                point.add(origin);
                add(result, previous, point, profile.width() * 0.45f, true);
                previous = point;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Scrambles the generation before it is XORed into the seed, so neighbouring generations give
     * unrelated random streams.
     */
    public static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
    private static float symmetric(SplittableRandom random) {
        return (float) (random.nextDouble() * 2.0 - 1.0);
    }
    private static void snap(Vector3f point, float step) {
        point.set(Math.round(point.x / step) * step, Math.round(point.y / step) * step,
                Math.round(point.z / step) * step);
    }
    private static void add(List<Segment> result, Vector3f start, Vector3f end, float width, boolean branch) {
        if (start.distanceSquared(end) > 1.0e-6f) result.add(new Segment(new Vector3f(start), new Vector3f(end),
                width, branch));
    }
    private LightningGeometry() {}
}
