/*
 * Loads an effect catalog from JSON on resource reload and draws its emitters into
 * FelyneEffectBuffers, either as camera-facing quads or as tinted meshes. Effects are looked up by
 * key, by numeric standard id, or through action cues. The catalog and the texture cache are
 * static and are replaced in the reload listener, so every render reads whatever the last reload
 * parsed. A per-frame particle and vertex budget is scaled by quality and reset by beginFrame.
 * Every quad group is charged to that budget through reserve, so beginFrame must run each frame or
 * drawing stops once the budget fills.
 */
package dev.mhr.creature.felyne.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.felyne.FelyneClientConfig;
import dev.mhr.creature.felyne.FelyneEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FelyneEffects implements net.minecraft.server.packs.resources.ResourceManagerReloadListener {
    /**
     * Each vertex row is read as position at 0-2, texture coordinates at 3-4, RGB multipliers at
     * 5-7 and an alpha multiplier at 8; indices are taken three at a time as triangles.
     */
    static final class Mesh { float[][] vertices; int[] indices; }
    /**
     * One flipbook frame; uv holds min u, min v, max u, max v, as the quad corners read it.
     */
    static final class Pattern { String texture; float[] uv; float[][] cells; }
    /**
     * Filled by Gson from the catalog. appear, keep, vanish, delay and interval are in frames,
     * which are render's ticks times three. An emitter with nodes is drawn by nodes instead of the
     * particle path.
     */
    static final class Emitter {
        String name, mesh, texture;
        float[] position, rotation, scale, color, spread, size;
        float appear, keep, vanish, delay, interval, growth, growthCoef, speed;
        /**
         * burst and cycles start at 1, so an entry that omits them emits one particle per cycle
         * for a single cycle.
         */
        int count, shapeType; int burst = 1, cycles = 1; boolean loop;
            boolean rim, volume, flame, mask, additive;
            float[] rimColor, uvMotion, velocity, velocityRandom; float drag, gravity, velocityDelay;
        Pattern[] patterns; float[][] nodes; int nodeCount; float nodeSize;
    }
    static final class Cue { float start, end; String effect, bone; float[] offset, scale; }
    static final class Catalog {
        Map<String, Emitter[]> effects = Map.of();
        Map<String, Mesh> meshes = Map.of();
        Map<String, Cue[]> actions = Map.of();
        Map<String, String[]> standard = Map.of();
    }

    private static final Cue[] NO_CUES = new Cue[0];
    private static final String[] NO_EFFECTS = new String[0];
    /**
     * Expands each triangle to four vertices by repeating its third corner, so triangles fit a
     * quad-based buffer; this is why a mesh costs indices/3*4 vertices.
     */
    private static final int[] CORNERS = {0, 1, 2, 2};
    private static final float[] ZERO = {0, 0, 0};
    private static final float[] UV = {0, 0, 1, 1};
    private static final java.util.Random RANDOM = new java.util.Random();
    /**
     * Running totals for the current frame, compared with the quality limits by reserve.
     */
    private static int particles, vertices;

    public static int quality() { return FelyneClientConfig.QUALITY.get(); }
    public static void cycleQuality() {
        var spec = FelyneClientConfig.QUALITY;
        // Cycles the setting 0, 1, 2, 0 and persists it.
        spec.set((quality() + 1) % 3);
        spec.save();
    }

    public static void beginFrame() { particles = 0; vertices = 0; }

    static boolean visible(net.minecraft.world.entity.Entity entity) {
        net.minecraft.client.Camera camera = net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109153_();
        // A squared distance below 2304 means within 48 blocks of the camera.
        return entity.m_20238_(camera.m_90583_()) < 2304.0D;
    }

    /**
     * Quality 0 is the low budget, 2 the high one, and any other value the middle.
     */
    private static int particleLimit() { return quality() == 0 ? 128 : quality() == 2 ? 640 : 320; }
    private static int vertexLimit() { return quality() == 0 ? 12000 : quality() == 2 ? 56000 : 28000; }
    /**
     * Refuses once the particle count reaches its limit or the cost would pass the vertex limit;
     * only accepted calls are counted. For example, at quality 1 with 27998 vertices used, a
     * 4-vertex quad is refused.
     */
    private static boolean reserve(int cost) {
        if (particles >= particleLimit() || vertices + cost > vertexLimit()) return false;
        particles++; vertices += cost; return true;
    }

    private static Catalog data = new Catalog();
    private static final Map<String, net.minecraft.resources.ResourceLocation> textures = new HashMap<>();

    @Override public void m_6213_(net.minecraft.server.packs.resources.ResourceManager manager) {
        // Buffers are cleared before parsing so no vertices tied to the old catalog remain. The
        // texture cache is cleared after the new data is assigned. A missing file or a parse error
        // throws, and data then keeps the previous catalog.
        try (var reader = manager.m_213713_(new net.minecraft.resources.ResourceLocation("mhr", "effects/felyne/catalog.json")).orElseThrow().m_215508_()) {
            FelyneEffectBuffers.clear();
            data = new com.google.gson.Gson().fromJson(reader, Catalog.class);
            textures.clear();
        } catch (Exception ex) { throw new IllegalStateException("Unable to load Felyne source effects", ex); }
    }

    /**
     * Gives no cues while the cat is performing; otherwise gives the list for its current action,
     * or none.
     */
    static Cue[] cues(FelyneEntity cat) { return cat.performing() ? NO_CUES : data.actions.getOrDefault(cat.action(), NO_CUES); }

    static void standard(int id, float age, boolean sustained, PoseStack pose, MultiBufferSource buffers, int seed) {
        // Standard effects are keyed by the id's decimal string (300 becomes "300"), and every
        // listed key is rendered with the same time and seed.
        for (String key : data.standard.getOrDefault(Integer.toString(id), NO_EFFECTS)) render(key, age, sustained, pose, buffers, seed);
    }

    static void render(String key, float ticks, boolean sustained, PoseStack pose, MultiBufferSource buffers, int seed) {
        var emitters = data.effects.get(key);
        if (!FelyneEffectBuffers.inWorld() || emitters == null || particles >= particleLimit()) return;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Squared distance of the pose origin from the view origin, read from the matrix
        // translation.
        float distance = matrix.m30() * matrix.m30() + matrix.m31() * matrix.m31() + matrix.m32() * matrix.m32();
        // Beyond 32 units only every fourth burst particle is drawn, and beyond 16 every second;
        // low quality doubles this. For example, 40 units at quality 0 gives a stride of 8.
        int stride = distance > 1024 ? 4 : distance > 256 ? 2 : 1;
        if (quality() == 0) stride *= 2;
        int emitterId = 0;
        for (var e : emitters) {
            int localId = emitterId++;
            float frame = ticks * 3.0F - e.delay; if (frame < 0) continue;
            // life is at least 1, so the interval and the cycle arithmetic never divide by zero.
            float life = Math.max(1.0F, e.appear + e.keep + e.vanish);
            if (e.nodes != null) {
                if (frame < life) nodes(e, frame, life, pose, buffers, seed + localId);
                continue;
            }
            // Without an interval, each cycle starts when the previous one ends. Looping continues
            // only while the caller marks the effect as sustained.
            float interval = e.interval > 0 ? e.interval : life; boolean repeat = e.loop && sustained;
            int batch = Math.max(1, e.burst);
            // newest is the latest cycle started, and oldest is the earliest cycle still alive.
            // For example, at frame 25 with interval 10 and life 18, newest is 2 and oldest is
            // floor(7/10)+1 = 1.
            int newest = (int) (frame / interval), oldest = Math.max(0, (int) Math.floor((frame - life) / interval) + 1);
            // A non-repeating emitter stops starting cycles after `cycles` of them, while the
            // particles it has already spawned age out.
            if (!repeat) newest = Math.min(newest, Math.max(1, e.cycles) - 1);
            // Particles are numbered batch per cycle, and one call draws at most 64 particles
            // counted from the oldest cycle.
            int first = oldest * batch, last = Math.min(newest * batch + batch - 1, oldest * batch + 63);
            for (int n = first; n <= last; n++) {
                // Only bursts are thinned; single-particle emitters ignore the stride.
                if (batch > 1 && Math.floorMod(n, stride) != 0) continue;
                float age = frame - (n / batch) * interval; if (age < 0 || age >= life) continue;
                var sourceMesh = e.mesh.isEmpty() ? null : data.meshes.get(e.mesh);
                int cost = sourceMesh == null ? 4 : sourceMesh.indices.length / 3 * 4;
                // Alpha fades in over appear and out over vanish, and a zero length disables that
                // fade. For example, with appear 10 at age 5, alpha is halved.
                float alpha = e.color[3] * Math.min(1, e.appear == 0 ? 1 : age / e.appear) * Math.min(1, e.vanish == 0 ? 1 : (life - age) / e.vanish);
                // Nearly invisible particles are skipped before they consume budget.
                if (alpha < 0.005F || !reserve(cost)) continue;
                var random = RANDOM;
                // The seed mixes the caller's seed, the emitter index and the particle number, so
                // each particle gets the same spread and velocity jitter on every frame. The order
                // of the nextFloat calls below must stay fixed for this to hold.
                random.setSeed(seed * 31L + localId * 131L + n * 8191L);
                // Every path after this push reaches the matching pop at the end of the loop body.
                pose.m_85836_();
                pose.m_252880_(e.position[0] + (random.nextFloat() - .5F) * e.spread[0],
                        e.position[1] + (random.nextFloat() - .5F) * e.spread[1],
                        e.position[2] + (random.nextFloat() - .5F) * e.spread[2]);
                pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252961_(e.rotation[0]));
                pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252961_(e.rotation[1]));
                pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252961_(e.rotation[2]));
                if (e.velocity != null) {
                    float motionAge = Math.max(0.0F, age - e.velocityDelay), seconds = motionAge / 60.0F;
                    // With drag d per frame, travel is the geometric sum (1-d^age)/(1-d) divided
                    // by 60. For example, d=0.5 at age 2 gives 0.75/0.5/60 = 0.025. Drag of 0 or
                    // near 1 falls back to linear seconds.
                    float travel = e.drag > 0.0F && Math.abs(e.drag - 1.0F) > .0001F
                        ? (1.0F - (float) Math.pow(e.drag, motionAge)) / (1.0F - e.drag) / 60.0F : seconds;
                    float[] v = e.velocity, r = e.velocityRandom == null ? ZERO : e.velocityRandom;
                    pose.m_252880_((v[0] + (random.nextFloat() - .5F) * r[0]) * travel,
                        (v[1] + (random.nextFloat() - .5F) * r[1]) * travel + e.gravity * seconds * seconds * .5F,
                        (v[2] + (random.nextFloat() - .5F) * r[2]) * travel);
                }
                // A growthCoef of 1 grows linearly; otherwise the scale compounds by growthCoef
                // each frame and adds growth times the geometric sum. The clamp keeps the scale
                // between 0.001 and 30.
                float growth = e.growthCoef == 1.0F ? 1.0F + e.growth * age
                    : (float) Math.pow(e.growthCoef, age) + e.growth * (1.0F - (float) Math.pow(e.growthCoef, age)) / (1.0F - e.growthCoef);
                growth = Math.max(0.001F, Math.min(30.0F, growth));
                if (e.mesh.isEmpty()) {
                    // billboard: cancel the accumulated rotation so the quad faces the camera
                    Quaternionf inverse = pose.m_85850_().m_252922_().getUnnormalizedRotation(new Quaternionf()).conjugate();
                    pose.m_252781_(inverse);
                }
                pose.m_85841_(e.scale[0] * e.size[0] * growth, e.scale[1] * e.size[1] * growth, e.scale[2] * e.size[2] * growth);

                // The flipbook frame advances with age times speed and wraps around the pattern
                // list.
                var pattern = e.patterns == null || e.patterns.length == 0 ? null : e.patterns[Math.floorMod((int) (age * e.speed), e.patterns.length)];
                String texture = pattern == null ? e.texture : pattern.texture;
                // Texture locations are cached by path until the next reload.
                var resource = textures.computeIfAbsent(texture, net.minecraft.resources.ResourceLocation::new);
                VertexConsumer out = FelyneEffectBuffers.get(e.additive ? FelyneEffectRenderTypes.glow(resource) : FelyneEffectRenderTypes.translucent(resource));
                if (e.mesh.isEmpty()) {
                    float[] uv = pattern == null ? UV : pattern.uv;
                    vertex(out, pose, -.5F, -.5F, 0, uv[0], uv[3], e.color, alpha);
                    vertex(out, pose, .5F, -.5F, 0, uv[2], uv[3], e.color, alpha);
                    vertex(out, pose, .5F, .5F, 0, uv[2], uv[1], e.color, alpha);
                    vertex(out, pose, -.5F, .5F, 0, uv[0], uv[1], e.color, alpha);
                } else {
                    var mesh = data.meshes.get(e.mesh); float[] color = new float[3];
                    Vector3f normal = new Vector3f(), eye = new Vector3f();
                    if (mesh != null) for (int i = 0; i + 2 < mesh.indices.length; i += 3) for (int corner : CORNERS) {
                        float[] v = mesh.vertices[mesh.indices[i + corner]]; float vertexAlpha = alpha * v[8];
                        color[0] = e.color[0] * v[5]; color[1] = e.color[1] * v[6]; color[2] = e.color[2] * v[7];
                        float u = v[3], uv = v[4];
                        // Rim shading makes faces that point at the camera faint. edge runs from 0
                        // (facing) to 1 (edge-on), so alpha ranges from 0.06 to 0.70 of its value.
                        // UV scrolling by uvMotion per 20 ticks applies only to rim meshes.
                        if (e.rim) {
                            pose.m_85850_().m_252943_().transform(normal.set(v[0], v[1], v[2])).normalize();
                            // The direction from the vertex, in view space, back toward the
                            // camera.
                            pose.m_85850_().m_252922_().transformPosition(eye.set(v[0], v[1], v[2])).negate().normalize();
                            float edge = 1 - Math.abs(normal.dot(eye)); vertexAlpha *= .06F + .64F * edge * edge;
                            if (e.rimColor != null) for (int channel = 0; channel < 3; channel++) color[channel] = color[channel] * (1 - edge) + e.rimColor[channel] * edge;
                            if (e.uvMotion != null) { u += e.uvMotion[0] * ticks / 20; uv += e.uvMotion[1] * ticks / 20; }
                        }
                        vertex(out, pose, v[0], v[1], v[2], u, uv, color, vertexAlpha);
                    }
                }
                pose.m_85849_();
            }
        }
    }

    private static void nodes(Emitter e, float age, float life, PoseStack pose, MultiBufferSource buffers, int seed) {
        if (e.patterns == null || e.patterns.length == 0 || e.nodes.length < 4) return;
        // The four keyframes split life into three segments; capping progress at 2.999 keeps
        // index+1 within 3. Each keyframe holds a centre (0-2), radii (3-5), a colour (6-8) and an
        // alpha (9).
        float progress = Math.min(2.999F, age / life * 3.0F); int index = (int) progress; float t = progress - index;
        float[] a = e.nodes[index], b = e.nodes[index + 1], values = new float[10];
        for (int i = 0; i < 10; i++) values[i] = a[i] + (b[i] - a[i]) * t;
        var pattern = e.patterns[Math.floorMod((int) (age * e.speed), e.patterns.length)]; float[] uv = pattern.uv;
        VertexConsumer out = FelyneEffectBuffers.get(FelyneEffectRenderTypes.glow(textures.computeIfAbsent(pattern.texture, net.minecraft.resources.ResourceLocation::new)));
        pose.m_85836_(); pose.m_252880_(e.position[0], e.position[1], e.position[2]); pose.m_85841_(e.scale[0], e.scale[1], e.scale[2]);
        // turn rotates the spiral by a per-seed offset so separate instances don't line up.
        double turn = (seed & 0xFFFF) * .0001; float[] color = {values[6], values[7], values[8]};
        // Lower quality skips nodes, but y still divides by nodeCount, so the remaining nodes keep
        // covering the whole ellipsoid.
        int stride = quality() == 0 ? 4 : quality() == 1 ? 2 : 1;
        // golden-angle spiral distributes the nodes evenly over an ellipsoid
        for (int n = 0; n < e.nodeCount && reserve(4); n += stride) {
            double y = 1 - 2 * (n + .5) / e.nodeCount, r = Math.sqrt(1 - y * y), theta = n * 2.399963229728653 + turn;
            float x = values[0] + (float) (Math.cos(theta) * r) * values[3], py = values[1] + (float) y * values[4], z = values[2] + (float) (Math.sin(theta) * r) * values[5];
            pose.m_85836_(); pose.m_252880_(x, py, z);
            pose.m_252781_(pose.m_85850_().m_252922_().getUnnormalizedRotation(new Quaternionf()).conjugate());
            float size = e.nodeSize * .5F;
            vertex(out, pose, -size, -size, 0, uv[0], uv[3], color, values[9]); vertex(out, pose, size, -size, 0, uv[2], uv[3], color, values[9]);
            vertex(out, pose, size, size, 0, uv[2], uv[1], color, values[9]); vertex(out, pose, -size, size, 0, uv[0], uv[1], color, values[9]); pose.m_85849_();
        }
        // Pops the emitter-level push made before the loop.
        pose.m_85849_();
    }

    /**
     * Writes one vertex in the pose, with the given colour and uv, no overlay, a fixed light value
     * and an up normal.
     */
    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y, float z, float u, float v, float[] color, float alpha) {
        out.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_85950_(color[0], color[1], color[2], alpha).m_7421_(u, v)
            .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
    }
}
