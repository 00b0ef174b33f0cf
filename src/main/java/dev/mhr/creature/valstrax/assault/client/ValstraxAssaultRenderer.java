/*
 * Draws the assault Valstrax as a skinned quad mesh that is read once from JSON and sorted into
 * texture pages. The bone matrices for the frame are combined with the world rotation and the
 * current pose into per-bone scratch arrays. Three passes then read those arrays: the body
 * surface, an optional rage glow over a subset of faces, and an emissive pass on membrane and jet
 * bones. The body-space matrices are also handed to the effect helpers. The static tables depend
 * on each other in declaration order: the mesh first, then sidedness, pages and rage pages. A
 * nested renderer reuses the same mesh for a severed tail.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.client.EntityVertexBatch;
import dev.mhr.client.RigLivingRenderer;
import dev.mhr.creature.valstrax.assault.ValstraxAssault;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.creature.valstrax.assault.ValstraxScale;
import dev.mhr.creature.valstrax.combat.ValstraxTail;
import dev.mhr.creature.valstrax.summoning.ValstraxSummoning;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ValstraxAssaultRenderer extends RigLivingRenderer<ValstraxAssaultEntity> {
    /**
     * One mesh face with exactly four corners, since every draw loop reads vertex and uv indices 0
     * to 3. bone indexes the pose matrix array, and page selects the texture sheet.
     */
    record Quad(int bone, float[][] vertices, float[][] uv, float[] normal, int page) {
    }

    /**
     * modelHash must match the hash in each companion JSON file, which ties sidedness and rage
     * data to this exact quad order.
     */
    record Mesh(Quad[] quads, String[] textures, String modelHash) {
    }

    private record Sides(String modelHash, int[] doubleSided) {
    }

    private record RageSurface(String modelHash, int[] quads) {
    }

    /**
     * Static fields initialise in textual order, so MESH must stay above every table that reads
     * MESH.quads(), or class loading fails with a NullPointerException.
     */
    private static final Mesh MESH = load();
    /**
     * Indexed by quad index. A true entry makes every body and rage pass emit a reversed back face
     * as well.
     */
    private static final boolean[] DOUBLE_SIDED = loadSides();
    private static final ResourceLocation[] TEXTURES = IntStream.range(0, MESH.textures().length)
            .mapToObj(i -> new ResourceLocation("mhr", String.format(Locale.ROOT, "textures/entity/valstrax/v9/page-%02d.png", i)))
            .toArray(ResourceLocation[]::new);
    /**
     * For each texture page, lists in ascending order the indices of the quads on that page. For
     * example, quad pages [0, 1, 0] give [[0, 2], [1]]. A quad whose page is outside the texture
     * range is never drawn.
     */
    private static final int[][] PAGES = IntStream.range(0, TEXTURES.length).mapToObj(p -> IntStream.range(0, MESH.quads().length)
            .filter(i -> MESH.quads()[i].page() == p).toArray()).toArray(int[][]::new);
    private static final ResourceLocation[] RAGE_TEXTURES = IntStream.range(0, TEXTURES.length)
            .mapToObj(page -> new ResourceLocation("mhr", String.format(Locale.ROOT,
                    "textures/entity/valstrax/rage/page-%02d.png", page)))
            .toArray(ResourceLocation[]::new);
    /**
     * Must come after PAGES, because loadRagePages filters it.
     */
    private static final int[][] RAGE_PAGES = loadRagePages();
    /**
     * The batch, the scratch arrays and the two vectors are instance state that every renderRig
     * call overwrites, so one render must finish before the next starts.
     */
    private final EntityVertexBatch batch = new EntityVertexBatch();
    private Matrix4f[] transforms;
    private Matrix4f[] screen;
    private Matrix3f[] normals;
    private boolean[] visible;
    private float[] wear;
    private final Vector3f point = new Vector3f();
    private final Vector3f normal = new Vector3f();

    /**
     * Allocates the per-bone arrays only when the bone count changes, so steady frames reuse them.
     * Every entry is overwritten in renderRig before it is read.
     */
    private void scratch(int count) {
        if (transforms != null && transforms.length == count) return;
        transforms = new Matrix4f[count];
        screen = new Matrix4f[count];
        normals = new Matrix3f[count];
        visible = new boolean[count];
        wear = new float[count];
        for (int i = 0; i < count; i++) {
            transforms[i] = new Matrix4f();
            screen[i] = new Matrix4f();
            normals[i] = new Matrix3f();
        }
    }

    /**
     * A missing resource fails requireNonNull, and any parse error is rethrown as
     * IllegalStateException during class initialisation.
     */
    private static Mesh load() {
        try (var in = ValstraxAssaultRenderer.class.getResourceAsStream("/assets/mhr/geo/valstrax/native_v9.json")) {
            return new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Mesh.class);
        } catch (Exception e) {
            throw new IllegalStateException("Valstrax v9 mesh", e);
        }
    }

    private static boolean[] loadSides() {
        try (var stream = ValstraxAssaultRenderer.class.getResourceAsStream(
                "/assets/mhr/geo/valstrax/native_render_sides.json")) {
            var sides = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(stream),
                    StandardCharsets.UTF_8), Sides.class);
            // Indices in the sidedness file are only meaningful for the exact quad order they were
            // authored against.
            if (!MESH.modelHash().equals(sides.modelHash())) {
                throw new IllegalStateException("Sidedness belongs to a different model");
            }
            var result = new boolean[MESH.quads().length];
            // An out-of-range index throws here and is wrapped by the catch below, as is the hash
            // mismatch above.
            for (var index : sides.doubleSided()) result[index] = true;
            return result;
        } catch (Exception error) {
            throw new IllegalStateException("Valstrax authored surface sides", error);
        }
    }

    private static int[][] loadRagePages() {
        try (var stream = ValstraxAssaultRenderer.class.getResourceAsStream(
                "/assets/mhr/geo/valstrax/native_rage_surface.json")) {
            var surface = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(stream),
                    StandardCharsets.UTF_8), RageSurface.class);
            if (!MESH.modelHash().equals(surface.modelHash())) {
                throw new IllegalStateException("Rage surface belongs to a different model");
            }
            var included = new boolean[MESH.quads().length];
            for (var index : surface.quads()) {
                // Rejects negative and out-of-range indices and any index listed twice, so each
                // rage face is drawn at most once.
                if (index < 0 || index >= included.length || included[index]) {
                    throw new IllegalArgumentException("Invalid rage surface face");
                }
                included[index] = true;
            }
            // Keeps each page's order and drops faces that are not in the rage set. For example,
            // PAGES [[0, 2], [1]] with the set {2} gives [[2], []]. The draw loop skips the empty
            // pages.
            return Arrays.stream(PAGES)
                    .map(indices -> Arrays.stream(indices).filter(index -> included[index]).toArray())
                    .toArray(int[][]::new);
        } catch (Exception error) {
            throw new IllegalStateException("Valstrax source rage surface", error);
        }
    }

    /**
     * Runs on the client mod bus. It registers the effect hooks first, then one renderer per
     * entity type, and the summoning projectile uses the stock thrown-item renderer.
     */
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        ValstraxContactEffects.register();
        ValstraxPartLandingEffects.register();
        event.registerEntityRenderer(ValstraxAssault.ENTITY.get(), ValstraxAssaultRenderer::new);
        event.registerEntityRenderer(ValstraxAssault.ENERGY.get(), ValstraxEnergyRenderer::new);
        event.registerEntityRenderer(ValstraxAssault.TAIL.get(), TailRenderer::new);
        event.registerEntityRenderer(ValstraxSummoning.PROJECTILE.get(), ThrownItemRenderer::new);
    }

    public ValstraxAssaultRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Scaled by the same preview factor as the culling box. renderRig recomputes this value
        // every frame.
        this.f_114477_ = 2.3F * ValstraxScale.FROM_PREVIEW;
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // Hands every page to the texture manager when the renderer is built, before any frame
        // draws.
        for (ResourceLocation page : TEXTURES) textures.m_118506_(page);
        ValstraxWingEffects.preload(textures);
        ValstraxIntakeEffects.preload();
    }

    @Override
    public ResourceLocation m_5478_(ValstraxAssaultEntity entity) {
        // Only the first page is reported. Each draw pass binds its own page through the render
        // type.
        return TEXTURES[0];
    }

    @Override
    public boolean m_5523_(ValstraxAssaultEntity e, Frustum frustum, double x, double y, double z) {
        // Both checks must pass. The bounding box is inflated by 13 preview units so that wings
        // and effects reaching past it are not culled early.
        return e.m_6783_(e.m_20275_(x, y, z))
                && frustum.m_113029_(e.m_20191_().m_82400_(13.0F * ValstraxScale.FROM_PREVIEW));
    }

    @Override
    protected void renderRig(ValstraxAssaultEntity e, float partial,
                             PoseStack stack, MultiBufferSource buffers,
                             int light, float visibilityAlpha, boolean effects) {
        // Drops to 0 while the entity is flying or its corpse is fading, and is restored
        // otherwise.
        this.f_114477_ = e.flying() || e.corpseLifecycle().fading() ? 0.0F
                : 2.3F * ValstraxScale.FROM_PREVIEW;
        float alpha = e.bodyAlpha(partial) * visibilityAlpha;
        // This return comes before the pose push, so the push and pop stay balanced.
        if (alpha <= 0F) return;
        stack.m_85836_();
        // Moves the stack from the entity's interpolated position to the geometry origin, and all
        // bone matrices are applied relative to that origin.
        Vec3 offset = e.geometryOrigin(partial).m_82546_(e.m_20318_(partial));
        stack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        Matrix4f[] bones = e.poseMatrices(partial);
        Matrix4f world = ValstraxAssaultRig.world(Mth.m_14189_(partial, e.f_19859_, e.m_146908_()));
        scratch(bones.length);
        for (int index = 0; index < bones.length; index++) {
            // transforms holds body-space matrices (world rotation times bone pose), and the
            // effect helpers receive exactly these. screen prepends the current pose for vertex
            // output.
            transforms[index].set(world).mul(bones[index]);
            screen[index].set(stack.m_85850_().m_252922_()).mul(transforms[index]);
            // Bone normal matrix from the body-space transform. Each quad normal passes through
            // it, is renormalised, then goes through the pose's 3x3 matrix.
            transforms[index].normal(normals[index]);
            visible[index] = e.visibleBone(index);
            // Broken bones are drawn darker.
            wear[index] = e.brokenBone(index) ? 0.64F : 1F;
        }
        int overlay = OverlayTexture.m_118090_(0F, e.f_20916_ > 0);
        for (int page = 0; page < TEXTURES.length; page++) {
            // The boolean flags partial alpha, so a fully opaque body uses the other surface
            // variant.
            var type = ValstraxSurfaceRenderTypes.surface(TEXTURES[page], alpha < 1F);
            // Reserves 8 vertices per quad, which covers the worst case of a double-sided face: 4
            // front and 4 back.
            batch.begin(buffers.m_6299_(type), type, PAGES[page].length * 8);
            for (int quadIndex : PAGES[page]) {
                var quad = MESH.quads()[quadIndex];
                // Hidden bones skip their quads entirely, including any back face.
                if (!visible[quad.bone()]) continue;
                normals[quad.bone()].transform(normal.set(quad.normal())).normalize();
                stack.m_85850_().m_252943_().transform(normal);
                float shade = wear[quad.bone()];
                batch.face(shade, shade, shade, alpha, overlay, light,
                        normal.x, normal.y, normal.z);
                for (int vertex = 0; vertex < 4; vertex++) {
                    screen[quad.bone()].transformPosition(point.set(quad.vertices()[vertex]));
                    batch.point(point.x, point.y, point.z,
                            quad.uv()[vertex][0], quad.uv()[vertex][1]);
                }
                if (DOUBLE_SIDED[quadIndex]) {
                    batch.face(shade, shade, shade, alpha, overlay, light,
                            -normal.x, -normal.y, -normal.z);
                    // Walking the corners 3 to 0 reverses the winding, and the normal is negated
                    // so the back face is lit as facing away.
                    for (int vertex = 3; vertex >= 0; vertex--) {
                        screen[quad.bone()].transformPosition(point.set(quad.vertices()[vertex]));
                        batch.point(point.x, point.y, point.z,
                                quad.uv()[vertex][0], quad.uv()[vertex][1]);
                    }
                }
            }
            batch.end();
        }
        if (effects) {
            // Rage is scaled by body alpha, so a fading corpse glows less. The intensity is used
            // as grey colour and as alpha, for example 0.4 gives (0.4, 0.4, 0.4, 0.4).
            float rage = e.m_6084_() ? e.rageVisual(partial) * alpha : 0F;
            // Skips the whole rage pass when the glow would be invisible.
            if (rage > 0.001F) {
                for (int page = 0; page < RAGE_TEXTURES.length; page++) {
                    if (RAGE_PAGES[page].length == 0) continue;
                    var type = ValstraxSurfaceRenderTypes.glow(RAGE_TEXTURES[page]);
                    batch.begin(buffers.m_6299_(type), type, RAGE_PAGES[page].length * 8);
                    for (int quadIndex : RAGE_PAGES[page]) {
                        var quad = MESH.quads()[quadIndex];
                        if (!visible[quad.bone()]) continue;
                        normals[quad.bone()].transform(normal.set(quad.normal())).normalize();
                        stack.m_85850_().m_252943_().transform(normal);
                        // Fixed overlay and fixed light, so the glow does not follow the world
                        // lighting.
                        batch.face(rage, rage, rage, rage, OverlayTexture.f_118083_, 0xF000F0,
                                normal.x, normal.y, normal.z);
                        for (int vertex = 0; vertex < 4; vertex++) {
                            screen[quad.bone()].transformPosition(point.set(quad.vertices()[vertex]));
                            batch.point(point.x, point.y, point.z,
                                    quad.uv()[vertex][0], quad.uv()[vertex][1]);
                        }
                        if (DOUBLE_SIDED[quadIndex]) {
                            batch.face(rage, rage, rage, rage, OverlayTexture.f_118083_, 0xF000F0,
                                    -normal.x, -normal.y, -normal.z);
                            for (int vertex = 3; vertex >= 0; vertex--) {
                                screen[quad.bone()].transformPosition(point.set(quad.vertices()[vertex]));
                                batch.point(point.x, point.y, point.z,
                                        quad.uv()[vertex][0], quad.uv()[vertex][1]);
                            }
                        }
                    }
                    batch.end();
                }
            }
            // These helpers get body-space matrices, not screen ones. They draw under the same
            // translated stack, before it is popped.
            ValstraxJetEffects.render(e, partial, stack, buffers, transforms);
            ValstraxIntakeEffects.render(e, partial, stack, buffers, transforms);
            ValstraxDivePressure.render(e, partial, stack, buffers, transforms);
            float film = ValstraxWingEffects.strength(e, partial);
            float jets = ValstraxWingEffects.strength(e, partial, true);
            // The pass runs only if either strength is visible. It reserves 4 vertices per quad
            // because this glow draws front faces only.
            if (Math.max(film, jets) > 0.001F) for (int page = 0; page < TEXTURES.length; page++) {
                var type = ValstraxSurfaceRenderTypes.glow(TEXTURES[page]);
                batch.begin(buffers.m_6299_(type), type, PAGES[page].length * 4);
                for (int quadIndex : PAGES[page]) {
                    var quad = MESH.quads()[quadIndex];
                    String name = ValstraxAssaultRig.INSTANCE.boneName(quad.bone());
                    // The bone name picks the strength: a "membrane:" prefix takes film, a name
                    // containing "_Jet_" takes jets, and anything else stays dark. The colour
                    // ratio is 1 : 0.2 : 0.1, so film 0.5 gives (0.5, 0.1, 0.05, 0.5).
                    float emission = name.startsWith("membrane:") ? film : name.contains("_Jet_") ? jets : 0F;
                    if (emission <= 0.001F || !visible[quad.bone()]) continue;
                    normals[quad.bone()].transform(normal.set(quad.normal())).normalize();
                    stack.m_85850_().m_252943_().transform(normal);
                    batch.face(emission, emission * 0.20F, emission * 0.10F, emission,
                            OverlayTexture.f_118083_, 0xF000F0, normal.x, normal.y, normal.z);
                    for (int vertex = 0; vertex < 4; vertex++) {
                        screen[quad.bone()].transformPosition(point.set(quad.vertices()[vertex]));
                        batch.point(point.x, point.y, point.z, quad.uv()[vertex][0], quad.uv()[vertex][1]);
                    }
                }
                batch.end();
            }
            ValstraxWingEffects.render(e, partial, stack, buffers, transforms);
            ValstraxCombatEffects.render(e, partial, stack, buffers, transforms);
            ValstraxBeamEffects.charge(
                    e, partial, stack, buffers);
        }
        // Pops the pose pushed before the offset translation.
        stack.m_85849_();
    }

    /**
     * Draws only the tail-bone quads of the shared mesh, using matrices that come straight from
     * the tail entity. No world rotation, wear, rage, back faces or effects are applied.
     */
    private static final class TailRenderer extends EntityRenderer<ValstraxTail> {
        private final EntityVertexBatch batch = new EntityVertexBatch();

        TailRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.f_114477_ = 1F;
        }

        @Override
        public ResourceLocation m_5478_(ValstraxTail tail) {
            return TEXTURES[0];
        }

        @Override
        public void m_7392_(ValstraxTail tail, float yaw, float partial,
                            PoseStack stack, MultiBufferSource buffers,
                            int light) {
            float alpha = tail.bodyAlpha(partial);
            // Set before the alpha check, so a fully transparent fading tail still clears this
            // value.
            this.f_114477_ = tail.corpseLifecycle().fading() ? 0F : 1F;
            if (alpha <= 0F) return;
            Matrix4f[] matrices = tail.matrices();
            var rig = ValstraxAssaultRig.INSTANCE;
            // These temporaries are allocated on every call rather than kept as fields.
            Vector3f p = new Vector3f();
            Vector3f n = new Vector3f();
            Matrix4f screen = new Matrix4f();
            Matrix3f normal = new Matrix3f();
            for (int page = 0; page < TEXTURES.length; page++) {
                var type = ValstraxSurfaceRenderTypes.surface(TEXTURES[page], alpha < 1F);
                // 4 vertices per quad is enough because this pass never emits back faces.
                batch.begin(buffers.m_6299_(type), type, PAGES[page].length * 4);
                for (int quadIndex : PAGES[page]) {
                    var quad = MESH.quads()[quadIndex];
                    // The check uses bone indices from the main rig, so tail matrices must share
                    // its bone numbering.
                    if (!rig.tailBone(quad.bone())) continue;
                    screen.set(stack.m_85850_().m_252922_()).mul(matrices[quad.bone()]);
                    matrices[quad.bone()].normal(normal).transform(n.set(quad.normal())).normalize();
                    stack.m_85850_().m_252943_().transform(n);
                    // Full white shade, so broken-bone darkening never applies to the tail.
                    batch.face(1F, 1F, 1F, alpha, OverlayTexture.f_118083_, light, n.x, n.y, n.z);
                    for (int vertex = 0; vertex < 4; vertex++) {
                        screen.transformPosition(p.set(quad.vertices()[vertex]));
                        batch.point(p.x, p.y, p.z, quad.uv()[vertex][0], quad.uv()[vertex][1]);
                    }
                }
                batch.end();
            }
        }
    }
}
