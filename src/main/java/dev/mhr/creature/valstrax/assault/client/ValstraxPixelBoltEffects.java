/*
 * Draws Valstrax dragon-energy bolts from atlas frames and timings loaded from JSON at class init.
 * Loading requires the six layers core, envelope, trail, launch, impact and dissipate, each with
 * at least one frame. For kind 0, render() draws envelope and core ribbons behind the anchor, a
 * head sprite when the bolt points along the view line, trail ribbons through stored points and a
 * launch flipbook. Every other kind gets an impact flipbook (not kind 4) and a dissipate flipbook.
 * All positions are relative to the effect anchor inside one pushed pose.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders Valstrax bolts from atlas frame rectangles and launch, impact and dissipate timings. */
final class ValstraxPixelBoltEffects {
    /**
     * The uv array is read as u0, v0, u1, v1: indices 0 and 2 give horizontal edges, 1 and 3
     * vertical ones.
     */
    private record Frame(float[] uv) { }

    private record Layer(String texture, Frame[] frames, String blend) { }

    private record Timing(float launchTicks, float impactTicks, float dissipateTicks,
                          float impactHalfSize, float launchHalfSize) { }

    private record Data(Map<String, Layer> layers, Timing timing) { }

    private static final Data DATA;
    /**
     * Filled only for the six required layer names, so buffer() finds a texture only for those.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    static {
        try (InputStream source = ValstraxPixelBoltEffects.class.getResourceAsStream(
                "/assets/mhr/effects/valstrax/pixel_bolt.json")) {
            DATA = new Gson().fromJson(new InputStreamReader(
                    Objects.requireNonNull(source), StandardCharsets.UTF_8), Data.class);
            for (String name : List.of("core", "envelope", "trail", "launch", "impact", "dissipate")) {
                var layer = Objects.requireNonNull(DATA.layers.get(name), name);
                if (layer.frames.length == 0) throw new IllegalArgumentException(name);
                TEXTURES.put(name, new ResourceLocation(layer.texture));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Original Valstrax bolt atlases", exception);
        }
    }

    static void render(ValstraxDragonEnergy energy, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, Vec3 cameraPosition, Quaternionf cameraRotation) {
        float age = energy.effectAge(partialTick);
        Vec3 renderOrigin = energy.m_20318_(partialTick);
        Vec3 anchor = energy.effectPosition(partialTick);
        // renderOffset moves from the entity's render origin to the effect anchor, and camera is
        // expressed relative to the anchor, so all later geometry is anchor-local.
        Vec3 renderOffset = anchor.m_82546_(renderOrigin);
        Vec3 camera = cameraPosition.m_82546_(anchor);
        pose.m_85836_();
        pose.m_85837_(renderOffset.f_82479_, renderOffset.f_82480_, renderOffset.f_82481_);
        if (energy.kind() == 0) {
            Vec3 direction = energy.flightDirection();
            // Length grows 1.25 per tick of age and is clamped to 0.30..5.90. Age 0 gives 0.30,
            // age 2 gives 2.5, age 10 gives 5.90.
            float length = Math.min(5.90F, Math.max(0.30F, age * 1.25F));
            Vec3 forward = direction.m_82490_(-length);
            ribbon(pose, buffer, "envelope", age, Vec3.f_82478_, forward, camera, 0.200F, 0.85F);
            ribbon(pose, buffer, "core", age, Vec3.f_82478_, direction.m_82490_(-length * 0.82), camera, 0.065F, 1.0F);
            // Absolute cosine between the flight direction and the direction to the camera. Above
            // 0.75 the ribbons are seen nearly end-on, so a sprite is added whose alpha ramps as
            // (facing−0.75)/0.25; facing 0.875 gives 0.5.
            float facing = (float) Math.abs(direction.m_82526_(camera.m_82541_()));
            if (facing > 0.75F) {
                // Cloned so that trimming v to the first 12% of the frame's height does not change
                // the shared frame data.
                float[] uv = frame("core", age, true).uv.clone();
                uv[3] = uv[1] + (uv[3] - uv[1]) * 0.12F;
                sprite(pose, buffer, "core", uv, Vec3.f_82478_, 0.085F, (facing - 0.75F) / 0.25F, cameraRotation);
            }
            List<Vec3> trail = energy.trailPoints();
            Vec3 next = anchor;
            for (int index = 0; index < trail.size(); index++) {
                Vec3 previous = trail.get(index);
                // Stops at the first segment longer than 8 blocks (squared distance 64), and all
                // points after it are dropped.
                if (next.m_82557_(previous) > 64.0D) break;
                // Fade runs from 1 for the newest segment down to 1/size; with 4 points it is 1,
                // .75, .5, .25. It widens and brightens newer segments, and each segment's frame
                // lags one tick per index.
                float fade = (float) (trail.size() - index) / Math.max(1, trail.size());
                float trailAge = age - index;
                ribbon(pose, buffer, "trail", trailAge, next.m_82546_(anchor), previous.m_82546_(anchor),
                        camera, 0.080F + 0.090F * fade, 0.60F * fade);
                next = previous;
            }
            if (age < DATA.timing.launchTicks) {
                // Spreads the launch duration over all launch frames. With launchTicks 4 and 8
                // frames, age 2 maps to frame 4.
                float frameAge = age / DATA.timing.launchTicks * DATA.layers.get("launch").frames.length;
                sprite(pose, buffer, "launch", frame("launch", frameAge, false).uv,
                        energy.launchPosition().m_82546_(anchor), DATA.timing.launchHalfSize,
                        1.0F, cameraRotation);
            }
        } else {
            // Kind 4 skips the impact flipbook and starts dissipating at age 0. Other kinds start
            // dissipating 2 ticks after the effect age begins.
            boolean transientBurst = energy.kind() == 4;
            if (!transientBurst && age < DATA.timing.impactTicks) {
                float frameAge = age / DATA.timing.impactTicks * DATA.layers.get("impact").frames.length;
                sprite(pose, buffer, "impact", frame("impact", frameAge, false).uv,
                        Vec3.f_82478_, DATA.timing.impactHalfSize, 1.0F, cameraRotation);
            }
            float dissipateAge = transientBurst ? age : age - 2.0F;
            if (dissipateAge >= 0.0F && dissipateAge < DATA.timing.dissipateTicks) {
                float frameAge = dissipateAge / DATA.timing.dissipateTicks
                        * DATA.layers.get("dissipate").frames.length;
                sprite(pose, buffer, "dissipate", frame("dissipate", frameAge, false).uv,
                        Vec3.f_82478_, DATA.timing.impactHalfSize, 1.0F, cameraRotation);
            }
        }
        pose.m_85849_();
    }

    /**
     * Negative age maps to frame 0. Looping wraps the index and non-looping clamps it to the last
     * frame; with 3 frames and age 7.4, loop gives 1 and clamp gives 2.
     */
    private static Frame frame(String layer, float age, boolean loop) {
        Frame[] frames = DATA.layers.get(layer).frames;
        int index = Math.max(0, (int) age);
        return frames[loop ? index % frames.length : Math.min(index, frames.length - 1)];
    }

    private static VertexConsumer buffer(MultiBufferSource source, String layer) {
        // Only the exact blend string "translucent" selects the translucent pixel type. Any other
        // value, including null, selects the other one.
        return source.m_6299_(ValstraxEffectRenderTypes.pixel(TEXTURES.get(layer),
                "translucent".equals(DATA.layers.get(layer).blend)));
    }

    private static void ribbon(PoseStack pose, MultiBufferSource source, String layer, float age,
                               Vec3 start, Vec3 end, Vec3 camera, float radius, float alpha) {
        Vec3 axis = end.m_82546_(start);
        // A zero-length segment has no direction to build a ribbon from and is skipped.
        if (axis.m_82556_() < 1.0e-8D) return;
        // The cross product with the view vector makes the ribbon face the camera. When the axis
        // is parallel to that vector, world up is tried and then world X.
        Vec3 side = axis.m_82537_(camera.m_82546_(start));
        if (side.m_82556_() < 1.0e-8D) {
            side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.m_82556_() < 1.0e-8D) {
            side = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        // Each edge is offset by radius, so the ribbon is 2×radius wide.
        side = side.m_82541_().m_82490_(radius);
        float[] uv = frame(layer, age, true).uv;
        var out = buffer(source, layer);
        vertex(out, pose, start.m_82546_(side), uv[0], uv[1], alpha);
        vertex(out, pose, start.m_82549_(side), uv[2], uv[1], alpha);
        vertex(out, pose, end.m_82549_(side), uv[2], uv[3], alpha);
        vertex(out, pose, end.m_82546_(side), uv[0], uv[3], alpha);
    }

    private static void sprite(PoseStack pose, MultiBufferSource source, String layer, float[] uv,
                              Vec3 position, float halfSize, float alpha, Quaternionf cameraRotation) {
        pose.m_85836_();
        pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        // Applying the camera rotation turns the quad to face the viewer at the offset position.
        pose.m_252781_(cameraRotation);
        var out = buffer(source, layer);
        vertex(out, pose, new Vec3(-halfSize, -halfSize, 0.0D), uv[0], uv[3], alpha);
        vertex(out, pose, new Vec3(halfSize, -halfSize, 0.0D), uv[2], uv[3], alpha);
        vertex(out, pose, new Vec3(halfSize, halfSize, 0.0D), uv[2], uv[1], alpha);
        vertex(out, pose, new Vec3(-halfSize, halfSize, 0.0D), uv[0], uv[1], alpha);
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer out, PoseStack pose, Vec3 position,
                               float u, float v, float alpha) {
        // Transforms the position by the current pose matrix directly. It emits white color with
        // the given alpha, no overlay, full-bright packed light 15728880, and as normal the normal
        // matrix's column 1, i.e. the transformed +Y axis.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float x = (float) position.f_82479_;
        float y = (float) position.f_82480_;
        float z = (float) position.f_82481_;
        out.m_5954_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                1.0F, 1.0F, 1.0F, alpha, u, v, OverlayTexture.f_118083_, 15728880,
                n.m10(), n.m11(), n.m12());
    }
}
