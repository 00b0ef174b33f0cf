/*
 * Holds a keyframed 3D curve where t are key times in seconds, v the value at each key, and
 * optional s a start and end tangent for each segment between neighbouring keys. validate checks
 * the shape and spacing that sample relies on, so it should run before sampling. sample clamps
 * outside the key range and returns exact keys directly. Between keys it interpolates linearly
 * when s is null and with cubic Hermite blending otherwise.
 */
package dev.mhr.creature.valstrax.combat;

import java.util.Arrays;

public record ValstraxCurve(
        float[] t, float[][] v, float[][][] s) {
    /**
     * Throws IllegalArgumentException on the first problem found. Times must be finite,
     * non-negative and rise by at least 0.09999 per key, which also keeps t sorted for the binary
     * search in sample. A single key is allowed, and s must then be empty.
     */
    public void validate() {
        if (t == null || v == null || t.length == 0 || t.length != v.length) {
            throw new IllegalArgumentException("Empty curve");
        }
        if (s != null && s.length != t.length - 1) {
            throw new IllegalArgumentException("Curve segment count");
        }
        for (int index = 0; index < t.length; index++) {
            if (!Float.isFinite(t[index]) || t[index] < 0.0f
                    || index > 0 && t[index] - t[index - 1] < 0.09999f) {
                throw new IllegalArgumentException("Key interval below 0.1 seconds");
            }
            vector(v[index]);
            if (s != null && index < s.length) {
                if (s[index] == null || s[index].length != 2) {
                    throw new IllegalArgumentException("Curve tangents");
                }
                vector(s[index][0]);
                vector(s[index][1]);
            }
        }
    }

    private static void vector(float[] components) {
        if (components == null || components.length != 3) {
            throw new IllegalArgumentException("Curve dimensions");
        }
        for (float component : components) {
            if (!Float.isFinite(component)) {
                throw new IllegalArgumentException("Non-finite curve");
            }
        }
    }

    public float[] sample(float seconds) {
        if (!Float.isFinite(seconds)) {
            throw new IllegalArgumentException("Non-finite sample time");
        }
        if (seconds <= t[0]) {
            return v[0];
        }

        // A non-negative result is an exact key match; otherwise it encodes the insertion point as
        // minus the point minus one. Exact matches and clamped ends return the stored array
        // itself, so writing into the result changes the curve.
        int next = Arrays.binarySearch(t, seconds);
        if (next >= 0) {
            return v[next];
        }
        next = -next - 1;
        if (next == t.length) {
            return v[next - 1];
        }

        int previous = next - 1;
        float duration = t[next] - t[previous];
        // alpha is the position within the segment, from 0 to 1: keys at 1.0 and 2.0 sampled at
        // 1.25 give 0.25.
        float alpha = (seconds - t[previous]) / duration;
        float[] result = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            if (s == null) {
                result[axis] = v[previous][axis]
                        + alpha * (v[next][axis] - v[previous][axis]);
            } else {
                float alphaSquared = alpha * alpha;
                float alphaCubed = alphaSquared * alpha;
                float startHermite = 2.0f * alphaCubed - 3.0f * alphaSquared + 1.0f;
                float endHermite = -2.0f * alphaCubed + 3.0f * alphaSquared;
                float startTangent = alphaCubed - 2.0f * alphaSquared + alpha;
                float endTangent = alphaCubed - alphaSquared;
                // Tangents are per second, so they are scaled by the segment duration. With an
                // axis going from 0 to 2, zero tangents and alpha 0.25, the weights are 0.84375
                // and 0.15625, giving 0.3125 where the linear branch would give 0.5.
                result[axis] = startHermite * v[previous][axis]
                        + endHermite * v[next][axis]
                        + startTangent * duration * s[previous][0][axis]
                        + endTangent * duration * s[previous][1][axis];
            }
        }
        return result;
    }
}
