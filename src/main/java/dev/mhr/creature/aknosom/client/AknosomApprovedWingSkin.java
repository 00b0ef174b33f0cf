/*
 * Loads a JSON description of the wing surface and deforms it each frame. The surface is a set of
 * control points, each a weighted blend of bone-local positions, plus quads sorted into eight
 * pages. load gathers the skeleton's bone names and passes them, with the model hash, to read.
 * read rejects any mismatch in header, bone order, weights, indices or UVs before building the
 * instance. After loading, sample turns per-bone matrices into control point positions in a buffer
 * the instance owns, and faces returns a page's quads, whose corners index into that buffer.
 */
package dev.mhr.creature.aknosom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.creature.aknosom.AknosomAssets;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AknosomApprovedWingSkin {
    /**
     * One bone's share of a control point: the point in that bone's local space and its blend
     * weight.
     */
    private record Term(int bone, float weight, Vector3f local) {}

    /**
     * A quad of the named element: controls holds four indices into the control points, and uv
     * holds one (u, v) pair in [0, 1] per corner, in the same order.
     */
    public record Face(String element, int page, int[] controls, float[][] uv) {}

    private final Term[][] controls;
    private final Face[][] pages;
    private final Set<String> replaced;
    /**
     * Output of sample, with one vector per control row, allocated once and overwritten on every
     * call.
     */
    private final Vector3f[] points;
    /**
     * Scratch vector reused for every term, so sampling allocates nothing.
     */
    private final Vector3f temporary = new Vector3f();

    private AknosomApprovedWingSkin(
            Term[][] controls, Face[][] pages, Set<String> replaced) {
        this.controls = controls;
        this.pages = pages;
        this.replaced = Set.copyOf(replaced);
        this.points = new Vector3f[controls.length];
        for (int index = 0; index < points.length; index += 1) {
            points[index] = new Vector3f();
        }
    }

    public static AknosomApprovedWingSkin load() {
        // Names go in skeleton index order because read compares them position by position with
        // bone_names. That keeps term bone indices aligned with the matrix array given to sample.
        String[] names = new String[AknosomAssets.SKELETON.size()];
        for (int index = 0; index < names.length; index += 1) {
            names[index] = AknosomAssets.SKELETON.bone(index).name();
        }
        try (Reader reader = AknosomAssets.reader(
                "/assets/mhr/geo/aknosom/approved-wing-skin.json")) {
            return read(reader, AknosomAssets.MODEL_SHA256, names);
        } catch (Exception error) {
            throw new IllegalStateException(
                    "Selected Aknosom wing skin cannot be loaded", error);
        }
    }

    public static AknosomApprovedWingSkin read(
            Reader reader, String modelHash, String[] names) {
        JsonObject value = JsonParser.parseReader(reader).getAsJsonObject();
        if (!value.get("schema").getAsString().equals(
                "mhr-aknosom-approved-wing-skin-v1")
                || !value.get("model_sha256").getAsString().equals(modelHash)
                || !value.get("culling").getAsString().equals(
                "front_faces_separate_front_back_uv")) {
            throw new IllegalArgumentException("Aknosom wing model/basis mismatch");
        }
        JsonArray boneNames = value.getAsJsonArray("bone_names");
        if (boneNames.size() != names.length) {
            throw new IllegalArgumentException("Wing bone count mismatch");
        }
        for (int index = 0; index < names.length; index += 1) {
            if (!boneNames.get(index).getAsString().equals(names[index])) {
                throw new IllegalArgumentException("Wing bone order mismatch");
            }
        }
        JsonArray rows = value.getAsJsonArray("controls");
        // Between 1 and 4096 control rows are accepted. The row count sets the valid range for
        // face corner indices and the size of the sample buffer.
        if (rows.isEmpty() || rows.size() > 4096) {
            throw new IllegalArgumentException("Wing control count invalid");
        }
        Term[][] controls = new Term[rows.size()][];
        for (int index = 0; index < rows.size(); index += 1) {
            JsonArray terms = rows.get(index).getAsJsonObject()
                    .getAsJsonArray("terms");
            // A row names each bone at most once, so it can hold no more terms than there are
            // bones.
            if (terms.isEmpty() || terms.size() > names.length) {
                throw new IllegalArgumentException("Wing terms invalid");
            }
            controls[index] = new Term[terms.size()];
            float total = 0.0F;
            HashSet<Integer> owners = new HashSet<>();
            for (int termIndex = 0; termIndex < terms.size(); termIndex += 1) {
                JsonObject term = terms.get(termIndex).getAsJsonObject();
                int bone = term.get("bone").getAsInt();
                float weight = term.get("weight").getAsFloat();
                JsonArray point = term.getAsJsonArray("local");
                // owners.add returns false on a repeated bone in the same row. Each weight must be
                // finite and lie in (0, 1].
                if (bone < 0 || bone >= names.length || !owners.add(bone)
                        || !Float.isFinite(weight) || weight <= 0.0F
                        || weight > 1.0F || point.size() != 3) {
                    throw new IllegalArgumentException("Wing weight/local point invalid");
                }
                Vector3f local = new Vector3f(
                        point.get(0).getAsFloat(),
                        point.get(1).getAsFloat(),
                        point.get(2).getAsFloat());
                if (!local.isFinite()) {
                    throw new IllegalArgumentException("Nonfinite wing point");
                }
                controls[index][termIndex] = new Term(bone, weight, local);
                total += weight;
            }
            // Weights must sum to 1 within 0.0001. For example, 0.25 and 0.75 pass, but 0.5 and
            // 0.49 are 0.01 short and fail, so sample never scales a point.
            if (Math.abs(total - 1.0F) > 0.0001F) {
                throw new IllegalArgumentException("Wing weights not normalized");
            }
        }
        HashSet<String> replaced = new HashSet<>();
        // This set drives replaces and the coverage check below, and listing an element twice is
        // an error.
        for (JsonElement identity : value.getAsJsonArray("replaced_elements")) {
            if (!replaced.add(identity.getAsString())) {
                throw new IllegalArgumentException("Duplicate wing replacement");
            }
        }
        // Raw list array because generic arrays cannot be created; only pages 0 to 7 are accepted.
        List<Face>[] byPage = new List[8];
        for (int page = 0; page < byPage.length; page += 1) {
            byPage[page] = new ArrayList<>();
        }
        HashSet<String> used = new HashSet<>();
        JsonArray faces = value.getAsJsonArray("faces");
        for (JsonElement element : faces) {
            JsonObject face = element.getAsJsonObject();
            int page = face.get("page").getAsInt();
            String identity = face.get("element").getAsString();
            JsonArray faceControls = face.getAsJsonArray("controls");
            JsonArray faceUv = face.getAsJsonArray("uv");
            // A face must belong to a listed replaced element and have exactly four corners and
            // four UV pairs.
            if (page < 0 || page >= byPage.length
                    || !replaced.contains(identity)
                    || faceControls.size() != 4
                    || faceUv.size() != 4) {
                throw new IllegalArgumentException("Wing face identity/count invalid");
            }
            int[] active = new int[4];
            float[][] coordinates = new float[4][2];
            for (int corner = 0; corner < 4; corner += 1) {
                active[corner] = faceControls.get(corner).getAsInt();
                JsonArray uv = faceUv.get(corner).getAsJsonArray();
                if (active[corner] < 0 || active[corner] >= controls.length
                        || uv.size() != 2) {
                    throw new IllegalArgumentException("Wing corner invalid");
                }
                for (int axis = 0; axis < 2; axis += 1) {
                    coordinates[corner][axis] = uv.get(axis).getAsFloat();
                    if (!Float.isFinite(coordinates[corner][axis])
                            || coordinates[corner][axis] < 0.0F
                            || coordinates[corner][axis] > 1.0F) {
                        throw new IllegalArgumentException("Wing UV invalid");
                    }
                }
            }
            byPage[page].add(new Face(identity, page, active, coordinates));
            used.add(identity);
        }
        // Every face element is already known to be replaced, so equal sets mean each replaced
        // element got at least one face. An empty face list is refused.
        if (!used.equals(replaced) || used.isEmpty()) {
            throw new IllegalArgumentException("Wing coverage incomplete");
        }
        Face[][] pages = new Face[byPage.length][];
        for (int page = 0; page < pages.length; page += 1) {
            pages[page] = byPage[page].toArray(Face[]::new);
        }
        return new AknosomApprovedWingSkin(controls, pages, replaced);
    }

    public boolean replaces(String element) {
        return replaced.contains(element);
    }

    /**
     * Only pages 0 to 7 exist; any other index throws from the array access.
     */
    public Face[] faces(int page) {
        return pages[page];
    }

    public int controlCount() {
        return controls.length;
    }

    public Vector3f[] sample(Matrix4f[] matrices) {
        // At least 155 matrices are required whatever the bone count; term bone indices were only
        // checked against the bone count at load.
        if (matrices.length < 155) {
            throw new IllegalArgumentException("Wing matrix count mismatch");
        }
        for (int index = 0; index < points.length; index += 1) {
            // Each point is the weighted sum of its terms' local points moved by their bone
            // matrices. For example, weights 0.25 and 0.75 with moved points (0,0,0) and (4,0,0)
            // give (3,0,0).
            Vector3f out = points[index].zero();
            for (Term term : controls[index]) {
                matrices[term.bone].transformPosition(temporary.set(term.local));
                out.fma(term.weight, temporary);
            }
            if (!out.isFinite()) {
                throw new IllegalStateException("Nonfinite animated wing surface");
            }
        }
        // The same array and vectors come back on every call, so callers must use or copy them
        // before the next sample.
        return points;
    }
}
