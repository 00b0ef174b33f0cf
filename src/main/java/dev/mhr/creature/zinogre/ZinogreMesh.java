/*
 * Loads the Zinogre meshes from two gzipped JSON resources with Gson when the class is
 * initialised. Any read error or failed shape check throws IllegalStateException, so class
 * initialisation fails. From the charged pages it then builds CHARGED_SURFACES, keeping only the
 * first copy of each repeated quad.
 */
package dev.mhr.creature.zinogre;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ZinogreMesh {
    /**
     * A quad's corner, uv and normal arrays, its bone index and its element name are kept exactly
     * as loaded.
     */
    public record Quad(int bone, float[][] vertices, float[][] uv, float[] normal, String element) {}
    private record Mesh(Quad[][] pages) {}
    public record Charged(Quad[][] pages, Quad[][] emissive, Set<String> omitted) {}

    public static final Quad[][] PAGES;
    public static final Charged CHARGED;
    /** Charged pages with repeated quads (same bone, corners and normal, across all pages) dropped. */
    public static final Quad[][] CHARGED_SURFACES;

    static {
        try (Reader input = ZinogreAssets.reader("/assets/mhr/geo/zinogre/mesh.json.gz")) {
            PAGES = new Gson().fromJson(input, Mesh.class).pages();
        } catch (Exception error) {
            throw new IllegalStateException("Zinogre mesh", error);
        }
        // Exactly 26 pages are required; any other count aborts loading.
        if (PAGES.length != 26) throw new IllegalStateException("Zinogre must retain 26 original 128px pages");
        try (Reader input = ZinogreAssets.reader("/assets/mhr/geo/zinogre/charged_mesh.json.gz")) {
            CHARGED = new Gson().fromJson(input, Charged.class);
        } catch (Exception error) {
            throw new IllegalStateException("Zinogre charged mesh", error);
        }
        // The charged pages, emissive pages and omitted set must all be non-empty.
        if (CHARGED.pages().length == 0 || CHARGED.emissive().length == 0 || CHARGED.omitted().isEmpty()) {
            throw new IllegalStateException("Incomplete Zinogre charged surfaces");
        }
        // One set spans all pages, so a quad repeated on a later page is dropped there and only
        // its first occurrence survives.
        Set<String> seen = new HashSet<>();
        CHARGED_SURFACES = new Quad[CHARGED.pages().length][];
        for (int page = 0; page < CHARGED.pages().length; ++page) {
            ArrayList<Quad> visible = new ArrayList<>();
            for (Quad quad : CHARGED.pages()[page]) {
                // Corners are sorted so the same four points in another order still match; uv and
                // element are ignored in the key.
                List<String> corners = Arrays.stream(quad.vertices()).map(Arrays::toString).sorted().toList();
                String key = quad.bone() + ":" + corners + ":" + Arrays.toString(quad.normal());
                if (seen.add(key)) visible.add(quad);
            }
            // Each output page keeps its index even if every quad on it was dropped and it ends up
            // empty.
            CHARGED_SURFACES[page] = visible.toArray(Quad[]::new);
        }
    }
    private ZinogreMesh() {}
}
