/*
 * Loads the Tigrex mesh JSON once, when the class initialises, into PAGES, one page per batch.
 * Loading stops unless the mesh's model hash equals the rig contract's. Each batch's vertices are
 * read as consecutive triangles. A triangle starting on a membrane vertex becomes a panel face.
 * Any other triangle must be bound rigidly to one bone, and may merge with the following triangle
 * into a quad when they share an edge. Any inconsistency raises IllegalStateException, so the
 * class fails to initialise.
 */
package dev.mhr.creature.tigrex;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/** Builds render faces from the compiled mesh's triangles. */
public final class TigrexRenderGeometry {
    /**
     * Per vertex: 3 position floats, 3 normal floats, 2 uv floats, and 4 skin index/weight slots.
     */
    public record Batch(int texture, float[] positions, float[] normals, float[] uv, int[] skinIndex, float[] skinWeight) {
    }

    /** Four vertex indices, the last repeated for a triangle; `panel` is -1 for solid faces. */
    public record Face(int[] vertices, int bone, int panel, int normalSign, TigrexNativeRig.MembraneVertex[] membrane) {
    }

    public record Page(Batch batch, Face[] faces) {
    }

    /**
     * Gson fills this from the JSON; the component name model_sha256 must match the JSON key.
     */
    private record Mesh(Batch[] batches, String model_sha256) {
    }

    public static final Page[] PAGES = load();

    private static Page[] load() {
        try (var reader = new InputStreamReader(Objects.requireNonNull(TigrexRenderGeometry.class.getResourceAsStream(
                "/assets/mhr/geo/tigrex/native-mesh.json")), StandardCharsets.UTF_8)) {
            Mesh mesh = new Gson().fromJson(reader, Mesh.class);
            if (!mesh.model_sha256().equals(TigrexNativeRig.CONTRACT.model_sha256())) {
                throw new IllegalStateException("Tigrex mesh/rig version mismatch");
            }
            // Membrane vertices are looked up by texture and vertex index through key.
            var membranes = new HashMap<Long, TigrexNativeRig.MembraneVertex>();
            for (var vertex : TigrexNativeRig.CONTRACT.membraneVertices()) {
                membranes.put(key(vertex.texture(), vertex.vertex()), vertex);
            }
            var pages = new ArrayList<Page>();
            for (var batch : mesh.batches()) {
                var faces = new ArrayList<Face>();
                int count = batch.positions().length / 3;
                for (int vertex = 0; vertex < count; vertex += 3) {
                    // Only the triangle's first vertex decides whether it is a membrane face. All
                    // three vertices must then be membrane entries sharing its panel and normal
                    // sign.
                    var membrane = membranes.get(key(batch.texture(), vertex));
                    if (membrane != null) {
                        var vertices = new TigrexNativeRig.MembraneVertex[3];
                        for (int vertexOffset = 0; vertexOffset < 3; vertexOffset++) {
                            vertices[vertexOffset] = Objects.requireNonNull(membranes.get(key(batch.texture(), vertex + vertexOffset)));
                            if (vertices[vertexOffset].panel() != membrane.panel()
                                    || vertices[vertexOffset].normalSign() != membrane.normalSign()) {
                                throw new IllegalStateException("Inconsistent membrane triangle");
                            }
                        }
                        // The face's bone is the b of the first term of the first control of its
                        // panel.
                        int local = TigrexNativeRig.CONTRACT.controls()[TigrexNativeRig.CONTRACT.panels()[membrane.panel()]
                                .controls()[0]].terms()[0].b();
                        faces.add(new Face(new int[]{vertex, vertex + 1, vertex + 2, vertex + 2}, local,
                                membrane.panel(), membrane.normalSign(), vertices));
                        continue;
                    }
                    // A solid triangle needs all three vertices bound to one bone with weights
                    // exactly 1, 0, 0, 0.
                    var bone = batch.skinIndex()[vertex * 4];
                    for (int vertexOffset = 0; vertexOffset < 3; vertexOffset++) {
                        int slot = (vertex + vertexOffset) * 4;
                        if (batch.skinIndex()[slot] != bone || batch.skinWeight()[slot] != 1
                                || batch.skinWeight()[slot + 1] != 0 || batch.skinWeight()[slot + 2] != 0
                                || batch.skinWeight()[slot + 3] != 0) {
                            throw new IllegalStateException("Solid surface must use its actual rigid bone");
                        }
                    }
                    // A merge is tried only when a whole second triangle follows and does not
                    // start on a membrane vertex. On success, the extra increment skips that
                    // triangle.
                    int[] quad = vertex + 5 < count
                            && !membranes.containsKey(key(batch.texture(), vertex + 3))
                            ? merge(batch, vertex) : null;
                    faces.add(new Face(quad == null ? new int[]{vertex, vertex + 1, vertex + 2, vertex + 2} : quad,
                            bone, -1, 1, null));
                    if (quad != null) vertex += 3;
                }
                pages.add(new Page(batch, faces.toArray(Face[]::new)));
            }
            return pages.toArray(Page[]::new);
        } catch (Exception failure) {
            throw new IllegalStateException("Current Tigrex render geometry", failure);
        }
    }

    /**
     * Tries each rotation (start, middle, end) of the first triangle against each rotation of the
     * second. For base 0, vertex 4 gives next 5 and last 3. A match needs the second triangle's
     * edge to repeat end then start exactly. The remaining corner next must share skin and normal
     * with start, giving the quad start, middle, end, next.
     */
    private static int[] merge(Batch batch, int base) {
        for (int first = 0; first < 3; first++) {
            int start = base + first;
            int middle = base + (first + 1) % 3;
            int end = base + (first + 2) % 3;
            for (int vertex = base + 3; vertex < base + 6; vertex++) {
                int next = base + 3 + (vertex - base - 2) % 3;
                int last = base + 3 + (vertex - base - 1) % 3;
                if (same(batch, end, vertex) && same(batch, start, last) && sameBoneNormal(batch, start, next)) {
                    return new int[]{start, middle, end, next};
                }
            }
        }
        return null;
    }

    /**
     * Compares all four skin slots and the normal with exact float equality.
     */
    private static boolean sameBoneNormal(Batch batch, int first, int second) {
        for (int index = 0; index < 4; index++) {
            if (batch.skinIndex()[first * 4 + index] != batch.skinIndex()[second * 4 + index]
                    || batch.skinWeight()[first * 4 + index] != batch.skinWeight()[second * 4 + index]) return false;
        }
        for (int axis = 0; axis < 3; axis++) {
            if (batch.normals()[first * 3 + axis] != batch.normals()[second * 3 + axis]) return false;
        }
        return true;
    }

    /**
     * Two vertices are the same only if skin, normal, position and uv are all exactly equal.
     */
    private static boolean same(Batch batch, int first, int second) {
        if (!sameBoneNormal(batch, first, second)) return false;
        for (int axis = 0; axis < 3; axis++) {
            if (batch.positions()[first * 3 + axis] != batch.positions()[second * 3 + axis]) return false;
        }
        for (int axis = 0; axis < 2; axis++) {
            if (batch.uv()[first * 2 + axis] != batch.uv()[second * 2 + axis]) return false;
        }
        return true;
    }

    /**
     * Texture goes in the high 32 bits and the vertex index in the low bits. A negative vertex
     * index would sign-extend over the texture.
     */
    private static long key(int texture, int vertex) {
        return ((long) texture << 32) | vertex;
    }

    private TigrexRenderGeometry() {
    }
}
