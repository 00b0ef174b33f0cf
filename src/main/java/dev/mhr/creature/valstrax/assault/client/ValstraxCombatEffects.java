/*
 * Draws Valstrax combat effects from bundled JSON tables as billboard quads and transformed
 * meshes. The static initializer loads every table, mesh and texture location once. shell() works
 * from a shell's age alone and keeps no state. render() and renderMotion() follow the clip playing
 * on an assault entity: they look up its timed events and keep per-entity particle slots, so
 * detached particles stay where they were born. Both paths work out each layer's repeating births,
 * ages, fade and growth. They then send positions to drawBillboard or drawMesh, and both of those
 * write vertices through emit.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxEffectMesh;
import dev.mhr.vfx.EffectAnchor;
import dev.mhr.vfx.EffectStateStore;
import dev.mhr.vfx.client.EffectQuality;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ValstraxCombatEffects {
    /**
     * uv is read as left u, top v, right u, bottom v (indices 0 to 3) by drawBillboard.
     */
    private record Frame(String texture, float[] uv) {}
    /**
     * Each array is indexed by keyframe first, and the interpolation reads channel + 1 with
     * channel up to 2, so each table needs four keyframes.
     */
    private record Cloud(int count, float[][] positions, float[][] sizes, float[][] colors, float stretch) {}

    /**
     * index seeds randomSigned, so it keeps a layer's scatter fixed even after the charge layers
     * are re-sorted. capacity is how many births stay alive at once, with a new birth every
     * interval frames. The layer's rotation angles are used directly as radians.
     */
    private record Layer(int index, String bone, String mesh, Frame[] frames, float[] position, float[] rotation,
                         float[] scale, float[] meshRotation, float[] size, float[] color, boolean additive,
                         int capacity, float interval, float delay, boolean once, float appear, float keep,
                         float vanish, boolean hold, boolean attached, float growth, float decay, float[] velocity,
                         float frameRate, Cloud cloud, int emitCount, float[] axisGrowth, float[] axisDecay,
                         float[] spread, float[] spreadRotation, int firstFrame, boolean cycleFrames) {}

    /**
     * start and end are frame times measured in the same units as the playback frame. Unlike layer
     * rotations, rotation here is in degrees and is converted with RAD.
     */
    private record Event(String effect, float start, float end, String bone, float[] offset, float[] rotation,
                         float[] scale, int relation) {}

    /**
     * effects maps an effect id to its layers, and clips maps a lower-case motion name to the
     * events it triggers.
     */
    private record Data(Map<String, Layer[]> effects, Map<String, Event[]> clips) {}

    private static final Data DATA = read("assets/mhr/effects/valstrax/motion/events.json", Data.class);
    /**
     * Powered-shell effects are merged into this table below, and all of its effects are then
     * copied into DATA, so shell() can look up any shell profile there.
     */
    private static final Data SHELLS = read("assets/mhr/effects/valstrax/motion/shell_events.json", Data.class);
    private static final Map<String, ValstraxEffectMesh> MESHES = new HashMap<>();
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    private static final EffectStateStore<ValstraxAssaultEntity, State> STATES = EntityEffectStates.create(64);
    private static final EffectStateStore<ValstraxAssaultEntity, State> RELEASES = EntityEffectStates.create(64);
    private static final float SOURCE_TO_MODEL = 4.0F;
    private static final float RAD = 0.017453292F;
    private static final int DRAW_BUDGET = 96;
    /**
     * Shared scratch buffer for transformed mesh positions. It only grows, to three floats per
     * vertex of the largest mesh drawn so far.
     */
    private static float[] vertices = new float[0];

    static {
        Data shell = read("assets/mhr/effects/valstrax/intake/powered_shell.json", Data.class);
        // The order matters: SHELLS must receive the powered-shell effects before DATA copies
        // SHELLS.
        SHELLS.effects.putAll(shell.effects);
        DATA.effects.putAll(SHELLS.effects);

        Data roarData = read("assets/mhr/effects/valstrax/roar/events.json", Data.class);
        DATA.effects.putAll(roarData.effects);
        // A clip present in both tables keeps its existing events first, followed by the roar
        // events appended after them.
        roarData.clips.forEach((clip, roars) -> DATA.clips.merge(clip, roars, (left, right) -> {
            Event[] merged = java.util.Arrays.copyOf(left, left.length + right.length);
            System.arraycopy(right, 0, merged, left.length, right.length);
            return merged;
        }));

        // Draw order for the charge effect: coloured additive one-shot billboards first, then meshes, then the rest.
        var chargeLayers = DATA.effects.get("0014");
        // Arrays.sort on objects is stable, so layers keep their relative order within each group.
        // Sorting happens before any State is built, so particle slots indexed by layer position
        // match this order.
        if (chargeLayers != null) java.util.Arrays.sort(chargeLayers, java.util.Comparator.comparingInt(l ->
            l.once && l.additive && l.mesh == null && (l.color[0] > 0.0F || l.color[1] > 0.0F || l.color[2] > 0.0F) ? 0
                : l.mesh != null ? 1 : 2));

        // Meshes and textures are loaded eagerly for every layer, so drawMesh and the render types
        // can rely on map lookups. A missing or unreadable mesh fails class initialisation with
        // IllegalStateException.
        for (Layer[] layers : DATA.effects.values()) {
            for (Layer layer : layers) {
                if (layer.mesh != null) {
                    MESHES.computeIfAbsent(layer.mesh, path -> {
                        try (InputStream stream = ValstraxCombatEffects.class.getResourceAsStream("/" + path)) {
                            return ValstraxEffectMesh.read(new InputStreamReader(Objects.requireNonNull(stream),
                                    StandardCharsets.UTF_8));
                        } catch (Exception exception) {
                            throw new IllegalStateException("Valstrax motion mesh " + path, exception);
                        }
                    });
                }
                for (Frame frame : layer.frames) TEXTURES.computeIfAbsent(frame.texture, ResourceLocation::new);
            }
        }
    }

    static void preloadShellTextures(net.minecraft.client.renderer.texture.TextureManager textures) {
        // Many layers share one texture, so the set makes sure each distinct location is passed to
        // m_118506_ once.
        java.util.HashSet<ResourceLocation> seen = new java.util.HashSet<>();
        for (Layer[] layers : SHELLS.effects.values()) for (Layer layer : layers) for (Frame frame : layer.frames) {
            ResourceLocation texture = TEXTURES.get(frame.texture);
            if (seen.add(texture)) textures.m_118506_(texture);
        }
    }

    /** Renders the effect layers of a dragon-energy shell. */
    static void shell(ValstraxDragonEnergy entity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        if (entity.kind() == 3 && entity.assaultExplosion()) return;
        boolean volley = "0310".equals(entity.burstProfile());
        boolean flight = entity.kind() == 0;
        // Profile choice: kind 0 picks "0112" or "0110" by poweredShell. The "0310" burst picks
        // "0310_warning" for kind 2 and "0310_burst" otherwise. Every other shell takes
        // warningProfile for kind 2 and burstProfile otherwise.
        String profile = flight ? (entity.poweredShell() ? "0112" : "0110")
                : volley ? (entity.kind() == 2 ? "0310_warning" : "0310_burst")
                : entity.kind() == 2 ? entity.warningProfile() : entity.burstProfile();
        Layer[] layers = DATA.effects.get(profile);
        float frame = entity.effectAge(partialTick) * 3.0F;
        // A flying shell's length tracks its frame, so its emitters never stop. A warning lasts
        // warningTicks * 3 frames, and any other kind lasts 30 frames.
        float length = flight ? frame : entity.kind() == 2 ? entity.warningTicks() * 3 : 30.0F;
        Vec3 local = entity.effectPosition(partialTick).m_82546_(entity.m_20318_(partialTick));
        Vec3 direction = flight ? entity.flightDirection() : entity.burstDirection();
        // yaw comes from the first and third components of the direction, and pitch from the
        // second against that horizontal length. For a direction of (0, 1, 0), pitch is -π/2.
        float yaw = (float) Math.atan2(direction.f_82479_, direction.f_82481_);
        float pitch = (float) -Math.atan2(direction.f_82480_,
                Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_));
        Matrix4f transform = new Matrix4f();
        Matrix4f worldTransform = new Matrix4f();
        Vector3f scale = new Vector3f();
        Vector3f cloudPosition = new Vector3f();
        float[] cloudColor = new float[4];
        // Each layer gets an equal share of the quality budget, with at least one. For example, a
        // budget of 48 over 6 layers allows 8 draws per layer.
        int availableOccurrences = Math.max(1, EffectQuality.decorativeBudget(48, layers.length) / layers.length);
        for (Layer layer : layers) {
            float clock = Math.min(frame, length) - layer.delay;
            if (clock < 0.0F) continue;
            // Example with interval 4, clock 10 and emitCount 3: newest is 2. Slots 0 to 2 draw
            // birth 2, slots 3 to 5 birth 1, slots 6 to 8 birth 0, and later slots go negative and
            // are skipped.
            int newest = layer.once ? 0 : (int) Math.floor(clock / layer.interval);
            int drawn = 0;
            int occurrencesPerEmitter = Math.max(1, layer.emitCount);
            for (int slot = 0; slot < Math.min(layer.capacity, availableOccurrences); slot++) {
                int birth = newest - slot / occurrencesPerEmitter;
                if (birth < 0 || layer.once && slot >= occurrencesPerEmitter) continue;
                // Age uses the unclamped frame, so births made before length keep ageing and fade
                // out afterwards, even though no new birth starts.
                float age = frame - layer.delay - birth * layer.interval;
                float alpha = opacity(layer, age, frame, length) * layer.color[3];
                if (alpha <= 0.002F) continue;
                transform.identity()
                        .translation((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_)
                        .rotateY(yaw).rotateX(pitch)
                        .scale(ValstraxEffectScale.SOURCE_TO_WORLD * entity.sourceEffectScale())
                        .translate(layer.position[0], layer.position[1], layer.position[2])
                        .rotateXYZ(layer.rotation[0], layer.rotation[1], layer.rotation[2])
                        .scale(layer.scale[0], layer.scale[1], layer.scale[2]);
                Vector3f jitter = cloudPosition.zero();
                if (layer.spread != null) {
                    // The seed is the particle's own birth and emitter number, so its offset stays
                    // the same from frame to frame. Each axis lands within ±spread/2.
                    for (int axis = 0; axis < 3; axis++) jitter.setComponent(axis,
                            layer.spread[axis] * randomSigned(birth * occurrencesPerEmitter + slot % occurrencesPerEmitter, axis, layer.index) * 0.5F);
                    if (layer.spreadRotation != null) jitter.rotateX(layer.spreadRotation[0])
                            .rotateY(layer.spreadRotation[1]).rotateZ(layer.spreadRotation[2]);
                }
                transform.translate(jitter);
                float growth = accumulated(layer.growth, layer.decay, age);
                float width = Math.max(0.001F, layer.size[0] + growth + axisGrowth(layer, 0, age));
                float height = Math.max(0.001F, layer.size[1] + growth + axisGrowth(layer, 1, age));
                // Dividing velocity by 60 means a velocity of 60 moves one unit for every 60
                // frames of age.
                worldTransform.set(transform)
                        .translate(layer.velocity[0] * age / 60.0F, layer.velocity[1] * age / 60.0F,
                                layer.velocity[2] * age / 60.0F)
                        .rotateXYZ(layer.meshRotation[0], layer.meshRotation[1], layer.meshRotation[2])
                        .scale(width, height, Math.max(0.001F, layer.size[2] + growth + axisGrowth(layer, 2, age)));
                int animationFrame = layer.firstFrame + (int) (age * layer.frameRate);
                // Example with 4 frames, firstFrame 1, frameRate 0.5 and age 10: animationFrame is
                // 6. Cycling shows frame 2, while clamping holds on the last frame, 3.
                Frame textureFrame = layer.frames[layer.cycleFrames
                        ? Math.floorMod(animationFrame, layer.frames.length)
                        : Math.min(animationFrame, layer.frames.length - 1)];
                VertexConsumer output = buffers.m_6299_(layer.additive
                        ? ValstraxEffectRenderTypes.glow(TEXTURES.get(textureFrame.texture))
                        : ValstraxEffectRenderTypes.smoke(TEXTURES.get(textureFrame.texture)));
                if (layer.cloud != null) {
                    Cloud cloud = layer.cloud;
                    // For a held layer the cloud's keyframe span stretches to length. The bounds
                    // times 3 keep channel at 0, 1 or 2 and blend as the fraction between
                    // keyframes.
                    float life = Mth.m_14036_(age / Math.max(1.0F,
                            Math.max(layer.hold ? length : 0.0F, layer.appear + layer.keep + layer.vanish)),
                            0.0F, 0.99999F) * 3.0F;
                    int channel = (int) life;
                    float blend = life - channel;
                    for (int i = 0; i < 4; i++) cloudColor[i] = (i < 3 ? layer.color[i] : 1.0F)
                            * Mth.m_14179_(blend, cloud.colors[channel][i], cloud.colors[channel + 1][i]);
                    // Cloud pieces draw against the layer's share of the budget, so a large cloud
                    // can take up all of its slots.
                    for (int i = 0; i < cloud.count && drawn < availableOccurrences; i++, drawn++) {
                        for (int axis = 0; axis < 3; axis++) cloudPosition.setComponent(axis,
                                Mth.m_14179_(blend, cloud.positions[channel][axis], cloud.positions[channel + 1][axis])
                                        + Mth.m_14179_(blend, cloud.sizes[channel][axis], cloud.sizes[channel + 1][axis])
                                        * randomSigned(i, axis, layer.index) * 0.5F
                                        + layer.velocity[axis] * age / 60.0F);
                        // Piece positions use transform rather than worldTransform, so
                        // meshRotation and the size scale do not move them. Size enters only
                        // through width and height.
                        transform.transformPosition(cloudPosition);
                        transform.getScale(scale);
                        drawBillboard(pose, output, textureFrame, cloudPosition.x, cloudPosition.y,
                                cloudPosition.z, scale.x * width, scale.y * (height + cloud.stretch),
                                cloudColor, alpha * cloudColor[3]);
                    }
                } else if (drawn < availableOccurrences) {
                    drawn++;
                    if (layer.mesh != null) {
                        drawMesh(MESHES.get(layer.mesh), worldTransform, scale, pose, output, layer.color, alpha);
                        // Meshes skip the billboard path entirely. scale is only scratch space
                        // inside drawMesh.
                        continue;
                    }
                    // The scratch vectors swap roles here: scale receives the translation and
                    // cloudPosition receives the scale.
                    worldTransform.getTranslation(scale);
                    worldTransform.getScale(cloudPosition);
                    drawBillboard(pose, output, textureFrame, scale.x, scale.y, scale.z,
                            cloudPosition.x, cloudPosition.y, layer.color, alpha);
                }
            }
        }
    }

    private static float accumulated(float scale, float factor, float age) {
        // This is the geometric sum of factor^n multiplied by scale. For scale 2, factor 0.5 and
        // age 2, it gives 2 × 0.75 / 0.5 = 3. A factor of 1 would divide by zero, so it becomes
        // linear growth.
        return factor == 1.0F ? scale * age : scale * (1.0F - (float) Math.pow(factor, age)) / (1.0F - factor);
    }

    private static float axisGrowth(Layer layer, int axis, float age) {
        // axisDecay must be present whenever axisGrowth is.
        return layer.axisGrowth == null ? 0.0F : accumulated(layer.axisGrowth[axis], layer.axisDecay[axis], age);
    }

    private static <T> T read(String path, Class<T> type) {
        try (InputStream stream = ValstraxCombatEffects.class.getResourceAsStream("/" + path)) {
            return new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8), type);
        } catch (Exception exception) {
            throw new IllegalStateException("Valstrax motion effects " + path, exception);
        }
    }

    private static final class Particle {
        /**
         * Births are never negative, so this starting value makes the first real birth always take
         * a new snapshot.
         */
        int birth = Integer.MIN_VALUE;
        EffectAnchor.Snapshot anchor;
    }

    private static final class State {
        long generation;
        String source = "";
        float lastFrame;
        /**
         * Indexed by event, then layer, then slot, with one Particle for each unit of the layer's
         * capacity. Every event's effect must exist in DATA.effects when reset runs.
         */
        Particle[][][] particles;
        void reset(long generation, String source, Event[] events) {
            this.generation = generation;
            this.source = source;
            // A starting value of -1 means the rewind check in renderMotion cannot fire on the
            // first frame after a reset.
            lastFrame = -1.0F;
            particles = new Particle[events.length][][];
            for (int event = 0; event < events.length; event++) {
                Layer[] layers = DATA.effects.get(events[event].effect);
                particles[event] = new Particle[layers.length][];
                for (int layer = 0; layer < layers.length; layer++) {
                    particles[event][layer] = new Particle[layers[layer].capacity];
                    for (int slot = 0; slot < layers[layer].capacity; slot++) particles[event][layer][slot] = new Particle();
                }
            }
        }
    }

    static void render(ValstraxAssaultEntity entity, float partialTicks, PoseStack pose, MultiBufferSource buffers, Matrix4f[] bones) {
        if (entity.reviewFrozen()) return;
        // When defer returns true, the same call is queued again with the deferred pose, buffers
        // and bones, and nothing is drawn now.
        if (EffectShaderCompatibility.defer(pose, bones,
                (deferredPose, deferredBuffers, deferredBones) -> render(entity, partialTicks, deferredPose,
                        deferredBuffers, deferredBones))) return;
        renderMotion(entity, partialTicks, pose, buffers, bones, false);
        // During the first 20 transition frames, the previous motion's attached "0014" layers keep
        // drawing from their own state. After that the released state is dropped, so the next
        // transition starts empty.
        if (entity.m_6084_() && entity.continuePreviousFx() && entity.transitionAge(partialTicks) < 20.0F) {
            renderMotion(entity, partialTicks, pose, buffers, bones, true);
            return;
        }
        RELEASES.remove(entity);
    }

    private static void renderMotion(ValstraxAssaultEntity entity, float partialTicks, PoseStack pose,
                                     MultiBufferSource buffers, Matrix4f[] bones, boolean modeSpecific) {
        EffectStateStore<ValstraxAssaultEntity, State> stateRegistry = modeSpecific ? RELEASES : STATES;
        // Clip keys are matched in lower case, whichever motion name the entity reports.
        String source = (modeSpecific ? entity.previousFxMotion() : entity.sourceSoundMotion()).toLowerCase(Locale.ROOT);
        Event[] events = DATA.clips.get(source);
        if (events == null || !entity.m_6084_()) {
            stateRegistry.remove(entity);
            return;
        }
        float activationAge = entity.previousFxSeconds() * 60.0F;
        // A looping previous motion wraps its elapsed frames by the loop duration. With a 2 s loop
        // and 2.5 s elapsed, 150 % 120 gives 30.
        if (modeSpecific && source.endsWith("_loop")) {
            activationAge %= ValstraxAssaultRig.INSTANCE.duration(source) * 60.0F;
        }
        float frame = modeSpecific
                ? activationAge + entity.transitionAge(partialTicks) * 3.0F
                : entity.sourceSoundSeconds(partialTicks) * 60.0F;
        State state = stateRegistry.acquire(entity, entity.m_9236_().m_46467_(), State::new);
        // Slots are rebuilt when the action generation changes, the clip changes, or playback
        // jumps backwards by more than 0.01 frame. This stops stale detached snapshots from being
        // reused after a restart.
        if (state.particles == null || state.generation != entity.actionGeneration()
                || !state.source.equals(source) || frame + 0.01F < state.lastFrame) state.reset(entity.actionGeneration(), source, events);
        state.lastFrame = frame;
        Vec3 geometryOrigin = entity.geometryOrigin(partialTicks);
        Matrix4f anchor = new Matrix4f();
        Matrix4f local = new Matrix4f();
        Vector3f scale = new Vector3f();
        Vector3f cloudPosition = new Vector3f();
        float[] cloudColor = new float[4];
        boolean mirrored = modeSpecific ? entity.previousFxMirrored() : entity.mirrored();
        int drawn = 0;
        // drawn is shared by every event and layer, so once the budget is spent the whole method
        // returns and later events are skipped for this frame.
        int drawBudget = EffectQuality.decorativeBudget(DRAW_BUDGET, 24);
        for (int eventIndex = 0; eventIndex < events.length; eventIndex++) {
            Event event = events[eventIndex];
            float eventAge = frame - event.start;
            float eventLife = event.end - event.start;
            if (modeSpecific && !event.effect.equals("0014")) continue;
            // A released effect only covers events that had started when the previous motion
            // ended, and their life is cut at that point. For example, start 10, end 50 and
            // activation 30 give a life of 20.
            if (modeSpecific) {
                if (event.start > activationAge) continue;
                eventLife = Math.max(0.0F, Math.min(event.end, activationAge) - event.start);
            }
            if (eventAge < 0.0F) continue;
            Layer[] sourceLayers = DATA.effects.get(event.effect);
            for (int layerIndex = 0; layerIndex < sourceLayers.length; layerIndex++) {
                Layer layer = sourceLayers[layerIndex];
                if (modeSpecific && !layer.attached) continue;
                // Capping at eventLife stops new births once the event ends, while existing ones
                // age and fade on.
                float clock = Math.min(eventAge, eventLife) - layer.delay;
                if (clock < 0.0F) continue;
                int newest = layer.once ? 0 : (int) Math.floor(clock / layer.interval);
                for (int slot = 0; slot < layer.capacity; slot++) {
                    int birth = newest - slot;
                    if (birth < 0 || layer.once && slot > 0) continue;
                    float age = eventAge - layer.delay - birth * layer.interval;
                    // bodyAlpha also scales every effect, so effects fade with the body.
                    float alpha = opacity(layer, age, eventAge, eventLife) * layer.color[3] * entity.bodyAlpha(partialTicks);
                    if (alpha <= 0.002F) continue;
                    // A layer's own bone overrides the event's bone. With neither set, the anchor
                    // follows the entity's world transform and is mirrored on X when needed.
                    String bone = layer.bone.isEmpty() ? event.bone : layer.bone;
                    if (bone.isEmpty()) {
                        anchor.set(ValstraxAssaultRig.world(Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_())));
                        if (mirrored) anchor.scale(-1.0F, 1.0F, 1.0F);
                    } else {
                        try {
                            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
                            rig.nativeRig().sourceAttachment(bones, rig.boneIndex(bone), mirrored, anchor);
                        } catch (IllegalArgumentException ex) { continue; }
                    }
                    // Negating the Z scale converts source space to model space. Event rotations
                    // are in degrees and need RAD (π/180), while layer rotations are used as
                    // given.
                    anchor.scale(SOURCE_TO_MODEL, SOURCE_TO_MODEL, -SOURCE_TO_MODEL)
                            .translate(event.offset[0], event.offset[1], event.offset[2])
                            .rotateXYZ(event.rotation[0] * RAD, event.rotation[1] * RAD, event.rotation[2] * RAD)
                            .scale(event.scale[0], event.scale[1], event.scale[2])
                            .translate(layer.position[0], layer.position[1], layer.position[2])
                            .rotateXYZ(layer.rotation[0], layer.rotation[1], layer.rotation[2])
                            .scale(layer.scale[0], layer.scale[1], layer.scale[2]);
                    if (!layer.attached) {
                        // Slot floorMod(birth, capacity) gets a new snapshot only when a new birth
                        // takes it over. Later frames keep using the snapshot taken at birth
                        // through relativeTo.
                        Particle particle = state.particles[eventIndex][layerIndex][Math.floorMod(birth, layer.capacity)];
                        if (particle.birth != birth) {
                            particle.birth = birth;
                            particle.anchor = EffectAnchor.detach(geometryOrigin, anchor);
                        }
                        particle.anchor.relativeTo(geometryOrigin, anchor);
                    }
                    // This matches accumulated() with the layer's growth and decay. Per-axis
                    // growth is not applied on this path.
                    float growth = layer.decay == 1.0F ? layer.growth * age : layer.growth * (1.0F - (float) Math.pow(layer.decay, age)) / (1.0F - layer.decay);
                    local.set(anchor)
                            .translate(layer.velocity[0] * age / 60.0F, layer.velocity[1] * age / 60.0F, layer.velocity[2] * age / 60.0F)
                            .rotateXYZ(layer.meshRotation[0], layer.meshRotation[1], layer.meshRotation[2])
                            .scale(Math.max(0.001F, layer.size[0] + growth), Math.max(0.001F, layer.size[1] + growth),
                                    Math.max(0.001F, layer.size[2] + growth));
                    // For this one mesh the transform is rebuilt at the Head bone, turned so +Z
                    // points towards Pelvis, and keeps its scale. Coincident bones are skipped to
                    // avoid normalising a zero vector.
                    if (event.effect.equals("0701") && layer.mesh != null && layer.mesh.endsWith("1205.json")) {
                        Vector3f head = bones[ValstraxAssaultRig.INSTANCE.boneIndex("Head")].getTranslation(new Vector3f());
                        Vector3f pelvis = bones[ValstraxAssaultRig.INSTANCE.boneIndex("Pelvis")].getTranslation(new Vector3f()).sub(head);
                        if (pelvis.lengthSquared() > 1.0E-8F) {
                            Vector3f preservedScale = local.getScale(new Vector3f());
                            local.translation(head).rotate(new org.joml.Quaternionf().rotationTo(new Vector3f(0.0F, 0.0F, 1.0F), pelvis.normalize())).scale(preservedScale);
                        }
                    }
                    Frame frameInfo = layer.frames[Math.floorMod((int) (age * layer.frameRate), layer.frames.length)];
                    VertexConsumer output = buffers.m_6299_(layer.additive ? ValstraxEffectRenderTypes.glow(TEXTURES.get(frameInfo.texture)) : ValstraxEffectRenderTypes.smoke(TEXTURES.get(frameInfo.texture)));
                    if (layer.cloud != null) {
                        Cloud cloud = layer.cloud;
                        // Unlike shell(), the keyframe span here ignores hold and uses only appear
                        // + keep + vanish, with a minimum of 1.
                        float life = Mth.m_14036_(age / Math.max(1.0F, layer.appear + layer.keep + layer.vanish), 0.0F, 0.99999F) * 3.0F;
                        int channel = (int) life;
                        float blend = life - channel;
                        for (int i = 0; i < 4; i++) cloudColor[i] = (i < 3 ? layer.color[i] : 1.0F) * Mth.m_14179_(blend, cloud.colors[channel][i], cloud.colors[channel + 1][i]);
                        for (int i = 0; i < cloud.count; i++) {
                            // The post-increment allows exactly drawBudget draws, and the next
                            // attempt returns from the method.
                            if (drawn++ >= drawBudget) return;
                            for (int axis = 0; axis < 3; axis++) {
                                float position = Mth.m_14179_(blend, cloud.positions[channel][axis], cloud.positions[channel + 1][axis]);
                                float size = Mth.m_14179_(blend, cloud.sizes[channel][axis], cloud.sizes[channel + 1][axis]);
                                cloudPosition.setComponent(axis, position + size * randomSigned(i, axis, layer.index) * 0.5F + layer.velocity[axis] * age / 60.0F);
                            }
                            anchor.transformPosition(cloudPosition);
                            float pieceWidth = anchor.getScale(scale).x * layer.size[0];
                            float pieceHeight = scale.y * (layer.size[1] + cloud.stretch);
                            drawBillboard(pose, output, frameInfo, cloudPosition.x, cloudPosition.y, cloudPosition.z, pieceWidth, pieceHeight, cloudColor, alpha * cloudColor[3]);
                        }
                    } else if (layer.mesh != null) {
                        if (drawn++ >= drawBudget) return;
                        drawMesh(MESHES.get(layer.mesh), local, scale, pose, output, layer.color, alpha);
                    } else {
                        if (drawn++ >= drawBudget) return;
                        local.getTranslation(scale);
                        // These are the lengths of the first two basis columns, meaning the X and
                        // Y scale of the final transform after mesh rotation.
                        float sx = (float) Math.sqrt(local.m00() * local.m00() + local.m01() * local.m01() + local.m02() * local.m02());
                        float sy = (float) Math.sqrt(local.m10() * local.m10() + local.m11() * local.m11() + local.m12() * local.m12());
                        drawBillboard(pose, output, frameInfo, scale.x, scale.y, scale.z, sx, sy, layer.color, alpha);
                    }
                }
            }
        }
    }

    private static float randomSigned(int index, int axis, int layer) {
        // This is a deterministic hash, so the same index, axis and layer always give the same
        // value. The low 16 bits map 0 to -1 and 65535 to 1.
        int value = index * 73428767 + axis * 912931 + layer * 19349663;
        value = (value ^ value >>> 16) * 73244475; value = (value ^ value >>> 16) * 73244475;
        return ((value ^ value >>> 16) & 0xffff) / 32767.5F - 1.0F;
    }

    private static float opacity(Layer layer, float age, float eventAge, float eventLife) {
        if (age < 0.0F) return 0.0F;
        // Example with appear 10, keep 20 and vanish 10: age 5 gives in 0.5, and age 35 gives 1 ×
        // (1 - 5/10) = 0.5.
        float in = layer.appear == 0.0F ? 1.0F : Mth.m_14036_(age / layer.appear, 0.0F, 1.0F);
        float fadeStart = layer.appear + layer.keep;
        // With hold set, the fade start moves with age while eventAge ≤ eventLife, so the layer
        // stays fully visible until its event ends and then begins to vanish.
        if (layer.hold) fadeStart = Math.max(fadeStart, age - Math.max(0.0F, eventAge - eventLife));
        if (age <= fadeStart) return in;
        // A zero vanish makes the layer disappear as soon as keep ends, and avoids dividing by
        // zero.
        return layer.vanish == 0.0F ? 0.0F : in * Mth.m_14036_(1.0F - (age - fadeStart) / layer.vanish, 0.0F, 1.0F);
    }

    private static void drawBillboard(PoseStack pose, VertexConsumer output, Frame frame, float x, float y, float z,
                                      float width, float height, float[] tint, float alpha) {
        pose.m_85836_(); pose.m_252880_(x, y, z);
        // The quad is turned by the rotation this chain returns, then built in the local XY plane.
        pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        for (int corner = 0; corner < 4; corner++) {
            // Corners run (-w,-h), (w,-h), (w,h), (-w,h), so width and height are half-extents and
            // the quad spans twice each.
            boolean right = corner == 1 || corner == 2, top = corner >= 2;
            emit(output, pose, right ? width : -width, top ? height : -height, 0.0F,
                    frame.uv[right ? 2 : 0], frame.uv[top ? 1 : 3], tint, alpha);
        }
        pose.m_85849_();
    }

    /** Swaps an L_/R_ bone prefix for the opposite side. */
    private static String otherSide(String bone) {
        if (bone.startsWith("L_")) return "R_" + bone.substring(2);
        if (bone.startsWith("R_")) return "L_" + bone.substring(2);
        return bone;
    }

    private static void emit(VertexConsumer output, PoseStack pose, float x, float y, float z,
                             float u, float v, float[] tint, float alpha) {
        Matrix4f position = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // The position goes through the pose matrix by hand, with m30 to m32 as translation. The
        // normal sent is the normal matrix's m10 to m12 column.
        output.m_5954_(position.m00() * x + position.m10() * y + position.m20() * z + position.m30(),
                position.m01() * x + position.m11() * y + position.m21() * z + position.m31(),
                position.m02() * x + position.m12() * y + position.m22() * z + position.m32(),
                tint[0], tint[1], tint[2], alpha, u, v, OverlayTexture.f_118083_, 0xf000f0, normal.m10(), normal.m11(), normal.m12());
    }

    private static void drawMesh(ValstraxEffectMesh mesh, Matrix4f transform, Vector3f point, PoseStack pose,
                                 VertexConsumer output, float[] tint, float alpha) {
        int length = mesh.positions().length * 3;
        // The shared buffer is not reentrant, so this must run on one thread at a time.
        if (vertices.length < length) vertices = new float[length];
        for (int i = 0; i < mesh.positions().length; i++) {
            transform.transformPosition(point.set(mesh.positions()[i]));
            int offset = i * 3; vertices[offset] = point.x; vertices[offset + 1] = point.y; vertices[offset + 2] = point.z;
        }
        // Each triangle is sent as four vertices with its third corner repeated (indices 0, 1, 2,
        // 2), making a degenerate quad.
        for (int i = 0; i < mesh.indices().length; i += 3) for (int corner = 0; corner < 4; corner++) {
            int vertex = mesh.indices()[i + Math.min(corner, 2)], offset = vertex * 3;
            // Only the alpha channel of the mesh colours is used. The RGB always comes from tint.
            emit(output, pose, vertices[offset], vertices[offset + 1], vertices[offset + 2],
                    mesh.uv()[vertex][0], mesh.uv()[vertex][1], tint, alpha * (mesh.colors() == null ? 1.0F : mesh.colors()[vertex][3]));
        }
    }
}
