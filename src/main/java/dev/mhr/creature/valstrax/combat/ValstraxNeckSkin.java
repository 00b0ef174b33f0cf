/*
 * Computes a world-space point on the neck from a posed skeleton. The origin is lerped between the
 * translation columns of two bone matrices. The frame uses the bone-to-bone direction as forward,
 * the blended first column made orthogonal to forward as side, and their cross product as
 * vertical. The axes live in per-thread scratch vectors, and the result is written into the
 * caller's vector.
 */
package dev.mhr.creature.valstrax.combat;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Places a point on the Valstrax neck between two posed bones, offset in the local neck frame. */
public final class ValstraxNeckSkin {
    /**
     * a and b index into the pose array; t = 0 gives bone a's origin, t = 1 gives bone b's; offset
     * holds amounts along side, vertical and forward.
     */
    public record Binding(int a, int b, float t, float[] offset) {}

    public static Vector3f point(Matrix4f[] pose, Binding binding, Vector3f scratch) {
        Matrix4f a = pose[binding.a], b = pose[binding.b];
        float weight = binding.t;
        Scratch vectors = SCRATCH.get();
        Vector3f forward = vectors.forward, side = vectors.side, vertical = vectors.up;
        forward.set(b.m30() - a.m30(), b.m31() - a.m31(), b.m32() - a.m32());
        // A squared length below 1e-16 means the bones are less than 1e-8 apart, so no direction
        // can be formed.
        if (forward.lengthSquared() < 1.0e-16F) throw new IllegalArgumentException("Collapsed Valstrax neck chain");
        forward.normalize();
        side.set(lerp(a.m00(), b.m00(), weight), lerp(a.m01(), b.m01(), weight), lerp(a.m02(), b.m02(), weight));
        // Removes the forward component: a side of (1,0,0) with a forward of (1,0,0) becomes zero
        // and is rejected below.
        side.fma(-side.dot(forward), forward);
        if (side.lengthSquared() < 1.0e-16F) throw new IllegalArgumentException("Invalid Valstrax neck transverse axis");
        side.normalize();
        // Both inputs are unit length and perpendicular, so vertical is a unit vector without
        // normalizing.
        forward.cross(side, vertical);
        float[] offset = binding.offset;
        return scratch.set(lerp(a.m30(), b.m30(), weight), lerp(a.m31(), b.m31(), weight), lerp(a.m32(), b.m32(), weight))
                .fma(offset[0], side).fma(offset[1], vertical).fma(offset[2], forward);
    }

    private static float lerp(float first, float second, float weight) {
        // With weight 0.25, lerp(2, 6) gives 2 * 0.75 + 6 * 0.25 = 3.
        return first * (1.0F - weight) + second * weight;
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    private static final class Scratch {
        final Vector3f forward = new Vector3f(), side = new Vector3f(), up = new Vector3f();
    }

    private ValstraxNeckSkin() {}
}
