/*
 * Loads the Arzuros body mesh quads from a bundled JSON resource once, when the class initialises.
 * It then checks every skinned quad against the rest pose and splits all quads into two arrays:
 * double-sided cards and open faces. A card is kept once for each back-to-back rigid pair, and the
 * matching back face appears in neither array. Callers place any corner with vertex(), passing
 * pose matrices indexed by skeleton bone.
 */
package dev.mhr.creature.arzuros;

import com.google.gson.Gson;

import dev.mhr.animation.SkeletonPose;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ArzurosBodyBinding {
    /**
     * A vertex position in the space of the bone at index bone, blended into the final corner with
     * the given weight.
     */
    public record Influence(int bone, float weight, float[] local) {}
    /**
     * A null skin means the quad moves rigidly with bone; otherwise skin holds one influence list
     * per corner, four in all.
     */
    public record Quad(int bone, float[][] vertices, float[][] uv,
            float[] normal, String element, Influence[][] skin) {}
    public static final Quad[] QUADS;
    public static final Quad[] DOUBLE_SIDED_QUADS;
    public static final Quad[] OPEN_QUADS;

    static {
        // Any read or parse failure is rethrown as IllegalStateException, so the class fails to
        // initialise instead of leaving QUADS unset.
        try (Reader reader = ArzurosAssets.reader("/assets/mhr/geo/arzuros/body-binding.json")) {
            QUADS = new Gson().fromJson(reader, Mesh.class).quads();
        } catch (Exception error) {
            throw new IllegalStateException("Arzuros body binding", error);
        }
        // Skinned faces must reproduce their rigid rest-pose geometry exactly.
        SkeletonPose.WorldPose rest = new SkeletonPose(ArzurosAssets.SKELETON).solve();
        // For example, weights 0.25 and 0.75 sum to 1 within 1e-5, and their blended rest
        // positions must land within 1e-4 of the rigid corner placed by the quad's own bone.
        for (Quad quad : QUADS) {
            if (quad.skin() == null) continue;
            if (quad.skin().length != 4) throw new IllegalStateException("Body face needs four vertices");
            for (int i = 0; i < 4; i++) {
                float total = 0;
                var skinned = new Vector3f();
                for (Influence influence : quad.skin()[i]) {
                    if (influence.bone() < 0 || influence.bone() >= ArzurosAssets.SKELETON.size()
                            || !Float.isFinite(influence.weight()) || influence.weight() < 0) {
                        throw new IllegalStateException("Invalid body weight");
                    }
                    total += influence.weight();
                    skinned.add(rest.matrix(ArzurosAssets.SKELETON.bone(influence.bone()).name())
                            .transformPosition(new Vector3f(influence.local())).mul(influence.weight()));
                }
                var original = rest.matrix(ArzurosAssets.SKELETON.bone(quad.bone()).name())
                        .transformPosition(new Vector3f(quad.vertices()[i]));
                if (Math.abs(total - 1) > .00001 || original.distance(skinned) > .0001) {
                    throw new IllegalStateException("Body binding changed reference geometry");
                }
            }
        }
        // Rigid faces sharing the same corners on the same bone and element are candidate back-to-back pairs.
        var groups = new HashMap<String, ArrayList<Quad>>();
        for (Quad quad : QUADS) {
            if (quad.skin() != null) continue;
            // Corners are sorted as strings so the key ignores vertex order, and a reverse-wound
            // back face gets the same key as its front.
            var vertices = Arrays.stream(quad.vertices()).map(Arrays::toString).sorted().toList();
            groups.computeIfAbsent(quad.bone() + ":" + quad.element() + ":" + vertices,
                    key -> new ArrayList<>()).add(quad);
        }
        var cards = new ArrayList<Quad>();
        var open = new ArrayList<Quad>();
        for (Quad quad : QUADS) {
            var vertices = Arrays.stream(quad.vertices()).map(Arrays::toString).sorted().toList();
            var group = groups.get(quad.bone() + ":" + quad.element() + ":" + vertices);
            // Only groups of exactly two, with nearly opposite normals (dot below -0.999) and
            // matching corner UVs, form a card; a group of three or more sends every member to
            // open.
            if (quad.skin() == null && group != null && group.size() == 2
                    && new Vector3f(group.get(0).normal()).dot(new Vector3f(group.get(1).normal())) < -.999f
                    && sameSurfaceUv(group.get(0), group.get(1))) {
                // Only the first quad of the pair is kept as the card; the second is dropped from
                // both arrays.
                if (quad == group.get(0)) cards.add(quad);
            } else open.add(quad);
        }
        DOUBLE_SIDED_QUADS = cards.toArray(Quad[]::new);
        OPEN_QUADS = open.toArray(Quad[]::new);
    }

    /**
     * Every corner of a must match some corner of b in both position and UV, using exact float
     * equality and ignoring order.
     */
    static boolean sameSurfaceUv(Quad a, Quad b) {
        for (int i = 0; i < 4; i++) {
            boolean found = false;
            for (int j = 0; j < 4; j++) {
                if (Arrays.equals(a.vertices()[i], b.vertices()[j])
                        && Arrays.equals(a.uv()[i], b.uv()[j])) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Writes the corner into out and returns it, with scratch holding each local position so
     * nothing is allocated; out and scratch must be distinct, because out is zeroed before scratch
     * is reused.
     */
    public static Vector3f vertex(Quad quad, int vertex, Matrix4f[] pose,
            Vector3f out, Vector3f scratch) {
        if (quad.skin() == null) return pose[quad.bone()].transformPosition(out.set(quad.vertices()[vertex]));
        out.zero();
        for (Influence influence : quad.skin()[vertex]) {
            out.add(pose[influence.bone()].transformPosition(scratch.set(influence.local()))
                    .mul(influence.weight()));
        }
        return out;
    }

    private ArzurosBodyBinding() {}

    private record Mesh(Quad[] quads) {}
}
