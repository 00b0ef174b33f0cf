/*
 * Draws the intake-stage effects of ValstraxAssaultEntity from layer data read once from a JSON
 * resource at class load, together with the meshes and texture locations that data names. render
 * picks which effect groups play and at what frame from the entity's stage and sound timing,
 * keeping one State per entity for bone anchors, the loop frame, the completion tail and detached
 * spawn positions. group walks each layer's emission slots and works out each particle's age,
 * opacity and transform. It then sends the particle to a refraction sprite, a cloud of billboards,
 * a mesh or a single billboard, and every vertex goes out through vertex.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.combat.ValstraxEffectMesh;
import dev.mhr.vfx.EffectStateStore;
import dev.mhr.vfx.client.EffectShaderCompatibility;
import dev.mhr.vfx.client.EntityEffectStates;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ValstraxIntakeEffects {
    private record Frame(String texture, float[] uv) {
    }

    /**
     * positions, sizes and colors are keyframe tables read as four points with three segments
     * between them, so each needs at least four rows; colors rows need four channels.
     */
    private record Cloud(int count, float[][] positions, float[][] sizes, float[][] colors, float stretch) {
    }

    /**
     * Filled from JSON. rotation is used as radians directly while Binding.rotation is in degrees;
     * frames must be non-empty because the frame index wraps modulo its length, and capacity must
     * be non-zero for non-attached layers because it is a modulus in the detached key.
     */
    private record Layer(int index, String name, String bone, String mesh, Frame[] frames, Cloud cloud,
                         float[] position, float[] rotation, float[] scale, float[] meshRotation,
                         float[] rotationRange, float spatialScale, float[] size, float[] color,
                         boolean additive, boolean distortion, int capacity, int emitCount, float interval,
                         float delay, boolean once, float appear, float keep, float vanish, boolean hold,
                         boolean attached, float growth, float decay, float[] axisGrowth,
                         float[] axisDecay, float[] velocity, float[] spin, float frameRate) {
    }

    /**
     * anchor is stored with the entity's geometry origin added to its translation, so it stays at
     * a world position while the entity moves.
     */
    private record Detached(int birth, Matrix4f anchor) {
    }

    /**
     * Applied only to layers with an empty bone name, on top of the chest anchor; rotation is
     * given in degrees.
     */
    private record Binding(float[] offset, float[] rotation, float[] scale) {
    }

    private record Data(Map<String, Layer[]> effects, Map<String, Binding> bindings) {
    }

    /**
     * Assigned once in the static initializer below; every render reads it.
     */
    private static final Data DATA;
    /**
     * Keyed by the mesh resource path, so a mesh shared by several layers is parsed once.
     */
    private static final Map<String, ValstraxEffectMesh> MESHES = new HashMap<>();
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    private static final EffectStateStore<ValstraxAssaultEntity, State> STATES =
            EntityEffectStates.create(64);
    private static final float RAD = (float) (Math.PI / 180.0);

    static {
        // Any failure, including a missing resource rejected by requireNonNull or a parse error,
        // becomes an IllegalStateException, so the class fails to initialize.
        try (InputStream in = ValstraxIntakeEffects.class.getResourceAsStream(
                "/assets/mhr/effects/valstrax/intake/events.json")) {
            DATA = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in),
                    StandardCharsets.UTF_8), Data.class);
            for (Layer[] layers : DATA.effects.values()) {
                for (Layer layer : layers) {
                    if (layer.mesh != null && !MESHES.containsKey(layer.mesh)) {
                        try (InputStream mesh = ValstraxIntakeEffects.class.getResourceAsStream(
                                "/" + layer.mesh)) {
                            MESHES.put(layer.mesh, ValstraxEffectMesh.read(new InputStreamReader(
                                    Objects.requireNonNull(mesh), StandardCharsets.UTF_8)));
                        }
                    }
                    for (Frame frame : layer.frames) {
                        TEXTURES.putIfAbsent(frame.texture, new ResourceLocation(frame.texture));
                    }
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax intake source effects", ex);
        }
    }

    /**
     * completionStart at negative infinity means no completion tail is running, because now minus
     * it is infinite and never below 60.
     */
    private static final class State {
        ValstraxAssaultEntity.Stage previous;
        double completionStart = Double.NEGATIVE_INFINITY;
        float completionFrame;
        float loopFrame;
        final Matrix4f completionAnchor = new Matrix4f();
        final Map<String, Detached> detached = new HashMap<>();
        final Map<String, Matrix4f> anchors = new HashMap<>();
        long generation = -1L;
    }

    /**
     * Empty on purpose: calling any static method initializes the class, which runs the static
     * loader above ahead of the first render.
     */
    static void preload() {
    }

    static void render(ValstraxAssaultEntity entity, float partial, PoseStack stack, MultiBufferSource buffers,
                       Matrix4f[] bones) {
        // Returns before any state is touched, so a frozen entity keeps its effect state
        // unchanged.
        if (entity.reviewFrozen()) {
            return;
        }
        // Stored state is dropped as soon as m_6084_ returns false, so nothing carries over to a
        // later render.
        if (!entity.m_6084_()) {
            STATES.remove(entity);
            return;
        }
        ValstraxAssaultEntity.Stage stage = entity.stage();
        boolean active = stage == ValstraxAssaultEntity.Stage.INTAKE_START
                || stage == ValstraxAssaultEntity.Stage.INTAKE
                || stage == ValstraxAssaultEntity.Stage.INTAKE_END
                || stage == ValstraxAssaultEntity.Stage.INTAKE_FAIL;
        // An inactive entity that still has state is let through so a running completion tail can
        // finish or be cleaned up.
        if (!active && !STATES.contains(entity)) {
            return;
        }
        // When defer returns true, the callback re-enters render with the pose, buffers and bone
        // matrices it supplies, and nothing is drawn in this pass.
        if (EffectShaderCompatibility.defer(stack, bones, (pose, late, snapshot) ->
                render(entity, partial, pose, late, snapshot))) {
            return;
        }
        State state = STATES.acquire(entity, entity.m_9236_().m_46467_(), State::new);
        double now = entity.m_9236_().m_46467_() + (double) partial;
        // A new action generation discards detached spawns; the completion timer is kept only when
        // INTAKE_END is the current or previous stage, so a tail that crosses into a new action
        // keeps playing.
        if (state.generation != entity.actionGeneration()) {
            state.detached.clear();
            state.generation = entity.actionGeneration();
            if (stage != ValstraxAssaultEntity.Stage.INTAKE_END && state.previous != ValstraxAssaultEntity.Stage.INTAKE_END) {
                state.completionStart = Double.NEGATIVE_INFINITY;
            }
        }
        Matrix4f anchor = new Matrix4f();
        String source = entity.sourceSoundMotion().toLowerCase(Locale.ROOT);
        // While active, an unresolved Spine_01 anchor skips the whole frame, and state.previous is
        // left unchanged.
        if (active && !ValstraxNativeEffectAnchors.resolve(entity, partial, source, "Spine_01", bones, anchor)) {
            return;
        }
        if (active) {
            // The result of resolve is ignored here, so a bone that fails keeps its previous
            // matrix, or the identity if it was just created.
            for (String bone : new String[]{"Spine_01", "Root", "Neck_00"}) {
                Matrix4f named = state.anchors.computeIfAbsent(bone, k -> new Matrix4f());
                ValstraxNativeEffectAnchors.resolve(entity, partial, source, bone, bones, named);
            }
        }
        // Sound seconds converted to 60-per-second frame units; all group timings below are in
        // these units.
        float frame = entity.sourceSoundSeconds(partial) * 60.0f;
        // The loop starts 95 frames into the start sound: at frame 100 the loop is at frame 5.
        if (stage == ValstraxAssaultEntity.Stage.INTAKE_START && frame >= 95.0f) {
            state.loopFrame = frame - 95.0f;
            group(entity, partial, stack, buffers, state, anchor, "1002_吸気Loop", "1030",
                    state.loopFrame, 100000.0f, true);
        } else if (stage == ValstraxAssaultEntity.Stage.INTAKE) {
            // Advances 3 frames per unit of stage age from 24, so stage age 10 gives loop frame
            // 54.
            state.loopFrame = 24.0f + entity.stageAge(partial) * 3.0f;
            group(entity, partial, stack, buffers, state, anchor, "1002_吸気Loop", "1030",
                    state.loopFrame, 100000.0f, true);
        } else if (stage == ValstraxAssaultEntity.Stage.INTAKE_END) {
            // elapsed runs past duration here, so each layer's last emission time stays fixed at
            // the stored loop frame; no new particles are born while existing ones age and fade,
            // and loop is false so clouds stop cycling.
            group(entity, partial, stack, buffers, state, anchor, "1002_吸気Loop", "1030",
                    state.loopFrame + frame, state.loopFrame, false);
            // completionStart is rewritten on every render with frame at least 15, so the tail
            // below counts from the last such render; the anchor is saved in world space by adding
            // the geometry origin.
            if (frame >= 15.0f) {
                state.completionStart = now;
                state.completionFrame = frame - 15.0f;
                state.completionAnchor.set(anchor);
                var origin = entity.geometryOrigin(partial);
                state.completionAnchor.m30(anchor.m30() + (float) origin.f_82479_)
                        .m31(anchor.m31() + (float) origin.f_82480_)
                        .m32(anchor.m32() + (float) origin.f_82481_);
                group(entity, partial, stack, buffers, state, anchor, "1002_吸気完了Single", "1031",
                        frame - 15.0f, 14.0f, false);
            }
        } else if (stage == ValstraxAssaultEntity.Stage.INTAKE_FAIL) {
            // Three groups are offset in time: the first starts at frame 0, the second at 50 and
            // emits for 4 frames, and the third starts at 60; group skips any with negative
            // elapsed.
            state.completionStart = Double.NEGATIVE_INFINITY;
            group(entity, partial, stack, buffers, state, anchor, "1001_加熱", "1020", frame, 49.0f, false);
            group(entity, partial, stack, buffers, state, anchor, "1001_爆発", "1021", frame - 50.0f, 4.0f, false);
            group(entity, partial, stack, buffers, state, anchor, "1001_余韻", "1022", frame - 60.0f, 99.0f, false);
        } else if (now - state.completionStart < 60.0 && entity.powered()) {
            var origin = entity.geometryOrigin(partial);
            anchor.set(state.completionAnchor).m30(state.completionAnchor.m30() - (float) origin.f_82479_)
                    .m31(state.completionAnchor.m31() - (float) origin.f_82480_)
                    .m32(state.completionAnchor.m32() - (float) origin.f_82481_);
            group(entity, partial, stack, buffers, state, anchor, "1002_吸気完了Single", "1031",
                    state.completionFrame + (float) (now - state.completionStart) * 3.0f, 14.0f, false);
        } else if (!active) {
            STATES.remove(entity);
            return;
        }
        state.previous = stage;
    }

    /**
     * Sum of the geometric series add·(1 + decay + … + decay^(age−1)), which is linear when decay
     * is 1: add 2, decay 0.5, age 2 gives 2·0.75/0.5 = 3.
     */
    private static float accumulated(float add, float decay, float age) {
        return decay == 1.0f ? add * age : add * (1.0f - (float) Math.pow(decay, age)) / (1.0f - decay);
    }

    /**
     * Fades in over appear, stays at full for keep, then fades out over vanish. With appear 5,
     * keep 10 and vanish 5, age 17 gives end 15 and opacity 1 − 2/5 = 0.6. A hold layer moves end
     * up to the age, so it stays at full until elapsed passes duration.
     */
    private static float opacity(Layer layer, float age, float elapsed, float duration) {
        if (age < 0.0f) {
            return 0.0f;
        }
        float appear = layer.appear == 0.0f ? 1.0f : Mth.m_14036_(age / layer.appear, 0.0f, 1.0f);
        float end = layer.appear + layer.keep;
        if (layer.hold) {
            end = Math.max(end, age - Math.max(0.0f, elapsed - duration));
        }
        return age <= end ? appear : layer.vanish <= 0.0f ? 0.0f
                : appear * Mth.m_14036_(1.0f - (age - end) / layer.vanish, 0.0f, 1.0f);
    }

    private static void group(ValstraxAssaultEntity entity, float partial, PoseStack stack,
                              MultiBufferSource buffers, State state, Matrix4f chest, String group,
                              String binding, float elapsed, float duration, boolean loop) {
        if (elapsed < 0.0f) {
            return;
        }
        Binding b = DATA.bindings.get(binding);
        for (Layer layer : DATA.effects.get(group)) {
            // Emission time is capped at duration, so once elapsed exceeds it the newest birth
            // index stops growing.
            float last = Math.min(elapsed, duration) - layer.delay;
            if (last < 0.0f) {
                continue;
            }
            // A once layer has only birth 0; otherwise births happen every interval, so last 25
            // with interval 10 gives newest 2.
            int newest = layer.once ? 0 : (int) (last / layer.interval);
            // A cloud layer draws one instance because that instance already holds cloud.count
            // points; other layers draw at most 6 instances, both capped by capacity.
            int count = Math.min(layer.capacity, layer.cloud != null ? 1 : 6);
            for (int slot = 0; slot < count; ++slot) {
                // Consecutive groups of emitCount slots share one birth: with emitCount 2, slots 0
                // and 1 use newest, and slots 2 and 3 use newest − 1.
                int birth = newest - slot / Math.max(1, layer.emitCount);
                if (birth < 0 || layer.once && slot >= layer.emitCount) {
                    continue;
                }
                float age = elapsed - layer.delay - birth * layer.interval;
                float alpha = opacity(layer, age, elapsed, duration)
                        * entity.bodyAlpha(partial) * layer.color[3];
                if (alpha < 0.002f) {
                    continue;
                }
                // Layers with a named bone use that bone's anchor, or the chest when it is
                // unknown; the matrix is copied because it is modified below.
                Matrix4f anchor = new Matrix4f(layer.bone.isEmpty() ? chest
                        : state.anchors.getOrDefault(layer.bone, chest)).scale(4.0f, 4.0f, -4.0f);
                if (layer.bone.isEmpty()) {
                    anchor.translate(b.offset[0], b.offset[1], b.offset[2])
                            .rotateXYZ(b.rotation[0] * RAD, b.rotation[1] * RAD, b.rotation[2] * RAD)
                            .scale(b.scale[0], b.scale[1], b.scale[2]);
                }
                // Layer rotation is applied as radians as given, unlike the binding's degrees.
                anchor.translate(layer.position[0], layer.position[1], layer.position[2])
                        .rotateXYZ(layer.rotation[0], layer.rotation[1], layer.rotation[2])
                        .scale(layer.scale[0], layer.scale[1], layer.scale[2]);
                // Non-attached particles are pinned to where they were born. The first time a
                // birth is seen for a key, its anchor is saved with the origin added; later frames
                // subtract the current origin. Keys reuse slots modulo capacity, and a changed
                // birth number replaces the stale entry.
                if (!layer.attached) {
                    String key = group + ":" + layer.index + ":" +
                            Math.floorMod(birth, layer.capacity) + ":" +
                            slot % Math.max(1, layer.emitCount);
                    Detached saved = state.detached.get(key);
                    var origin = entity.geometryOrigin(partial);
                    Matrix4f stored = saved == null ? null : saved.anchor;
                    if (saved == null || saved.birth != birth) {
                        stored = new Matrix4f(anchor).m30(anchor.m30() + (float) origin.f_82479_)
                                .m31(anchor.m31() + (float) origin.f_82480_)
                                .m32(anchor.m32() + (float) origin.f_82481_);
                        state.detached.put(key, new Detached(birth, stored));
                    }
                    anchor.set(stored).m30(stored.m30() - (float) origin.f_82479_)
                            .m31(stored.m31() - (float) origin.f_82480_)
                            .m32(stored.m32() - (float) origin.f_82481_);
                }
                // Each axis is base size plus shared growth plus its own axis growth, floored at
                // 0.001 so the scale never reaches zero or goes negative.
                Vector3f size = new Vector3f();
                float growth = accumulated(layer.growth, layer.decay, age);
                for (int k = 0; k < 3; ++k) {
                    size.setComponent(k, Math.max(0.001f, layer.size[k] + growth +
                            accumulated(layer.axisGrowth[k], layer.axisDecay[k], age)));
                }
                // Velocity is applied per 60 age units. Each axis rotation is base plus spin times
                // age plus up to ±rotationRange, taken from a random value seeded by particle
                // index, axis and layer, so it stays the same from frame to frame.
                Matrix4f transform = new Matrix4f(anchor)
                        .translate(layer.velocity[0] * age / 60.0f, layer.velocity[1] * age / 60.0f,
                                layer.velocity[2] * age / 60.0f)
                        .rotateXYZ(layer.meshRotation[0] + layer.spin[0] * age +
                                layer.rotationRange[0] * random(birth * Math.max(1, layer.emitCount) +
                                        slot % Math.max(1, layer.emitCount), 0, layer.index),
                                layer.meshRotation[1] + layer.spin[1] * age +
                                        layer.rotationRange[1] * random(birth * Math.max(1, layer.emitCount) +
                                                slot % Math.max(1, layer.emitCount), 1, layer.index),
                                layer.meshRotation[2] + layer.spin[2] * age +
                                        layer.rotationRange[2] * random(birth * Math.max(1, layer.emitCount) +
                                                slot % Math.max(1, layer.emitCount), 2, layer.index))
                        .scale(size).scale(layer.spatialScale);
                // floorMod wraps the frame index, so animations repeat, and a negative product
                // still lands in range.
                Frame frame = layer.frames[Math.floorMod((int) (age * layer.frameRate), layer.frames.length)];
                ResourceLocation texture = TEXTURES.get(frame.texture);
                // Distortion layers go to the refraction sprite with only the transform's
                // translation and scale and are never written to the buffers.
                if (layer.distortion) {
                    Vector3f at = transform.getTranslation(new Vector3f());
                    Vector3f scale = transform.getScale(new Vector3f());
                    ValstraxIntakeRefraction.sprite(stack, texture, frame.uv, at,
                            scale.x, scale.y, alpha);
                    continue;
                }
                VertexConsumer out = buffers.m_6299_(layer.additive
                        ? ValstraxEffectRenderTypes.glow(texture)
                        : ValstraxEffectRenderTypes.smoke(texture));
                if (layer.cloud != null) {
                    Cloud cloud = layer.cloud;
                    // life is at least 1 to avoid dividing by zero. Looping clouds offset each
                    // point's phase evenly over life, while non-looping ones clamp u below 1 so
                    // segment never exceeds 2.
                    float life = Math.max(1.0f, layer.appear + layer.keep + layer.vanish);
                    for (int n = 0; n < cloud.count; ++n) {
                        float u = loop ? ((age + n * life / cloud.count) % life) / life
                                : Mth.m_14036_(age / life, 0.0f, 0.99999f);
                        // u spread over three segments: u 0.5 gives t 1.5, segment 1 and blend 0.5
                        // between keyframes 1 and 2.
                        float t = u * 3.0f;
                        int segment = Math.min(2, (int) t);
                        float f = t - segment;
                        Vector3f at = new Vector3f();
                        float[] color = new float[4];
                        for (int k = 0; k < 4; ++k) {
                            // RGB is the keyframe colour tinted by the layer colour; alpha comes
                            // from the keyframes alone.
                            color[k] = (k < 3 ? layer.color[k] : 1.0f) * Mth.m_14179_(f, cloud.colors[segment][k],
                                    cloud.colors[segment + 1][k]);
                        }
                        // Keyframe position plus half the keyframe size times a random value in
                        // −1..1, fixed for each point n.
                        for (int k = 0; k < 3; ++k) {
                            at.setComponent(k, Mth.m_14179_(f, cloud.positions[segment][k],
                                    cloud.positions[segment + 1][k]) + Mth.m_14179_(f, cloud.sizes[segment][k],
                                    cloud.sizes[segment + 1][k]) * random(n, k, layer.index) * 0.5f);
                        }
                        anchor.transformPosition(at);
                        // Billboard size follows the anchor's scale, not the per-particle size
                        // growth.
                        Vector3f scale = anchor.getScale(new Vector3f());
                        billboard(stack, out, frame, at, scale.x * layer.size[0],
                                scale.y * (layer.size[1] + cloud.stretch), color,
                                alpha * color[3] * (loop ? Mth.m_14036_(u * 8.0f, 0.0f, 1.0f) *
                                        Mth.m_14036_((1.0f - u) * 8.0f, 0.0f, 1.0f) : 1.0f));
                    }
                } else if (layer.mesh != null) {
                    ValstraxEffectMesh mesh = MESHES.get(layer.mesh);
                    Vector3f at = new Vector3f();
                    // Each triangle is written as four vertices by repeating its third index, so
                    // it fills a quad slot.
                    for (int i = 0; i < mesh.indices().length; i += 3) {
                        for (int corner = 0; corner < 4; ++corner) {
                            int v = mesh.indices()[i + Math.min(corner, 2)];
                            transform.transformPosition(at.set(mesh.positions()[v]));
                            // Alpha uses the mesh's vertex alpha when present; for spatialScale
                            // below 1, vertices fade toward v = 1: full up to v 0.875 and zero at
                            // v 1 or more.
                            vertex(stack, out, at.x, at.y, at.z, mesh.uv()[v][0], mesh.uv()[v][1],
                                    layer.color, alpha * (mesh.colors() == null ? 1.0f : mesh.colors()[v][3]) *
                                            (layer.spatialScale < 1.0f ?
                                                    Mth.m_14036_((1.0f - mesh.uv()[v][1]) * 8.0f, 0.0f, 1.0f)
                                                    : 1.0f));
                        }
                    }
                } else {
                    // A plain billboard uses only the transform's translation and scale.
                    Vector3f at = transform.getTranslation(new Vector3f());
                    Vector3f scale = transform.getScale(new Vector3f());
                    billboard(stack, out, frame, at, scale.x, scale.y, layer.color, alpha);
                }
            }
        }
    }

    /**
     * Deterministic hash of point, axis and layer; the low 16 bits (0..65535) divided by 32767.5,
     * minus 1, give a value from −1 to 1.
     */
    private static float random(int n, int axis, int layer) {
        int x = n * 73428767 + axis * 912931 + layer * 19349663;
        x = (x ^ (x >>> 16)) * 73244475;
        return (x & 0xFFFF) / 32767.5f - 1.0f;
    }

    /**
     * Pushes the pose, moves to the point and rotates it by the orientation from m_253208_. It
     * then writes a quad of half-size sx by sy and pops the pose so the caller's stack is
     * unchanged.
     */
    private static void billboard(PoseStack stack, VertexConsumer out, Frame frame, Vector3f at,
                                  float sx, float sy, float[] color, float alpha) {
        stack.m_85836_();
        stack.m_252880_(at.x, at.y, at.z);
        stack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        for (int i = 0; i < 4; ++i) {
            boolean right = i == 1 || i == 2;
            boolean top = i >= 2;
            // uv[0] and uv[2] are the left and right u values, and uv[1] and uv[3] are the top and
            // bottom v values.
            vertex(stack, out, right ? sx : -sx, top ? sy : -sy, 0.0f,
                    frame.uv[right ? 2 : 0], frame.uv[top ? 1 : 3], color, alpha);
        }
        stack.m_85849_();
    }

    /**
     * Writes one vertex through the current pose with the given colour and alpha, a fixed light
     * value and an upward normal.
     */
    private static void vertex(PoseStack stack, VertexConsumer out, float x, float y, float z,
                               float u, float v, float[] color, float alpha) {
        out.m_252986_(stack.m_85850_().m_252922_(), x, y, z)
                .m_85950_(color[0], color[1], color[2], alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(stack.m_85850_().m_252943_(), 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }
}
