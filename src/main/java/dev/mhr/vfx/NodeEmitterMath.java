/*
 * Samples emitter spawn points and positions along four-area paths, each from a SplittableRandom
 * seeded by the caller, so equal seeds repeat results. An emitter with no source samples a unit
 * sphere (shape 1) or a cube and scales it by ranges. A source emitter samples a box, cylinder or
 * ellipsoid from per-axis start and span, then flips axes by sign. Sampled points are rotated by
 * the emitter's quaternion.
 */
package dev.mhr.vfx;

import java.util.List;
import java.util.SplittableRandom;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NodeEmitterMath {
    public static Vector3f sample(NodeEffectProfile.Emitter emitter, long seed) {
        // A null emitter gives the origin and is not rotated.
        if (emitter == null) return new Vector3f();
        SplittableRandom random = new SplittableRandom(seed);
        Vector3f point = new Vector3f();
        NodeEffectProfile.SourceEmitter source = emitter.source();
        if (source == null) {
            if (emitter.shape() == 1) {
                // Uniform y and theta give an even direction; the cube root of the radius spreads
                // points evenly through the volume instead of crowding the centre.
                double theta = random.nextDouble() * Math.PI * 2, y = random.nextDouble() * 2 - 1, radius = Math.cbrt(random.nextDouble()), ring = Math.sqrt(1 - y * y);
                point.set((float)(Math.cos(theta) * ring * radius), (float)(y * radius), (float)(Math.sin(theta) * ring * radius));
            } else point.set((float)(random.nextDouble() * 2 - 1), (float)(random.nextDouble() * 2 - 1), (float)(random.nextDouble() * 2 - 1));
            point.mul(emitter.ranges()[0], emitter.ranges()[1], emitter.ranges()[2]);
        } else {
            if (emitter.shape() == 0) point.set(sampleRange(source, 0, random.nextDouble()), sampleRange(source, 1, random.nextDouble()), sampleRange(source, 2, random.nextDouble()));
            else {
                // With extension, the angle is the start plus a random share of the span;
                // otherwise it is a random share of a full turn.
                double angle = source.extension() ? source.horizontal()[0] + random.nextDouble() * source.horizontal()[1] : random.nextDouble() * Math.PI * 2;
                // One radial draw feeds X, Z and, for the ellipsoid, Y, so the axes scale
                // together; for example start 1, span 2 and radial 0.5 give radius 2 on each.
                double radial = random.nextDouble(); float radiusX = Math.abs(sampleRange(source, 0, radial)), radiusZ = Math.abs(sampleRange(source, 2, radial));
                if (emitter.shape() == 2) point.set((float)Math.cos(angle) * radiusX, sampleRange(source, 1, random.nextDouble()), (float)Math.sin(angle) * radiusZ);
                else {
                    // The asin of a uniform value in [-1, 1] spreads elevation evenly over the
                    // sphere's surface.
                    double elevation = source.extension() ? source.vertical()[0] + random.nextDouble() * source.vertical()[1] : Math.asin(random.nextDouble() * 2 - 1);
                    float radiusY = Math.abs(sampleRange(source, 1, radial));
                    point.set((float)(Math.cos(angle) * Math.cos(elevation)) * radiusX, (float)Math.sin(elevation) * radiusY, (float)(Math.sin(angle) * Math.cos(elevation)) * radiusZ);
                }
            }
            point.mul(source.axis_sign()[0], source.axis_sign()[1], source.axis_sign()[2]);
        }
        float[] rot = emitter.rotation(); return point.rotate(new Quaternionf(rot[0], rot[1], rot[2], rot[3]));
    }
    private static float sampleRange(NodeEffectProfile.SourceEmitter source, int axis, double fraction) { return source.range_start()[axis] + (float)fraction * source.range_span()[axis]; }
    public record PathSample(Vector3f offset, float[] color) {}
    public static PathSample path(NodeEffectProfile.NodePath path, float progress, long seed) {
        // Progress is clamped, then split into three segments: 0.5 gives segment 1 with blend 0.5,
        // and 1 stays in segment 2 with blend 1, so a path needs at least four areas.
        float phase = Math.max(0, Math.min(1, progress)); List<NodeEffectProfile.PathArea> areas = path.areas(); int segment = Math.min(2, (int)(phase * 3)); float blend = phase * 3 - segment;
        var left = areas.get(segment); var right = areas.get(segment + 1); Vector3f pos = new Vector3f(), radius = new Vector3f();
        for (int axis = 0; axis < 3; axis++) {
            float value;
            if (path.type() == 0) {
                // Type 0 is one cubic Bezier over all four area positions, driven by the whole
                // phase rather than by segment and blend.
                float it = 1 - phase; value = it*it*it*areas.get(0).position()[axis] + 3*it*it*phase*areas.get(1).position()[axis] + 3*it*phase*phase*areas.get(2).position()[axis] + phase*phase*phase*areas.get(3).position()[axis];
            } else {
                // Other types use a Catmull-Rom spline per segment, with the outer neighbours
                // clamped to the first and last areas.
                float previous = areas.get(Math.max(0, segment - 1)).position()[axis], first = left.position()[axis], second = right.position()[axis], next = areas.get(Math.min(3, segment + 2)).position()[axis];
                value = 0.5f * (2*first + (-previous+second)*blend + (2*previous-5*first+4*second-next)*blend*blend + (-previous+3*first-3*second+next)*blend*blend*blend);
            }
            pos.setComponent(axis, value); radius.setComponent(axis, left.size()[axis] + (right.size()[axis] - left.size()[axis]) * blend);
        }
        // The jitter offsets the point inside an ellipsoid sized by the interpolated radius, with
        // the same cube-root spread as the emitter sphere.
        SplittableRandom random = new SplittableRandom(seed);
        double theta = random.nextDouble() * Math.PI * 2, y = random.nextDouble() * 2 - 1, radial = Math.cbrt(random.nextDouble()), ring = Math.sqrt(1 - y*y);
        pos.add((float)(Math.cos(theta) * ring * radial) * radius.x, (float)(y * radial) * radius.y, (float)(Math.sin(theta) * ring * radial) * radius.z);
        // Colour is blended linearly between the two areas of the segment.
        float[] color = new float[4]; for (int i=0;i<4;i++) color[i] = left.color()[i] + (right.color()[i]-left.color()[i])*blend;
        return new PathSample(pos, color);
    }
    private NodeEmitterMath(){}
}
