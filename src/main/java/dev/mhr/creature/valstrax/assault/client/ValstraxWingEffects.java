/*
 * Drives the Valstrax wing flame layers from emitters and keyframed curve sets defined in JSON.
 * material maps the entity's stage and stage age to a curve-set id and a frame. burn and strength
 * sample named curves at that frame to produce intensities. render first draws the wing aura and
 * wing flames. Only while visual power is low does it add sprites from each emitter, animated
 * through an 8x4 flame atlas.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ValstraxWingEffects {
    /**
     * interval is the spacing in frames between one emitter's particles, so a full cycle lasts
     * interval * count frames. range and offset are per-axis values that get multiplied by 4.
     */
    private record Emitter(
            String bone,
            int count,
            float interval,
            float size,
            float[] range,
            long color,
            float[] offset,
            float growth,
            float decay,
            int firstFrame,
            float frameRate
    ) {}

    /**
     * frames must be ascending, parallel to values and non-empty.
     */
    private record Curve(float[] frames, float[] values) {
        /**
         * Interpolates linearly between the surrounding keyframes and holds the end values outside
         * them. With frames {0,10} and values {0,1}, frame 5 gives 0.5 and frame 20 gives 1.
         */
        float at(float frame) {
            int i = 1;
            while (i < frames.length && frames[i] < frame) i++;
            if (i == frames.length) return values[i - 1];
            if (frame <= frames[0]) return values[0];
            return Mth.m_14179_((frame - frames[i - 1]) / (frames[i] - frames[i - 1]),
                values[i - 1], values[i]);
        }
    }
    /**
     * Parameters are keyed by numeric strings: burn reads "19", and strength reads "2" and "5", or
     * "3" and "6" for jets.
     */
    private record Animation(float length, Map<String, Curve> parameters) {}
    private record Data(Emitter[] emitters, Map<String, Animation> curves) {}

    /**
     * Loaded once during class initialisation; any failure is rethrown as IllegalStateException.
     */
    private static final Data DATA = load();
    private static final ResourceLocation FLAME =
            new ResourceLocation("mhr", "textures/effect/valstrax/jet/flame_atlas.png");

    static void preload(TextureManager textures) { textures.m_118506_(FLAME); }

    private static Data load() {
        try (InputStream in = ValstraxWingEffects.class
                .getResourceAsStream("/assets/mhr/effects/valstrax/wing_layers.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        } catch (Exception e) { throw new IllegalStateException("Valstrax wing layers", e); }
    }

    private record Material(String id, float frame) {}

    /**
     * Advances 3 frames per tick. Takeoff starts 7 ticks in and is clamped at 60, so age 10 gives
     * frame 9. Recovery is clamped at 50, and sustained flight loops every 100 frames. A null
     * result makes burn and strength return 0.
     */
    private static Material material(ValstraxAssaultEntity entity, float partial) {
        float age = entity.stageAge(partial), frame;
        String id;
        switch (entity.stage()) {
            case TAKEOFF, JET_START -> { id = "002"; frame = Mth.m_14036_((age - 7F) * 3F, 0F, 60F); }
            case RECOVER, JET_END -> { id = "005"; frame = Mth.m_14036_(age * 3F, 0F, 50F); }
            case CLIMB, ASCENT, CIRCLE, SKY_WAIT, DIVE, JET_HOLD -> { id = "000"; frame = (age * 3F) % 100F; }
            default -> {
                // In other stages, the frame follows the tick count rather than stage age.
                if (!entity.m_6084_()) return null;
                ValstraxMoves.Phase phase = entity.movePhase();
                if (entity.powerVisual(partial) < .001F && (phase == null || phase.effect().equals("none")))
                    return null;
                id = "000"; frame = (entity.f_19797_ * 3 + partial * 3F) % 100F;
            }
        }
        return new Material(id, frame);
    }

    static float burn(ValstraxAssaultEntity entity, float partial) {
        Material m = material(entity, partial);
        if (m == null) return 0;
        // Reads curve "19" of the selected set, clamps it to 0–1 and scales it by body alpha. A
        // missing id or key would throw NullPointerException.
        return Mth.m_14036_(DATA.curves.get(m.id).parameters.get("19").at(m.frame), 0F, 1F) * entity.bodyAlpha(partial);
    }

    static float strength(ValstraxAssaultEntity entity, float partial) {
        return strength(entity, partial, false);
    }

    /**
     * jet selects curves "3" and "6" instead of "2" and "5".
     */
    static float strength(ValstraxAssaultEntity entity, float partial, boolean jet) {
        Material m = material(entity, partial);
        if (m == null) return 0;
        Animation animation = DATA.curves.get(m.id);
        float blend = animation.parameters.get(jet ? "3" : "2").at(m.frame);
        float intensity = animation.parameters.get(jet ? "6" : "5").at(m.frame);
        float value = blend * intensity;
        // state is at least 0.8 while flying, otherwise 0.7 * jet power for jets or 0 for the
        // wing, unless visual power is larger.
        float state = Math.max(entity.powerVisual(partial),
                entity.flying() ? .8F : jet ? entity.jetPower(partial) * .7F : 0);
        // During INTAKE_END, state ramps up to 1 over 12 ticks of stage age.
        if (entity.stage() == ValstraxAssaultEntity.Stage.INTAKE_END)
            state = Math.max(state, Math.min(1F, entity.stageAge(partial) / 12F));
        // 1 - exp(-2v) saturates: v = 0.5 gives about 0.63, and v = 2 gives about 0.98.
        return (1F - (float) Math.exp(-value * 2F)) * entity.bodyAlpha(partial) * state;
    }

    static void render(ValstraxAssaultEntity entity, float partial, PoseStack stack,
            MultiBufferSource buffers, Matrix4f[] bones) {
        ValstraxWingAura.render(entity, partial, stack, buffers, bones);
        ValstraxWingFlames.render(entity, partial, stack, buffers, bones);
        // Emitter sprites are drawn only while visual power is at most 0.01.
        if (entity.powerVisual(partial) > .01F) return;
        float power = strength(entity, partial);
        if (power < .001F) return;
        // Uses the same 3-frames-per-tick rate as material, but from the raw tick count.
        float sourceFrame = (entity.f_19797_ + partial) * 3F;
        VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.smoke(FLAME));
        int index = 0;
        for (Emitter emitter : DATA.emitters) {
            var matrix = bones[ValstraxAssaultRig.INSTANCE.boneIndex(emitter.bone)];
            int emitterIndex = index++;
            for (int i = 0; i < emitter.count; i++) {
                float cycle = emitter.interval * emitter.count;
                // Particles of one emitter are staggered by interval and emitters by 1.3 frames.
                // For example, with interval 4 and count 5 the cycle is 20, so particle 2 of
                // emitter 0 at frame 50 has age (50 + 8) % 20 = 18 and u = 0.9.
                float age = (sourceFrame + i * emitter.interval + emitterIndex * 1.3F) % cycle;
                float u = age / cycle, seed = i * 2.399F + emitterIndex * 1.17F;
                // u lifts the particle up to 2 units over its cycle, before the bone transform is
                // applied.
                Vector3f at = matrix.transformPosition(new Vector3f(
                    ((float) Math.sin(seed) * emitter.range[0] + emitter.offset[0]) * 4F,
                    ((float) Math.cos(seed) * emitter.range[1] + emitter.offset[1]) * 4F + u * 2F,
                    ((float) Math.sin(seed * 1.7) * emitter.range[2] + emitter.offset[2]) * 4F));
                // 8x4 flame atlas
                int frame = Math.floorMod((int) (emitter.firstFrame + age * emitter.frameRate + i * 3), 32);
                stack.m_85836_(); stack.m_252880_(at.x, at.y, at.z);
                stack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
                // Sums growth * decay^k over the age, with a linear branch for decay 1 that avoids
                // 0/0. For example, growth 0.1, decay 0.5 and age 2 give 0.1 * 0.75 / 0.5 = 0.15.
                float growth = emitter.decay == 1F
                        ? age * emitter.growth
                        : emitter.growth * (1F - (float) Math.pow(emitter.decay, age)) / (1F - emitter.decay);
                float size = (emitter.size + growth) * 4F * ValstraxAssaultRig.MODEL_SCALE;
                // Fades in over 3 frames and fades out linearly across the cycle.
                float alpha = power * Mth.m_14036_(age / 3F, 0F, 1F) * (1F - u);
                // The UVs select one atlas cell: column frame % 8 and row frame / 8. For example,
                // frame 13 covers u 5/8 to 6/8 and v 1/4 to 2/4.
                for (float[] corner : new float[][]{{-size,-size,0,1},{size,-size,1,1},{size,size,1,0},{-size,size,0,0}}) {
                    out.m_252986_(stack.m_85850_().m_252922_(), corner[0], corner[1], 0)
                        .m_85950_(1F, .045F, .065F, alpha)
                        .m_7421_((frame % 8 + corner[2]) / 8F, (frame / 8 + corner[3]) / 4F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(stack.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
                }
                stack.m_85849_();
            }
        }
    }
}
