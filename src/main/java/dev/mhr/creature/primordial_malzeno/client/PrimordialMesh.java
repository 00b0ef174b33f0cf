/*
 * Loads the four mesh forms once at class initialization, softens skin weights around the wing-arm
 * joints, and builds one render type per texture page plus a per-vertex membrane lookup. Each
 * instance keeps scratch vectors and skinning matrices that every render call overwrites.
 * Rendering first blends control points from bone matrices and derives one normal per panel. It
 * then moves the control points into the stack's space and builds a skin matrix per bone. Finally
 * it emits every triangle, placing membrane vertices on panels and the rest by weighted skinning.
 */
package dev.mhr.creature.primordial_malzeno.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.client.EntityVertexBatch;
import dev.mhr.creature.primordial_malzeno.PrimordialRig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Skinned mesh renderer for the four Primordial forms.
 *
 * <p>Ordinary vertices are linearly skinned from their bone weights; membrane vertices are placed
 * barycentrically on panels spanned by skinned control points.
 */
public final class PrimordialMesh {
    /**
     * Per-vertex arrays are flat, with three floats per vertex in positions and normals, two in
     * uv, and four bone slots in skinIndex and skinWeight; texture is the page index into the
     * form's render types.
     */
    public record Batch(int texture, float[] positions, float[] normals, float[] uv, int[] skinIndex,
            float[] skinWeight, Integer membraneStart) {}
    /**
     * p holds a bone-local point already multiplied by its weight in p[0..2] and the weight itself
     * in p[3], so transforming it as a 4-vector yields weight times the skinned point.
     */
    public record Term(int b, float[] p) {}
    public record Control(float[] rest, Term[] terms) {}
    /**
     * Only the first three control indices are read, as the triangle that spans the panel.
     */
    public record Panel(int[] controls) {}
    /**
     * Places one batch vertex, identified by texture page and vertex index, on a panel with three
     * barycentric weights; normalSign multiplies the panel normal.
     */
    public record Membrane(int texture, int vertex, int panel, float[] bary, int normalSign) {}
    /**
     * referenceInverse holds one flat matrix per bone, loaded as the inverse bind matrix;
     * alphaMaterials lists texture pages drawn translucent.
     */
    public record Form(String modelHash, float[][] referenceInverse, Batch[] batches,
            Control[] controls, Panel[] panels, Membrane[] membraneVertices, int[] alphaMaterials) {}

    /**
     * The array index is the state passed to render, and each name is also the file and texture
     * folder name.
     */
    private static final String[] NAMES = {"normal", "bloodening", "bloodrage", "bloodlust"};
    private static final Form[] FORMS = new Form[4];
    private static final RenderType[][] TYPES = new RenderType[4][];
    /**
     * For each form, maps a texture page to an array with one slot per batch vertex, holding a
     * Membrane or null for skinned vertices.
     */
    private static final Map<Integer, Membrane[]>[] BINDINGS = new Map[4];

    private record Hinge(int parent, int child, Vector3f pivot, float radius) {}

    /**
     * Blends skin weights between each wing-arm bone and its parent for vertices and control
     * points near the joint, so the hinge bends smoothly instead of creasing.
     */
    private static void softenWingHinges(Form form) {
        // inverse holds the inverse bind matrices and rest their inverses, whose translations give
        // each joint's rest position.
        Matrix4f[] inverse = new Matrix4f[form.referenceInverse.length];
        Matrix4f[] rest = new Matrix4f[inverse.length];
        for (int i = 0; i < inverse.length; i++) {
            inverse[i] = new Matrix4f().set(form.referenceInverse[i]);
            rest[i] = new Matrix4f(inverse[i]).invert();
        }
        ArrayList<Hinge> hinges = new ArrayList<>();
        for (int i = 0; i < rest.length; i++) {
            // Only bones named like L_WingArm_00 through R_WingArm_03 get a hinge; rig names are
            // indexed the same way as referenceInverse.
            if (!PrimordialRig.DATA.names()[i].matches("[LR]_WingArm_0[0-3]")) continue;
            int parent = PrimordialRig.DATA.nativeParents()[i];
            Vector3f pivot = rest[i].getTranslation(new Vector3f());
            float length = pivot.distance(rest[parent].getTranslation(new Vector3f()));
            // The radius is 35% of the bone-to-parent distance clamped to [8, 32]; for example, a
            // length of 50 gives 17.5, a length of 10 gives 8, and a length of 200 gives 32.
            hinges.add(new Hinge(parent, i, pivot,
                    Math.max(8.0f, Math.min(32.0f, length * 0.35f))));
        }
        for (Batch batch : form.batches) for (int v = 0; v < batch.positions.length / 3; v++) {
            Vector3f point = new Vector3f(batch.positions[v * 3],
                    batch.positions[v * 3 + 1], batch.positions[v * 3 + 2]);
            // Duplicate bone slots are merged by summing, and zero weights are left out.
            HashMap<Integer, Float> weights = new HashMap<>();
            for (int j = 0; j < 4; j++) if (batch.skinWeight[v * 4 + j] > 0)
                weights.merge(batch.skinIndex[v * 4 + j], batch.skinWeight[v * 4 + j], Float::sum);
            if (soften(weights, point, hinges)) {
                // Softening can add the parent as a fifth bone, so only the four heaviest are kept
                // and renormalized to sum to 1; unused slots become bone 0 with weight 0.
                List<Map.Entry<Integer, Float>> ordered = weights.entrySet().stream()
                        .sorted(Map.Entry.<Integer, Float>comparingByValue().reversed()).limit(4).toList();
                float total = 0;
                for (var item : ordered) total += item.getValue();
                for (int j = 0; j < 4; j++) {
                    batch.skinIndex[v * 4 + j] = j < ordered.size() ? ordered.get(j).getKey() : 0;
                    batch.skinWeight[v * 4 + j] = j < ordered.size() ?
                            ordered.get(j).getValue() / total : 0;
                }
            }
        }
        // Softened control points get new terms rebuilt from the rest position, in the
        // premultiplied form that render expects.
        for (int i = 0; i < form.controls.length; i++) {
            Control control = form.controls[i];
            HashMap<Integer, Float> weights = new HashMap<>();
            for (Term term : control.terms) weights.merge(term.b, term.p[3], Float::sum);
            Vector3f point = new Vector3f(control.rest);
            if (soften(weights, point, hinges)) {
                ArrayList<Term> terms = new ArrayList<>();
                for (var item : weights.entrySet()) if (item.getValue() > 0) {
                    // Maps the rest point into the bone's local space with its inverse bind
                    // matrix, then scales it by the weight, as Term requires.
                    Vector3f local = inverse[item.getKey()].transformPosition(new Vector3f(point))
                            .mul(item.getValue());
                    terms.add(new Term(item.getKey(), new float[]{local.x, local.y, local.z,
                            item.getValue()}));
                }
                form.controls[i] = new Control(control.rest, terms.toArray(Term[]::new));
            }
        }
    }

    /**
     * Picks the single hinge with the strongest falloff among those whose parent or child already
     * weighs on the point, then pulls both weights toward their mean. For example, radius 20 and
     * distance 10 give t = 0.5, which smoothsteps to 0.5; with parent 0 and child 1, the mean is
     * 0.5, giving parent 0.25 and child 0.75. The parent+child sum is unchanged, and false means
     * the weights are untouched.
     */
    private static boolean soften(Map<Integer, Float> weights, Vector3f point, List<Hinge> hinges) {
        Hinge closest = null;
        float amount = 0;
        for (Hinge hinge : hinges) {
            float parent = weights.getOrDefault(hinge.parent, 0f),
                    child = weights.getOrDefault(hinge.child, 0f);
            if (parent + child <= 0) continue;
            float t = 1 - point.distance(hinge.pivot) / hinge.radius;
            if (t <= 0) continue;
            // Smoothstep, so the effect fades to zero at the radius without a hard edge.
            t = t * t * (3 - 2 * t);
            if (t > amount) {
                closest = hinge;
                amount = t;
            }
        }
        if (closest == null) return false;
        float parent = weights.getOrDefault(closest.parent, 0f), child = weights.getOrDefault(closest.child, 0f);
        float shared = (parent + child) * 0.5f;
        weights.put(closest.parent, parent + (shared - parent) * amount);
        weights.put(closest.child, child + (shared - child) * amount);
        return true;
    }

    static {
        for (int f = 0; f < 4; f++) {
            // Softening happens right after reading, before anything else uses the form's weights
            // or controls.
            FORMS[f] = PrimordialRig.read(
                    "/assets/mhr/geo/primordial_malzeno/" + NAMES[f] + ".json", Form.class);
            Form form = FORMS[f];
            softenWingHinges(form);
            // The page count is the highest texture index plus one, and with no batches it is one.
            int pages = Arrays.stream(form.batches).mapToInt(Batch::texture).max().orElse(0) + 1;
            TYPES[f] = new RenderType[pages];
            BINDINGS[f] = new HashMap<>();
            for (int p = 0; p < pages; p++) {
                // For example, page 3 of the normal form resolves to
                // textures/entity/primordial_malzeno/normal/page-03-128.png.
                ResourceLocation texture = new ResourceLocation("mhr",
                        String.format(Locale.ROOT, "textures/entity/primordial_malzeno/%s/page-%02d-128.png",
                                NAMES[f], p));
                int page = p;
                boolean translucent = Arrays.stream(form.alphaMaterials).anyMatch(value -> value == page);
                TYPES[f][p] = PrimordialSurfaceTypes.surface(texture, translucent);
            }
            for (Batch batch : form.batches)
                BINDINGS[f].put(batch.texture, new Membrane[batch.positions.length / 3]);
            // Membrane entries fill their vertex slots, and every other slot stays null, which
            // render reads as ordinary skinned.
            for (Membrane m : form.membraneVertices)
                BINDINGS[f].get(m.texture)[m.vertex] = m;
        }
    }

    private final EntityVertexBatch output = new EntityVertexBatch();
    private final Vector4f weighted = new Vector4f();
    private final Vector3f point = new Vector3f(), normal = new Vector3f(), edge = new Vector3f();
    private final Vector3f skinPoint = new Vector3f(), skinNormal = new Vector3f();
    /**
     * One control array and one panel normal array per form, sized to that form's controls and
     * panels.
     */
    private final Vector3f[][] controlScratch = new Vector3f[4][];
    private final Vector3f[][] normalScratch = new Vector3f[4][];
    // Inverse-bind matrices are prepared once; the skinning palette is allocated once and
    // overwritten on every render call.
    private final Matrix4f[] skinMatrices = new Matrix4f[PrimordialRig.DATA.names().length];
    private final Matrix3f[] skinNormals = new Matrix3f[skinMatrices.length];
    /**
     * Copies each form's stored inverse bind arrays into Matrix4f objects once, so render does not
     * rebuild them.
     */
    private final Matrix4f[][] inverseBind = new Matrix4f[4][];

    public PrimordialMesh() {
        for (int f = 0; f < 4; f++) {
            controlScratch[f] = vectors(FORMS[f].controls.length);
            normalScratch[f] = vectors(FORMS[f].panels.length);
            inverseBind[f] = new Matrix4f[skinMatrices.length];
            for (int i = 0; i < skinMatrices.length; i++)
                inverseBind[f][i] = new Matrix4f().set(FORMS[f].referenceInverse[i]);
        }
        for (int i = 0; i < skinMatrices.length; i++) {
            skinMatrices[i] = new Matrix4f();
            skinNormals[i] = new Matrix3f();
        }
    }

    private static Vector3f[] vectors(int count) {
        Vector3f[] out = new Vector3f[count];
        for (int i = 0; i < count; i++) out[i] = new Vector3f();
        return out;
    }

    public void render(int state, Matrix4f[] bones, PoseStack stack, MultiBufferSource buffers,
            int light, int overlay, float alpha) {
        // Renders with every bone enabled.
        render(state, bones, stack, buffers, light, overlay, alpha, bone -> true);
    }

    public void render(int state, Matrix4f[] bones, PoseStack stack, MultiBufferSource buffers,
            int light, int overlay, float alpha, IntPredicate enabled) {
        // state must be 0 to 3, and bones must not be longer than the rig's bone count.
        Form form = FORMS[state];
        Vector3f[] controls = controlScratch[state];
        Vector3f[] panelNormals = normalScratch[state];
        // Each control point is the sum of its terms' bone-transformed weighted points, still in
        // model space.
        for (int i = 0; i < controls.length; i++) {
            Vector3f sum = controls[i].zero();
            for (Term t : form.controls[i].terms) {
                float[] p = t.p;
                bones[t.b].transform(weighted.set(p[0], p[1], p[2], p[3]));
                sum.add(weighted.x, weighted.y, weighted.z);
            }
        }
        for (int i = 0; i < panelNormals.length; i++) {
            int[] p = form.panels[i].controls;
            // The panel normal is (c1 − c0) × (c2 − c0), computed before the controls are moved at
            // the next loop.
            Vector3f n = panelNormals[i].set(controls[p[1]]).sub(controls[p[0]])
                    .cross(edge.set(controls[p[2]]).sub(controls[p[0]]));
            // Degenerate or non-finite panels fall back to straight up.
            if (!n.isFinite() || n.lengthSquared() < 1.0e-12) n.set(0, 1, 0);
            else n.normalize();
            stack.m_85850_().m_252943_().transform(n).normalize();
        }
        // Controls are moved into the stack's space in place, so membrane vertices built from them
        // need no further transform.
        for (Vector3f c : controls) stack.m_85850_().m_252922_().transformPosition(c);
        Matrix4f[] matrices = skinMatrices;
        Matrix3f[] normals = skinNormals;
        for (int i = 0; i < bones.length; i++) {
            // Folding the stack matrix into each skin matrix puts skinned vertices in the same
            // space as the transformed controls.
            matrices[i].set(stack.m_85850_().m_252922_()).mul(bones[i]).mul(inverseBind[state][i]);
            // A near-singular matrix has no usable normal matrix, so identity is used instead.
            if (Math.abs(matrices[i].determinant()) > 1.0e-10f) matrices[i].normal(normals[i]);
            else normals[i].identity();
        }
        for (Batch batch : form.batches) {
            RenderType type = TYPES[state][batch.texture];
            Membrane[] bindings = BINDINGS[state].get(batch.texture);
            int count = batch.positions.length / 3;
            // Reserves four vertices per triangle; vertex counts are assumed to be a multiple of
            // three.
            output.begin(buffers.m_6299_(type), type, (count / 3) * 4);
            for (int triangle = 0; triangle < count; triangle += 3) {
                // Each triangle is emitted as a quad whose fourth corner repeats the third.
                // Triangles with too little weight on enabled bones are skipped.
                float allowed = 0;
                // Each vertex's weights normally sum to 1, so allowed ranges 0 to 3, and 1.5 means
                // half the triangle's weight. For example, one fully enabled vertex with two fully
                // disabled ones gives 1.0 and the triangle is skipped. Membrane vertices are
                // judged by their skin weights too.
                for (int v = triangle; v < triangle + 3; v++)
                    for (int j = 0; j < 4; j++) if (enabled.test(batch.skinIndex[v * 4 + j]))
                        allowed += batch.skinWeight[v * 4 + j];
                if (allowed < 1.5f) continue;
                for (int corner = 0; corner < 4; corner++) {
                    int v = triangle + Math.min(corner, 2);
                    if (corner == 3) {
                        // point and normal still hold corner 2's values from the previous
                        // iteration, so the duplicate corner costs nothing to compute.
                        output.vertex(point.x, point.y, point.z, 1, 1, 1, alpha,
                                batch.uv[v * 2], 1 - batch.uv[v * 2 + 1], overlay, light,
                                normal.x, normal.y, normal.z);
                        continue;
                    }
                    Membrane m = bindings[v];
                    if (m != null) {
                        int[] ids = form.panels[m.panel].controls;
                        point.zero();
                        // A membrane vertex is the barycentric blend of its panel's three
                        // controls, which are already in stack space.
                        for (int j = 0; j < 3; j++) point.fma(m.bary[j], controls[ids[j]]);
                        normal.set(panelNormals[m.panel]).mul(m.normalSign);
                    } else {
                        point.zero();
                        normal.zero();
                        // Standard linear blend skinning over up to four bones, skipping zero
                        // weights.
                        for (int j = 0; j < 4; j++) {
                            int boneVertex = v * 4 + j;
                            float w = batch.skinWeight[boneVertex];
                            if (w <= 0) continue;
                            int b = batch.skinIndex[boneVertex];
                            skinPoint.set(batch.positions[v * 3],
                                    batch.positions[v * 3 + 1], batch.positions[v * 3 + 2]);
                            matrices[b].transformPosition(skinPoint);
                            point.fma(w, skinPoint);
                            skinNormal.set(batch.normals[v * 3],
                                    batch.normals[v * 3 + 1], batch.normals[v * 3 + 2]);
                            normals[b].transform(skinNormal);
                            normal.fma(w, skinNormal);
                        }
                        if (!normal.isFinite() || normal.lengthSquared() <= 1.0e-12) normal.set(0, 1, 0);
                        else normal.normalize();
                    }
                    // The v coordinate is flipped as 1 − v.
                    output.vertex(point.x, point.y, point.z, 1, 1, 1, alpha,
                            batch.uv[v * 2], 1 - batch.uv[v * 2 + 1], overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
            output.end();
        }
    }
}
