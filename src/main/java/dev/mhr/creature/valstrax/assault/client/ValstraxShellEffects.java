/*
 * Renders the dragon-energy shell: a lit core mesh with a streak and trail in flight, stacked
 * camera-facing flash layers on impact, and a fading smoke puff on dissipation. Class
 * initialisation reads the layer data and the core mesh from bundled JSON and registers every
 * texture path the data names, so preload can fetch them ahead of first use. flight, impact and
 * dissipate each take an energy entity and draw relative to its interpolated render position,
 * sharing frame, ribbon and vertex for sprite choice and quad output.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxScale;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxEffectMesh;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ValstraxShellEffects {

    /**
     * One sprite from the layer data: a texture path and its uv rectangle, read by the quad code
     * as u0, v0, u1, v1.
     */
    private record RawFrame(String texture, float[] uv) {}

    /**
     * One impact flash layer: animation frames, RGBA tint, ticks at full opacity (keep), fade
     * length in ticks (vanish), frames per tick, half-size and a fixed spin in radians.
     */
    private record Layer(RawFrame[] frames, float[] color, float keep, float vanish,
                         float frameRate, float size, float rotation) {}

    private record Data(RawFrame[] streak, RawFrame[] trail, Layer[] impact) {}

    private static final ResourceLocation CORE_TEXTURE = new ResourceLocation(
        "mhr", "textures/effect/valstrax/bullet_core.png");
    private static final ResourceLocation NOISE = new ResourceLocation(
        "mhr", "textures/effect/valstrax/beam/tex_0004_cm_05_0000_alba.png");
    private static final Data DATA;
    private static final ValstraxEffectMesh CORE;
    /**
     * Maps each texture path in the layer data to one ResourceLocation; filled during class
     * initialisation and read by preload and every draw.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    static {
        // Any failure to read either resource, a missing file included, is rethrown as
        // IllegalStateException, so the class fails to initialise instead of drawing without data.
        try (InputStream in = ValstraxShellEffects.class.getResourceAsStream(
                "/assets/mhr/effects/valstrax/shell_layers.json")) {
            DATA = new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in),
                StandardCharsets.UTF_8), Data.class);
            for (RawFrame f : DATA.streak) texture(f);
            for (RawFrame f : DATA.trail) texture(f);
            for (Layer l : DATA.impact) for (RawFrame f : l.frames) texture(f);
        } catch (Exception e) {
            throw new IllegalStateException("Valstrax shell source layers", e);
        }
        try (InputStream in = ValstraxShellEffects.class.getResourceAsStream(
                "/assets/mhr/effects/valstrax/bullet_core.json")) {
            CORE = ValstraxEffectMesh.read(
                new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Valstrax 0110 source core", e);
        }
    }

    static void preload(TextureManager textures) {
        textures.m_118506_(CORE_TEXTURE);
        textures.m_118506_(NOISE);
        for (ResourceLocation t : TEXTURES.values()) textures.m_118506_(t);
    }

    private static ResourceLocation texture(RawFrame f) {
        return TEXTURES.computeIfAbsent(f.texture, ResourceLocation::new);
    }

    private record Frame(ResourceLocation texture, float[] uv) {}

    private static RawFrame frame(RawFrame[] frames, float age) {
        // Truncates the age to a frame index and clamps it to the array, so late ages hold the
        // last frame and negative ages the first.
        return frames[Math.min(frames.length - 1, Math.max(0, (int) age))];
    }

    static void flight(ValstraxDragonEnergy e, float partial, PoseStack stack,
            MultiBufferSource buffers, Vec3 camera) {
        // When drawing is deferred, this same flight call is replayed later with the deferred
        // stack and buffers.
        if (EffectShaderCompatibility.defer(stack,
                (late, draw) -> flight(e, partial, late, draw, camera))) return;
        float age = e.effectAge(partial);
        Vec3 direction = e.flightDirection();
        // A near-zero flight direction gives no orientation, so nothing is drawn.
        if (direction.m_82556_() < 1.0e-8) return;
        Quaternionf orientation = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), direction.m_252839_());
        stack.m_85836_();
        stack.m_252781_(orientation);
        float unit = ValstraxEffectScale.SOURCE_TO_WORLD;
        // Applied right to left: the mesh is stretched 2, 4, 2, rotated so its long Y axis lies
        // along local Z, which the orientation above aims along the flight direction, then scaled
        // from source units to world units.
        Matrix4f matrix = new Matrix4f().scale(unit).rotateX(-(float) (Math.PI / 2.0)).scale(2.0F, 4.0F, 2.0F);
        VertexConsumer out = buffers.m_6299_(ValstraxShellMaterial.TYPE);
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        Matrix3f normals = new Matrix3f();
        matrix.normal(normals);
        for (int i = 0; i < CORE.indices().length; i += 3) {
            // Each triangle is emitted as a quad by repeating its last corner.
            for (int corner = 0; corner < 4; corner++) {
                int v = CORE.indices()[i + Math.min(corner, 2)];
                matrix.transformPosition(p.set(CORE.positions()[v]));
                float[] uv = CORE.uv()[v];
                normals.transform(n.set(CORE.normals()[v])).normalize();
                out.m_252986_(stack.m_85850_().m_252922_(), p.x, p.y, p.z)
                    .m_85950_(1, 1, 1, CORE.colors()[v][3]).m_7421_(uv[0], uv[1])
                    .m_7122_(Math.round(CORE.uv1()[v][0] * 32766),
                        Math.min(32767, Math.round(age / 20.0F * 256.0F)))
                    .m_85969_(15728880).m_252939_(stack.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
            }
        }
        stack.m_85849_();
        // The pose was popped above, so the combat shell effect and the ribbons below are drawn
        // unrotated, in entity-relative space.
        ValstraxCombatEffects.shell(e, partial, stack, buffers);
        float worldUnit = ValstraxEffectScale.SOURCE_TO_WORLD;
        // The streak grows 1.25 per tick from a 0.3 minimum up to three source units and points
        // backward from the shell.
        float length = Math.min(3.0F * worldUnit, Math.max(0.3F, age * 1.25F));
        // The streak animation cycles through its frames at 1.5 frames per tick.
        RawFrame streak = frame(DATA.streak, age * 1.5F % DATA.streak.length);
        ribbon(stack, buffers, streak, Vec3.f_82478_, direction.m_82490_(-length), camera,
            0.28F * worldUnit, 0.80F, 0.32156864F, 0.32156864F, 0.85F);
        List<Vec3> history = e.trailPoints();
        Vec3 renderOrigin = e.m_20318_(partial);
        Vec3 last = renderOrigin;
        for (int i = 0; i < history.size(); i++) {
            Vec3 at = history.get(i);
            // The trail stops at the first gap longer than 8 blocks (squared distance 64), so a
            // large jump between recorded points ends the trail instead of being bridged.
            if (last.m_82557_(at) > 64.0) break;
            // Fade runs from 1 at the first point down to 1/n at the last; with 4 points it gives
            // 1, 0.75, 0.5, 0.25, setting both width and opacity.
            float fade = (float) (history.size() - i) / Math.max(1, history.size());
            // Trail ribbons use every third trail frame, clamped to the last, and the non-additive
            // smoke type.
            ribbon(stack, buffers, frame(DATA.trail, i * 3), last.m_82546_(renderOrigin),
                at.m_82546_(renderOrigin), camera, 0.12F + 0.24F * fade, 0.28F,
                0.025F, 0.04F, fade * 0.65F, false);
            last = at;
        }
    }

    private static void ribbon(PoseStack stack, MultiBufferSource buffers, RawFrame frame,
            Vec3 a, Vec3 b, Vec3 view, float width, float r, float g, float blue, float alpha) {
        ribbon(stack, buffers, frame, a, b, view, width, r, g, blue, alpha, true);
    }

    private static void ribbon(PoseStack stack, MultiBufferSource buffers, RawFrame frame,
            Vec3 a, Vec3 b, Vec3 view, float width, float r, float g, float blue, float alpha, boolean additive) {
        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0e-8) return;
        Vec3 side = axis.m_82537_(view.m_82546_(a));
        // When the segment points at the viewer, the side vector falls back to crossing with world
        // up and then with the X axis, so the ribbon keeps a width.
        if (side.m_82556_() < 1.0e-8) side = axis.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-8) side = axis.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_().m_82490_(width);
        VertexConsumer out = buffers.m_6299_(additive
            ? ValstraxEffectRenderTypes.glow(texture(frame))
            : ValstraxEffectRenderTypes.smoke(texture(frame)));
        float[] uv = frame.uv;
        vertex(out, stack, a.m_82546_(side), uv[0], uv[1], r, g, blue, alpha);
        vertex(out, stack, a.m_82549_(side), uv[2], uv[1], r, g, blue, alpha);
        // The far end is pinched to 8% of the width and 10% of the alpha, giving each ribbon a
        // tapered, fading tail.
        vertex(out, stack, b.m_82549_(side.m_82490_(.08)), uv[2], uv[3], r, g, blue, alpha * .10F);
        vertex(out, stack, b.m_82546_(side.m_82490_(.08)), uv[0], uv[3], r, g, blue, alpha * .10F);
    }

    static void impact(ValstraxDragonEnergy e, float partial, PoseStack stack,
            MultiBufferSource buffers, Quaternionf camera) {
        float age = e.effectAge(partial);
        Vec3 offset = e.effectPosition(partial).m_82546_(e.m_20318_(partial));
        stack.m_85836_();
        stack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        for (Layer l : DATA.impact) {
            // Each layer is opaque up to keep ticks, then fades linearly over vanish ticks; keep 4
            // and vanish 8 give 0.5 at age 8, while vanish 0 or less hides the layer once keep has
            // passed.
            float alpha = age <= l.keep ? 1.0F : l.vanish <= 0.0F ? 0.0F : Math.max(0.0F, 1.0F - (age - l.keep) / l.vanish);
            if (alpha <= 0.0F) continue;
            RawFrame f = frame(l.frames, age * l.frameRate);
            // Size scales with the blast radius over the source distance for 2.0 and grows 3.5%
            // per tick for the first 10 ticks, reaching 1.35 times.
            float size = l.size * (float) (e.blastRadius() / ValstraxScale.sourceDistance(2.0))
                * (1.0F + Math.min(age, 10.0F) * 0.035F);
            stack.m_85836_();
            // The camera rotation makes the quad a billboard; the layer's own rotation then spins
            // it within the view plane.
            stack.m_252781_(camera);
            stack.m_252781_(new Quaternionf().rotateZ(l.rotation));
            VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.glow(texture(f)));
            // Red is floored at 0.7 so every layer keeps a red tint whatever its data says.
            float r = Math.max(0.7F, l.color[0]);
            float g = l.color[1];
            float b = l.color[2];
            vertex(out, stack, new Vec3(-size, -size, 0), f.uv[0], f.uv[3], r, g, b, alpha * l.color[3]);
            vertex(out, stack, new Vec3(size, -size, 0), f.uv[2], f.uv[3], r, g, b, alpha * l.color[3]);
            vertex(out, stack, new Vec3(size, size, 0), f.uv[2], f.uv[1], r, g, b, alpha * l.color[3]);
            vertex(out, stack, new Vec3(-size, size, 0), f.uv[0], f.uv[1], r, g, b, alpha * l.color[3]);
            stack.m_85849_();
        }
        stack.m_85849_();
    }

    static void dissipate(ValstraxDragonEnergy e, float partial, PoseStack stack,
            MultiBufferSource buffers, Quaternionf camera) {
        float age = e.effectAge(partial);
        // The puff fades linearly over 24 ticks; at age 12 it is at half strength, drawn at 0.275
        // opacity.
        float alpha = Math.max(0.0F, 1.0F - age / 24.0F);
        if (alpha <= 0.0F) return;
        // Steps through the trail frames one per tick, holding the last.
        RawFrame f = frame(DATA.trail, Math.min(DATA.trail.length - 1, age));
        float size = 0.30F + age * 0.012F;
        Vec3 offset = e.effectPosition(partial).m_82546_(e.m_20318_(partial));
        stack.m_85836_();
        stack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        stack.m_252781_(camera);
        VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.smoke(texture(f)));
        vertex(out, stack, new Vec3(-size, -size, 0), f.uv[0], f.uv[3], 0.60F, 0.035F, 0.075F, alpha * 0.55F);
        vertex(out, stack, new Vec3(size, -size, 0), f.uv[2], f.uv[3], 0.60F, 0.035F, 0.075F, alpha * 0.55F);
        vertex(out, stack, new Vec3(size, size, 0), f.uv[2], f.uv[1], 0.60F, 0.035F, 0.075F, alpha * 0.55F);
        vertex(out, stack, new Vec3(-size, size, 0), f.uv[0], f.uv[1], 0.60F, 0.035F, 0.075F, alpha * 0.55F);
        stack.m_85849_();
    }

    private static void vertex(VertexConsumer out, PoseStack stack, Vec3 p, float u, float v,
            float r, float g, float b, float a) {
        // Positions go through the pose matrix here, using JOML's column-major entries (x' = m00 x
        // + m10 y + m20 z + m30), and are written with the single-call vertex form.
        Matrix4f m = stack.m_85850_().m_252922_();
        Matrix3f n = stack.m_85850_().m_252943_();
        float x = (float) p.f_82479_;
        float y = (float) p.f_82480_;
        float z = (float) p.f_82481_;
        // The normal passed is the normal matrix's column for local +Y, the same for all four
        // corners.
        out.m_5954_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
            m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
            m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
            r, g, b, a, u, v, OverlayTexture.f_118083_, 15728880, n.m10(), n.m11(), n.m12());
    }
}
