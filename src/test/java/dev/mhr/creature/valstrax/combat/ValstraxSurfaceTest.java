/*
 * Checks ValstraxSurface on a small hand-written surface. read parses JSON bones, and pose places
 * them with one matrix per bone plus a root matrix. The resulting Pose answers ray hits, per-part
 * bounds and how far box corners travel between two poses. Malformed input must be refused with an
 * exception.
 */
package dev.mhr.creature.valstrax.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ValstraxSurfaceTest {
    /** Two unit boxes on the x axis: bone 0 (head, part 0) at 2..3 and bone 1 (tail, part 6) at 5..6. */
    private static final String SURFACE = "{\"bones\":[" + bone(0, 4, 2) + "," + bone(6, 1, 5) + ",{\"part\":1,\"meat\":0}]}";

    /**
     * Each vertex index i picks a corner of a unit cube by its bits: bit 2 adds 1 to x, bit 1
     * gives y and bit 0 gives z. For example, i = 5 gives [x + 1, 0, 1].
     */
    private static String bone(int part, int meat, int x) {
        StringBuilder s = new StringBuilder("{\"part\":" + part + ",\"meat\":" + meat + ",\"vertices\":[");
        for (int i = 0; i < 8; i++)
            s.append(i == 0 ? "" : ",").append('[').append(x + (i >> 2 & 1)).append(',').append(i >> 1 & 1).append(',').append(i & 1).append(']');
        return s.append("]}").toString();
    }

    /**
     * Every bone keeps the identity matrix, the whole surface is moved by shift along x through
     * the root matrix, and the bone filter accepts all bones.
     */
    private static ValstraxSurface.Pose pose(ValstraxSurface surface, float shift) {
        Matrix4f[] bones = {new Matrix4f(), new Matrix4f(), new Matrix4f()};
        return surface.pose(bones, new Matrix4f().translation(shift, 0, 0), bone -> true);
    }

    @Test
    void raycastHitsTheNearestBoxOfAnAcceptedPart() {
        ValstraxSurface.Pose pose = pose(ValstraxSurface.read(new StringReader(SURFACE)), 0);
        Vector3f from = new Vector3f(0, 0.5f, 0.5f), to = new Vector3f(10, 0.5f, 0.5f);
        // Both boxes lie across the ray at y 0.5, z 0.5. The head's face at x = 2 comes first, so
        // that is the hit, with a normal pointing back along -x.
        ValstraxSurface.Hit head = pose.raycast(from, to, part -> true).orElseThrow();
        assertEquals(0, head.part());
        assertEquals(4, head.meat());
        assertEquals(2f, head.point().x, 1e-4f);
        assertEquals(-1f, head.normal().x, 1e-4f);
        // Accepting only part 6 skips the head, so the tail's face at x = 5 is hit, on bone 1.
        ValstraxSurface.Hit tail = pose.raycast(from, to, part -> part == 6).orElseThrow();
        assertEquals(1, tail.bone());
        assertEquals(5f, tail.point().x, 1e-4f);
        // At y = 3 the ray passes above both boxes, which reach only y = 1.
        assertTrue(pose.raycast(new Vector3f(0, 3, 0), new Vector3f(10, 3, 0), part -> true).isEmpty());
    }

    @Test
    void boundsAndCornerTravelFollowThePose() {
        ValstraxSurface surface = ValstraxSurface.read(new StringReader(SURFACE));
        ValstraxSurface.Pose before = pose(surface, 0);
        ValstraxSurface.Bounds tail = before.bounds(6).orElseThrow();
        assertEquals(5f, tail.min().x, 1e-4f);
        assertEquals(6f, tail.max().x, 1e-4f);
        // Part 1's bone has no vertices, so it has no bounds.
        assertTrue(before.bounds(1).isEmpty());
        ValstraxSurface.Pose after = pose(surface, 1.5f);
        // Every corner moved 1.5 along x between the two poses. An offset of -1.5 along x makes
        // the expected travel 0.
        assertEquals(1.5f, before.cornerTravel(after, new Vector3f(), part -> true), 1e-4f);
        assertEquals(0f, before.cornerTravel(after, new Vector3f(-1.5f, 0, 0), part -> true), 1e-4f);
    }

    @Test
    void malformedSurfacesAreRefused() {
        // Three inputs are refused: no bones at all, a part numbered 9, and a bone with one vertex
        // instead of the eight that bone() writes.
        assertThrows(IllegalArgumentException.class, () -> ValstraxSurface.read(new StringReader("{\"bones\":[]}")));
        assertThrows(IllegalArgumentException.class, () -> ValstraxSurface.read(new StringReader("{\"bones\":[{\"part\":9,\"meat\":0}]}")));
        assertThrows(IllegalArgumentException.class,
                () -> ValstraxSurface.read(new StringReader("{\"bones\":[{\"part\":0,\"meat\":0,\"vertices\":[[0,0,0]]}]}")));
    }
}
