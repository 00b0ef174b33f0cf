/*
 * Draws the exhaust effects at each nozzle of the assault entity from data that the static
 * initializer reads once from JSON resources: nozzle bindings, timing windows per motion, ribbon
 * layer settings and three meshes. render turns the entity's current motion time into a frame at
 * 60 per second and looks up that motion's windows. While a transition is running, the previous
 * motion's windows also count, fading through releaseStrength. For each nozzle it merges these
 * into launch, charge and long strengths. It then builds a jet matrix from the bone transform and
 * the nozzle's binding, and hands it to the layer methods, which all emit vertices through
 * jetPoint or point.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A class with only static members, whose state is the static final data loaded when the class
 * initializes; if any resource fails to load, the class itself fails to initialize.
 */
final class ValstraxJetEffects {
    /**
     * Gson fills this from JSON arrays: positions and uv are indexed by vertex, and indices are
     * read three at a time as triangles.
     */
    private record Mesh(float[][] positions, float[][] uv, int[] indices) {
    }

    /**
     * Builds a .png path under the jet folder and stores whatever ValstraxPixelTextures.resolve
     * returns; ARC below skips resolve.
     */
    private static ResourceLocation texture(String name) {
        return ValstraxPixelTextures.resolve(new ResourceLocation("mhr", "textures/effect/valstrax/jet/" + name + ".png"));
    }

    private static final ResourceLocation GLOW = texture("glow");
    private static final ResourceLocation ARC = new ResourceLocation("mhr", "textures/effect/valstrax/motion/tex_0004_cm_05_0004_alba.png");
    private static final Mesh MESH;
    private static final Mesh TAKEOFF_MESH;
    private static final Bindings BINDINGS;
    private static final Windows WINDOWS;

    /**
     * position is scaled by four units with z negated; rotation and meshRotation are applied about
     * Z, then Y, then X, with the Y and X angles negated.
     */
    private record Binding(float[] position, float[] rotation, float[] meshRotation) {
    }

    private record Bindings(Map<String, Binding> bindings) {
    }

    /**
     * start, end, appear and vanish are in source frames; kind picks which nozzle layer the
     * strength feeds; bones lists the bone names the window attaches to.
     */
    private record Window(float start, float end, String kind, String[] bones, float appear, float vanish) {
        /**
         * Negative seconds clamp to zero, looping clips wrap by duration, and the result is scaled
         * to 60 frames per second: 2.5 s with a 2 s loop gives 30, and without looping gives 150.
         * A zero duration never wraps.
         */
        static float sourceFrame(float seconds, float duration, boolean loop) {
            float time = Math.max(0.0f, seconds);
            return (loop && duration > 0.0f ? time % duration : time) * 60.0f;
        }

        /**
         * Ramps up over appear frames, holds until end, then fades over vanish. With start 10, end
         * 40, appear 5 and vanish 10, frame 12 gives 0.4, frame 45 gives 1 × 0.5 = 0.5, and frame
         * 50 gives 0. A zero vanish closes the window exactly at end.
         */
        float strength(float frame) {
            if (frame < start || frame >= end + vanish) {
                return 0.0f;
            }
            float peak = appear <= 0.0f ? 1.0f : Math.min(1.0f, (Math.min(frame, end) - start) / appear);
            return peak * (frame < end ? 1.0f : vanish <= 0.0f ? 0.0f : Math.max(0.0f, 1.0f - (frame - end) / vanish));
        }

        /**
         * Fades the previous motion's strength linearly to zero over the shorter of vanish and the
         * window's remaining fade-out. With end 40, vanish 10 and previousFrame 20, remaining is
         * 10, so after 4 elapsed frames the strength at frame 20 is scaled by 0.6. A window
         * already past end plus vanish gives 0, and negative elapsed frames count as zero.
         */
        float releaseStrength(float previousFrame, float elapsedSourceFrames) {
            float remaining = Math.min(vanish, end + vanish - previousFrame);
            return remaining <= 0.0f ? 0.0f
                    : strength(previousFrame) * Math.max(0.0f, 1.0f - Math.max(0.0f, elapsedSourceFrames) / remaining);
        }

        /**
         * When mirrored, an L_ prefix becomes R_, and any other name has its first two characters
         * replaced by L_, so mirrored lookups need names of at least two characters. The match is
         * an exact string comparison against every listed bone.
         */
        boolean attaches(String bone, boolean mirrored) {
            String source = mirrored
                    ? (bone.startsWith("L_") ? "R_" + bone.substring(2) : "L_" + bone.substring(2))
                    : bone;
            for (String candidate : bones) {
                if (candidate.equals(source)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keys are looked up with lower-case motion names, because render lowercases both motions
     * before the lookup.
     */
    private record Windows(Map<String, Window[]> clips) {
    }

    private static final ResourceLocation POWDER = texture("dragon_powder");
    private static final ResourceLocation SOURCE_PLUME = texture("source_plume");
    private static final Mesh ARCS;
    private static final SourceLayers LAYERS;

    /**
     * Each launchAtlasFrames entry is a {u0, v0, u1, v1} rectangle handed to sourceRibbon as its
     * uv; the other values are per-frame rates and frame counts used by the long and launch
     * layers.
     */
    private record SourceLayers(
            float[][] launchAtlasFrames, float longBirthFrames, float longSustainDelay,
            float longWidthAddPerFrame, float longLengthAddPerFrame, float launchAppearFrames,
            float launchAtlasRate) {}

    private static final ResourceLocation SOURCE_RIBBON = texture("source_ribbon");
    private static final ResourceLocation SOURCE_LAUNCH = texture("source_launch_atlas");

    static {
        // requireNonNull turns a missing resource into an exception that the catch wraps, so class
        // initialization fails instead of leaving a field null.
        try (InputStream in = ValstraxJetEffects.class.getResourceAsStream("/assets/mhr/effects/valstrax/jet_bindings.json")) {
            BINDINGS = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Bindings.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax original jet attachment transforms", ex);
        }
        try (InputStream in = ValstraxJetEffects.class.getResourceAsStream(
                "/assets/mhr/effects/valstrax/jet_source_layers.json")) {
            LAYERS = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8),
                    SourceLayers.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax recovered source ribbon layers", ex);
        }
        try (InputStream in = ValstraxJetEffects.class.getResourceAsStream("/assets/mhr/effects/valstrax/jet_windows.json")) {
            WINDOWS = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Windows.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax source exhaust windows", ex);
        }
        try (InputStream in = ValstraxJetEffects.class.getResourceAsStream("/assets/mhr/effects/valstrax/motion/mesh_0004_cm_01_2004.json")) {
            ARCS = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Mesh.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax native nozzle arcs", ex);
        }
        try (InputStream in = ValstraxJetEffects.class.getResourceAsStream("/assets/mhr/effects/valstrax/jet_mesh.json")) {
            // Without requireNonNull, a missing stream still throws when InputStreamReader is
            // built, and the catch wraps it the same way.
            MESH = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Mesh.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax original jet mesh", ex);
        }
        try (InputStream in = ValstraxJetEffects.class
                .getResourceAsStream("/assets/mhr/effects/valstrax/takeoff_jet_mesh.json")) {
            TAKEOFF_MESH = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Mesh.class);
        } catch (Exception ex) {
            throw new IllegalStateException("Valstrax takeoff jet mesh", ex);
        }
    }

    /**
     * Passes each of the seven texture locations, including the assault ribbon that this class
     * never draws with, to the texture manager's m_118506_ once.
     */
    static void preload(TextureManager textures) {
        for (ResourceLocation texture : new ResourceLocation[] {
                SOURCE_PLUME, SOURCE_RIBBON, SOURCE_LAUNCH, GLOW, ARC, POWDER,
                new ResourceLocation("mhr", "textures/effect/valstrax/assault/ribbon.png")}) {
            textures.m_118506_(texture);
        }
    }

    static void render(ValstraxAssaultEntity entity, float partial, PoseStack stack, MultiBufferSource buffers,
            Matrix4f[] transforms) {
        if (entity.reviewFrozen()) {
            return;
        }
        // Before timing windows are looked up, the baseline long-jet strength comes from jetPower,
        // and only while m_6084_ holds.
        float base = entity.m_6084_() ? entity.jetPower(partial) : 0.0f;
        String motion = entity.sourceSoundMotion().toLowerCase(Locale.ROOT);
        Window[] windows = WINDOWS.clips.get(motion);
        // The active clip's duration matters only when the motion name ends in _loop; otherwise
        // sourceFrame ignores it.
        float sourceFrame = Window.sourceFrame(entity.sourceSoundSeconds(partial),
                ValstraxAssaultRig.INSTANCE.duration(entity.activeClip()), motion.endsWith("_loop"));
        String previousMotion = entity.previousFxMotion().toLowerCase(Locale.ROOT);
        // Previous-motion windows count only while continuePreviousFx is set; a motion with no
        // entry yields null and is skipped.
        Window[] previous = entity.continuePreviousFx() ? WINDOWS.clips.get(previousMotion) : null;
        float previousFrame = previous == null ? 0.0f
                : Window.sourceFrame(entity.previousFxSeconds(),
                        previousMotion.endsWith("_loop")
                                ? ValstraxAssaultRig.INSTANCE.duration(previousMotion) : 0.0f,
                        previousMotion.endsWith("_loop"));
        // Transition age is scaled by three and used as the elapsed frame count for every
        // releaseStrength call.
        float releaseAge = entity.transitionAge(partial) * 3.0f;
        // A motion that has windows discards the jetPower baseline, so its windows alone decide
        // the jets.
        if (windows != null) {
            base = 0.0f;
        }
        if (!entity.m_6084_()) {
            return;
        }
        // The overall maximum below uses every window, ignoring which bones each attaches to. It
        // therefore bounds each nozzle's own value from above, and when it is too faint no nozzle
        // could pass its own test.
        float power = base;
        if (windows != null) {
            for (Window w : windows) {
                power = Math.max(power, w.strength(sourceFrame));
            }
        }
        if (previous != null) {
            for (Window w : previous) {
                power = Math.max(power, w.releaseStrength(previousFrame, releaseAge));
            }
        }
        if (power * entity.bodyAlpha(partial) <= 0.001f) {
            return;
        }
        // When defer returns true, it has taken the lambda, which repeats this render with the
        // pose, buffer source and transforms it supplies, and this call draws nothing.
        if (EffectShaderCompatibility.defer(stack, transforms,
                (pose, late, snapshot) -> render(entity, partial, pose, late, snapshot))) {
            return;
        }
        // The outlet counter offsets each nozzle's phase by 3.71 so their arcs do not rotate in
        // step.
        float clock = entity.stageAge(partial);
        int outlet = 0;
        for (ValstraxAssaultRig.Nozzle n : ValstraxAssaultRig.INSTANCE.nozzles()) {
            String nozzleBone = ValstraxAssaultRig.INSTANCE.boneName(n.bone());
            float launch = 0.0f;
            float charge = 0.0f;
            float longJet = base;
            float launchAge = 0.0f;
            float longAge = clock * 3.0f;
            // For launch and long, the age comes from whichever window is currently strongest, so
            // the layer's animation follows the winning window; charge keeps only the maximum
            // strength.
            if (windows != null) {
                for (Window w : windows) {
                    if (w.attaches(nozzleBone, entity.mirrored())) {
                        float strength = w.strength(sourceFrame);
                        switch (w.kind) {
                            case "launch" -> {
                                if (strength > launch) {
                                    launch = strength;
                                    launchAge = Math.max(0.0f, sourceFrame - w.start);
                                }
                            }
                            case "charge" -> charge = Math.max(charge, strength);
                            case "long" -> {
                                if (strength > longJet) {
                                    longJet = strength;
                                    longAge = Math.max(0.0f, sourceFrame - w.start);
                                }
                            }
                        }
                    }
                }
            }
            // Previous windows use the previous mirroring, and their ages keep running past the
            // old frame by the release age, so a fading jet continues its own animation.
            if (previous != null) {
                for (Window w : previous) {
                    if (w.attaches(nozzleBone, entity.previousFxMirrored())) {
                        float strength = w.releaseStrength(previousFrame, releaseAge);
                        switch (w.kind) {
                            case "launch" -> {
                                if (strength > launch) {
                                    launch = strength;
                                    launchAge = Math.max(0.0f, previousFrame - w.start + releaseAge);
                                }
                            }
                            case "charge" -> charge = Math.max(charge, strength);
                            case "long" -> {
                                if (strength > longJet) {
                                    longJet = strength;
                                    longAge = Math.max(0.0f, previousFrame - w.start + releaseAge);
                                }
                            }
                        }
                    }
                }
            }
            // Body alpha scales each strength before the skip test, so a faded body hides its
            // jets.
            float alpha = entity.bodyAlpha(partial);
            launch *= alpha;
            charge *= alpha;
            longJet *= alpha;
            power = Math.max(longJet, Math.max(launch, charge));
            if (power <= 0.001f) {
                continue;
            }
            // A nozzle bone with no binding throws with the bone name as the message.
            Binding binding = Objects.requireNonNull(BINDINGS.bindings.get(nozzleBone), nozzleBone);
            float[] p = binding.position;
            float[] r = binding.rotation;
            float[] m = binding.meshRotation;

            // Binding offset scaled by four model units, then binding and mesh rotations.
            float unit = 4.0f;
            Matrix4f basis = new Matrix4f()
                    .translation(p[0] * unit, p[1] * unit, -p[2] * unit)
                    .rotateZ(r[2]).rotateY(-r[1]).rotateX(-r[0])
                    .rotateZ(m[2]).rotateY(-m[1]).rotateX(-m[0]);
            // Jet-local points pass through the binding basis first and then through the bone
            // transform.
            Matrix4f jet = new Matrix4f(transforms[n.bone()]).mul(basis);

            // The camera position relative to geometryOrigin is carried into jet-local space by
            // the inverted jet matrix.
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(entity.geometryOrigin(partial));
            Vector3f eye = new Matrix4f(jet).invert().transformPosition(
                    new Vector3f((float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_));
            // Turn the ribbons about the jet axis so their flat side faces the camera.
            float ribbonAngle = eye.x * eye.x + eye.y * eye.y < 1.0e-8f
                    ? 0.0f : (float) Math.atan2(eye.x, -eye.y);
            Matrix4f ribbonJet = new Matrix4f(jet).rotateZ(ribbonAngle);
            float phase = clock + (outlet++) * 3.71f;
            if (charge > 0.001f) {
                chargeGlow(stack, buffers, jet, phase, charge);
            }
            if (launch > 0.001f) {
                takeoffPlume(stack, buffers, jet, ribbonJet, launchAge, launch);
            }
            if (longJet <= 0.001f) {
                continue;
            }
            // From here on, power means only the alpha-scaled long strength, not the maximum over
            // the three layers.
            power = longJet;
            // Sustained jet: growing birth ribbon, delayed sustain ribbon, animated
            // atlas ribbon, plume mesh, core mesh and a nozzle glow quad.
            if (longAge < LAYERS.longBirthFrames) {
                // Grows while longAge is below longBirthFrames: with longAge 4 and a length gain
                // of 0.5, the length is 10. Width is clamped at zero, and sourceRibbon skips a
                // zero width.
                sourceRibbon(stack, buffers, ribbonJet, SOURCE_RIBBON,
                        new float[] {0.0f, 0.0f, 1.0f, 1.0f},
                        8.0f + longAge * LAYERS.longLengthAddPerFrame,
                        Math.max(0.0f, 2.0f + longAge * LAYERS.longWidthAddPerFrame),
                        0.5f + 0.00001f, power, 1.0f, 0.043f, 0.08f);
            }
            // Ramps from 0 to 1 over eight frames after the sustain delay: with a delay of 10, a
            // longAge of 14 gives 0.5.
            float sustain = Math.min(1.0f, Math.max(0.0f, (longAge - LAYERS.longSustainDelay) / 8.0f));
            if (sustain > 0.0f) {
                sourceRibbon(stack, buffers, ribbonJet, SOURCE_RIBBON,
                        new float[] {0.0f, 0.0f, 1.0f, 1.0f},
                        8.0f, 2.0f, 0.5f + 0.00001f, power * sustain, 1.0f, 0.043f, 0.08f);
            }
            // floorMod keeps the index inside the atlas, which must hold at least one frame, since
            // a zero length makes floorMod throw.
            int longAtlas = Math.floorMod((int) (longAge * LAYERS.launchAtlasRate),
                    LAYERS.launchAtlasFrames.length);
            float atlasAppear = Math.min(1.0f, Math.max(0.0f, longAge / 8.0f));
            sourceRibbon(stack, buffers, ribbonJet, SOURCE_LAUNCH, LAYERS.launchAtlasFrames[longAtlas],
                    8.0f, 1.5f, 1.0f, power * atlasAppear, 0.8f, 0.035f, 0.045f);
            plume(stack, buffers, jet, longAge, power);
            nozzleCore(stack, buffers, jet, longAge, power, true);
            // The sustained glow quad's half-size grows with power, unlike the fixed 2.2 of
            // chargeGlow.
            VertexConsumer glow = buffers.m_6299_(RenderType.m_234338_(GLOW));
            float radius = 2.2f * power;
            point(glow, stack, jet, -radius, -radius, 0.05f, 0, 1, 1.0f, .35f, .4f, power);
            point(glow, stack, jet, radius, -radius, 0.05f, 1, 1, 1.0f, .35f, .4f, power);
            point(glow, stack, jet, radius, radius, 0.05f, 1, 0, 1.0f, .35f, .4f, power);
            point(glow, stack, jet, -radius, radius, 0.05f, 0, 0, 1.0f, .35f, .4f, power);
        }
    }

    private static void chargeGlow(PoseStack stack, MultiBufferSource buffers, Matrix4f jet,
            float phase, float power) {
        // A fixed-size glow quad with a dim colour, followed by nozzle arcs at source scale 4.
        VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.glow(GLOW));
        float radius = 2.2f;
        point(out, stack, jet, -radius, -radius, 0.05f, 0, 1, 1.0f, .05f, .09f, power);
        point(out, stack, jet, radius, -radius, 0.05f, 1, 1, 1.0f, .05f, .09f, power);
        point(out, stack, jet, radius, radius, 0.05f, 1, 0, 1.0f, .05f, .09f, power);
        point(out, stack, jet, -radius, radius, 0.05f, 0, 0, 1.0f, .05f, .09f, power);
        nozzleArcs(stack, buffers, jet, phase, power, 4.0f);
    }

    /**
     * phase here is the launch age, so the arc rotation and the atlas frame both advance from the
     * moment the window opened.
     */
    private static void takeoffPlume(PoseStack stack, MultiBufferSource buffers, Matrix4f jet,
            Matrix4f ribbonJet, float phase, float power) {
        nozzleArcs(stack, buffers, jet, phase, power, 2.5f);
        sourceRibbon(stack, buffers, ribbonJet, SOURCE_RIBBON,
                new float[] {0.0f, 0.0f, 1.0f, 1.0f},
                6.0f, 1.5f, 0.5f + 0.00001f, power, 1.0f, 0.043f, 0.08f);
        // Atlas frame advances with the launch age at the configured rate.
        int frame = Math.floorMod((int) (phase * LAYERS.launchAtlasRate),
                LAYERS.launchAtlasFrames.length);
        // Fades the atlas ribbon in over launchAppearFrames: when that value is 10, a phase of 5
        // gives half strength.
        float appear = Math.min(1.0f, Math.max(0.0f, phase / LAYERS.launchAppearFrames));
        sourceRibbon(stack, buffers, ribbonJet, SOURCE_LAUNCH,
                LAYERS.launchAtlasFrames[frame], 5.0f, 1.8f, 1.0f,
                power * appear, 0.8f, 0.035f, 0.045f);
        nozzleCore(stack, buffers, jet, phase, power, false);
    }

    /**
     * Both the sustained and takeoff cores use TAKEOFF_MESH; only the material, chosen by the
     * sustained flag, differs.
     */
    private static void nozzleCore(PoseStack stack, MultiBufferSource buffers, Matrix4f jet,
            float phase, float power, boolean sustained) {
        ValstraxJetMaterial.Parameters material = ValstraxJetMaterial.core(sustained);
        VertexConsumer buffer = buffers.m_6299_(ValstraxJetMaterial.get(SOURCE_PLUME, material, true));
        float unit = 4.0f;
        float[] scale = material.scale();
        float[] scroll = material.uv();
        float[] color = material.color();
        // phase is in frames at 60 per second, so a phase of 30 scrolls the uv by half a second's
        // worth of the material's scroll rate.
        float seconds = phase / 60.0f;
        for (int triangle = 0; triangle < TAKEOFF_MESH.indices.length; triangle += 3) {
            for (int corner = 0; corner < 4; corner++) {
                // Corner 3 repeats the third index, so each triangle becomes a degenerate quad for
                // a quad-based buffer.
                int i = TAKEOFF_MESH.indices[triangle + Math.min(corner, 2)];
                float[] p = TAKEOFF_MESH.positions[i];
                float[] uv = TAKEOFF_MESH.uv[i];
                // The normal argument divides the position by the scale instead of multiplying,
                // and jetPoint normalizes it after the jet's direction transform.
                jetPoint(buffer, stack, jet, p[0] * scale[0] * unit, p[1] * scale[1] * unit,
                        -p[2] * scale[2] * unit, uv[0] * scroll[2] + seconds * scroll[0],
                        uv[1] * scroll[3] + seconds * scroll[1], color[0], color[1], color[2],
                        power * color[3], material.emissionFactor(phase), p[0] / scale[0],
                        p[1] / scale[1], -p[2] / scale[2]);
            }
        }
    }

    /**
     * Spins about the jet axis by 0.1 radian per phase unit, scales uniformly by sourceScale times
     * four, and draws at 55% of power, with each triangle sent as a degenerate quad.
     */
    private static void nozzleArcs(PoseStack stack, MultiBufferSource buffers, Matrix4f jet,
            float phase, float power, float sourceScale) {
        VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.glow(ARC));
        Matrix4f transform = new Matrix4f(jet).rotateZ(phase * 0.1f).scale(sourceScale * 4.0f);
        for (int i = 0; i < ARCS.indices.length; i += 3) {
            for (int corner = 0; corner < 4; corner++) {
                int v = ARCS.indices[i + Math.min(corner, 2)];
                float[] p = ARCS.positions[v];
                float[] uv = ARCS.uv[v];
                point(out, stack, transform, p[0], p[1], p[2], uv[0], uv[1],
                        1.0f, 0.043f, 0.043f, power * 0.55f);
            }
        }
    }

    /**
     * A power of 0.001 or less, or a non-positive width, draws nothing. The ribbon lies in local y
     * = 0 and runs along +z for sourceLength times four units, with u across the ribbon and v
     * along it mapped into the uv rectangle.
     */
    private static void sourceRibbon(PoseStack stack, MultiBufferSource buffers, Matrix4f jet,
            ResourceLocation texture, float[] uv, float sourceLength, float sourceWidth,
            float head, float power, float r, float g, float b) {
        if (power <= 0.001f || sourceWidth <= 0.0f) {
            return;
        }
        VertexConsumer out = buffers.m_6299_(ValstraxJetMaterial.get(
                texture, ValstraxJetMaterial.ribbon(), false));
        // Eight quads along the ribbon. The half width follows (1-x)^2, with the
        // head widening linearly over the first 22% of the length.
        float unit = 4.0f;
        for (int i = 0; i < 8; i++) {
            float a = i / 8.0f;
            float c = (i + 1) / 8.0f;
            float wa = sourceWidth * ribbonWidth(a, head) * 0.5f * unit;
            float wc = sourceWidth * ribbonWidth(c, head) * 0.5f * unit;
            // Each entry is {local x, position along the ribbon, u across the ribbon}.
            float[][] p = {{-wa, a, 0.0f}, {wa, a, 1.0f}, {wc, c, 1.0f}, {-wc, c, 0.0f}};
            for (float[] v : p) {
                // Fade out over the last 20% of the length.
                float alpha = v[1] < 0.8f ? 1.0f : Math.max(0.0f, (1.0f - v[1]) / 0.2f);
                jetPoint(out, stack, jet, v[0], 0.0f, v[1] * sourceLength * unit,
                        uv[0] + v[2] * (uv[2] - uv[0]), uv[1] + v[1] * (uv[3] - uv[1]),
                        r, g, b, power * alpha, 1.0f);
            }
        }
    }

    /**
     * Uses MESH with the same degenerate-quad corner order as nozzleCore, and scrolls uv from
     * sourceFrames converted to seconds.
     */
    private static void plume(PoseStack stack, MultiBufferSource buffers, Matrix4f jet,
            float sourceFrames, float alpha) {
        ValstraxJetMaterial.Parameters material = ValstraxJetMaterial.tail();
        VertexConsumer buffer = buffers.m_6299_(ValstraxJetMaterial.get(SOURCE_PLUME, material, false));
        float[] scale = material.scale();
        float[] scroll = material.uv();
        float[] color = material.color();
        float unit = 4.0f;
        float seconds = sourceFrames / 60.0f;
        for (int triangle = 0; triangle < MESH.indices.length; triangle += 3) {
            for (int corner : new int[] {0, 1, 2, 2}) {
                int i = MESH.indices[triangle + corner];
                float[] p = MESH.positions[i];
                float[] uv = MESH.uv[i];
                // Coverage falls linearly with depth: a vertex at z = -0.96 gets half of alpha,
                // and one at -1.92 gets zero. The value is not clamped for deeper vertices.
                float along = -p[2] / 1.92f;
                float coverage = alpha * (1.0f - along);
                jetPoint(buffer, stack, jet, p[0] * scale[0] * unit,
                        p[1] * scale[1] * unit, -p[2] * scale[2] * unit,
                        uv[0] * scroll[2] + seconds * scroll[0],
                        uv[1] * scroll[3] + seconds * scroll[1], color[0], color[1],
                        color[2], coverage * color[3], 1.0f);
            }
        }
    }

    /**
     * At along 0 the factor equals head. With head 0.5 and along 0.11, the shoulder is 0.75 and
     * the factor is 0.75 × 0.89² ≈ 0.594. At along 1 it is 0, so the ribbon narrows to a point.
     */
    private static float ribbonWidth(float along, float head) {
        float shoulder = head + (1.0f - head) * Math.min(1.0f, along / 0.22f);
        return shoulder * (1.0f - along) * (1.0f - along);
    }

    /**
     * Passes a fixed local normal of (0, 1, 0) to the full overload.
     */
    private static void jetPoint(VertexConsumer v, PoseStack stack, Matrix4f jet,
            float x, float y, float z, float u, float w, float r, float g, float b,
            float alpha, float emission) {
        jetPoint(v, stack, jet, x, y, z, u, w, r, g, b, alpha, emission, 0, 1, 0);
    }

    private static void jetPoint(VertexConsumer v, PoseStack stack, Matrix4f jet,
            float x, float y, float z, float u, float w, float r, float g, float b,
            float alpha, float emission, float nx, float ny, float nz) {
        // The position goes through the jet matrix here and then through the pose matrix in
        // m_252986_.
        Vector3f p = jet.transformPosition(new Vector3f(x, y, z));
        Vector3f normal = new Vector3f(nx, ny, nz);
        // A zero normal would normalize to NaN, so it is replaced with +Z first.
        if (normal.lengthSquared() < 1.0e-12f) {
            normal.set(0, 0, 1);
        }
        jet.transformDirection(normal).normalize();
        // Emission is scaled by 256, rounded, and passed as the first value of m_7122_.
        v.m_252986_(stack.m_85850_().m_252922_(), p.x, p.y, p.z)
                .m_85950_(r, g, b, alpha).m_7421_(u, w)
                .m_7122_(Math.round(emission * 256.0f), 0)
                .m_85969_(15728880)
                .m_252939_(stack.m_85850_().m_252943_(), normal.x, normal.y, normal.z)
                .m_5752_();
    }

    /**
     * Unlike jetPoint, this uses the fixed overlay OverlayTexture.f_118083_ and a normal of (0, 1,
     * 0) that the jet matrix does not transform.
     */
    private static void point(VertexConsumer v, PoseStack stack, Matrix4f jet,
            float x, float y, float z, float u, float w, float r, float g, float b, float alpha) {
        Vector3f p = jet.transformPosition(new Vector3f(x, y, z));
        v.m_252986_(stack.m_85850_().m_252922_(), p.x, p.y, p.z)
                .m_85950_(r, g, b, alpha).m_7421_(u, w)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(stack.m_85850_().m_252943_(), 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }
}
