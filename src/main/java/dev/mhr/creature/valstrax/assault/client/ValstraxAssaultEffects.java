/*
 * Draws the assault's client-side visuals: camera-facing sprites for comet glow and staged
 * explosions, tapered ribbon trails along each entity's recorded path, and screen-space lens
 * halos. At the AFTER_PARTICLES stage, render and draw gather sprites into per-texture batches.
 * They also project up to four halos into a shared static list, recording the level, camera entity
 * and view type those halos were made for. At AFTER_LEVEL, screen draws the halos in an
 * orthographic overlay only if that recorded view still matches, and the list is empty once it
 * finishes. frame empties the list at the start of every render tick, so halos never carry into
 * the next frame.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxScale;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ValstraxAssaultEffects {
    /**
     * Builds a location under the effect texture folder; for example "jet/glow" becomes
     * textures/effect/valstrax/jet/glow.png in the "mhr" namespace.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("mhr", "textures/effect/valstrax/" + name + ".png");
    }

    private static final ResourceLocation GLOW = texture("jet/glow");
    private static final ResourceLocation ARC = texture("jet/arc");
    private static final ResourceLocation FLARE = texture("assault/star");
    private static final ResourceLocation HEAT = texture("assault/heat");
    private static final ResourceLocation FLASH = texture("assault/flash");
    private static final ResourceLocation SOFT = texture("assault/soft");
    /**
     * Each animated sequence has 32 frames, indexed 0 to 31; every lookup below clamps its index
     * with Math.min(31, ...) to stay in range.
     */
    private static final ResourceLocation[] SMOKE = new ResourceLocation[32];
    private static final ResourceLocation[] ASH = new ResourceLocation[32];
    private static final ResourceLocation[] FLAME = new ResourceLocation[32];

    static {
        for (int i = 0; i < 32; i++) {
            FLAME[i] = texture("jet/flame_" + i);
            SMOKE[i] = texture("assault/smoke_" + i);
            ASH[i] = texture("assault/ash_" + i);
        }
    }

    /**
     * One camera-facing quad: world-space centre, size in blocks, roll in radians applied after
     * facing the camera, then RGB tint and alpha.
     */
    private record Sprite(Vec3 at, float width, float height, float angle, float r, float g, float b, float alpha) {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // World effects draw only at AFTER_PARTICLES; the halo overlay is drawn separately by
        // screen at AFTER_LEVEL.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // If the compatibility layer accepts the callback, drawing happens later with the pose and
        // sink it supplies, which must be a BufferSource for the cast; otherwise draw runs
        // immediately on the game's buffers.
        if (EffectShaderCompatibility.defer(event.getPoseStack(),
                (pose, sink) -> draw(event, pose, (MultiBufferSource.BufferSource) sink))) return;
        draw(event, event.getPoseStack(), mc.m_91269_().m_110104_());
    }

    private static void draw(RenderLevelStageEvent event, PoseStack stack, MultiBufferSource.BufferSource buffers) {
        // Halos from any earlier pass are discarded before this pass projects new ones.
        HALOS.clear();
        Minecraft mc = Minecraft.m_91087_();
        // Remember the view the halos were projected for; screen() drops them if it changes.
        haloLevel = mc.f_91073_;
        haloCamera = mc.m_91288_();
        haloView = mc.f_91066_.m_92176_();
        // Insertion order is kept, so batches flush in the order their textures were first used in
        // this frame.
        LinkedHashMap<ResourceLocation, List<Sprite>> batches = new LinkedHashMap<>();
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        stack.m_85836_();
        // After shifting by the negative camera position, every sprite and trail vertex below can
        // be given in plain world coordinates.
        stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (var raw : mc.f_91073_.m_104735_()) {
            if (raw instanceof ValstraxDragonEnergy energy) {
                // Only kind-3 energy flagged as an assault explosion is drawn, within the same
                // 65536 limit used for assault entities. Dividing the blast radius by 5.5 gives
                // the layout scale, so a radius of 11 draws the explosion twice as large.
                if (energy.kind() == 3 && energy.assaultExplosion() && energy.m_20238_(camera) < 65536D) {
                    addExplosion(batches, energy.effectPosition(partial), energy.effectAge(partial), (float) energy.blastRadius() / 5.5F);
                }
                continue;
            }
            if (!(raw instanceof ValstraxAssaultEntity e)) continue;
            // Entities that fail m_6084_ or exceed the 65536 limit get no effects at all,
            // including their impact explosion.
            if (!e.m_6084_() || e.m_20238_(camera) > 65536D) continue;
            Vec3 p = e.geometryOrigin(partial);
            float t = e.stageAge(partial);
            float trailFade = e.cometTrailFade(partial);
            if (e.stage() == ValstraxAssaultEntity.Stage.ASCENT || e.hiddenInSky()
                    || e.stage() == ValstraxAssaultEntity.Stage.DIVE) {
                // Glow power: during ASCENT it ramps from 0 to 1 over 12 ticks (0.5 at t=6).
                // During SKY_WAIT it holds at 0.35 until t=13, then rises 0.2 per tick up to a cap
                // of 1.4, reached at t=18. Any other state, DIVE included, uses 1.
                float power = e.stage() == ValstraxAssaultEntity.Stage.ASCENT ? Mth.m_14036_(t / 12F, 0F, 1F)
                        : e.stage() == ValstraxAssaultEntity.Stage.SKY_WAIT ? t < 13F ? 0.35F : Mth.m_14036_(0.35F + (t - 13F) / 5F, 0.35F, 1.4F) : 1F;
                // In SKY_WAIT the sprite size grows 0.035 per tick, for example 2.6 at t=0 and 3.3
                // at t=20; DIVE uses a fixed 3.5.
                float size = e.stage() == ValstraxAssaultEntity.Stage.SKY_WAIT ? 2.6F + t * 0.035F
                        : e.stage() == ValstraxAssaultEntity.Stage.DIVE ? 3.5F : 2.6F;
                // Trail alpha is scaled by both power and trailFade, while trail length follows
                // trailFade alone.
                renderCometTrail(e, p, stack, buffers, camera, power * trailFade, trailFade);
                // All three sprites, the trail head and the halo sit 2 blocks above the geometry
                // origin; the flash and flare rotate slowly as stage age grows.
                add(batches, SOFT, p.m_82520_(0, 2, 0), size * 2F, size * 2F, 0F, 1F, 0.06F, 0.03F, power * 0.35F);
                add(batches, FLASH, p.m_82520_(0, 2, 0), size * 1.6F, size * 1.6F, t * 0.006F, 1F, 0.25F, 0.1F, power * 0.6F);
                add(batches, FLARE, p.m_82520_(0, 2, 0), size * 2F, size * 2F, t * 0.003F, 1F, 0.8F, 0.55F, power);
                // The halo weight is 0.75 in SKY_WAIT, 0.8 in DIVE and 0.5 otherwise.
                projectHalo(event, stack, e, p.m_82520_(0, 2, 0), power * (e.stage() == ValstraxAssaultEntity.Stage.SKY_WAIT ? 0.75F : e.stage() == ValstraxAssaultEntity.Stage.DIVE ? 0.8F : 0.5F));
            }
            // Outside those states only the trail is drawn, with alpha and length both driven by
            // trailFade, and only while trailFade is above zero.
            if (e.stage() != ValstraxAssaultEntity.Stage.ASCENT && !e.hiddenInSky()
                    && e.stage() != ValstraxAssaultEntity.Stage.DIVE && trailFade > 0F) {
                renderCometTrail(e, p, stack, buffers, camera, trailFade, trailFade);
            }
            float age = e.impactAge(partial);
            // The impact explosion plays for 68 ticks at impactPosition. During the first 5 ticks
            // a halo fades from 0.45 to 0, for example 0.27 at age 2.
            if (age >= 0F && age < 68F) {
                p = e.impactPosition();
                if (age < 5F) projectHalo(event, stack, e, p.m_82520_(0, 1.5, 0), 0.45F * (1F - age / 5F));
                addExplosion(batches, p, age, ValstraxScale.COMET_IMPACT_RADIUS / 5.5F);
            }
        }
        for (var batch : batches.entrySet()) {
            // Textures whose path contains "/smoke_" or "/ash_" use the smoke render type; all
            // others, including the flare and arcs, use glow.
            RenderType type = !batch.getKey().m_135815_().contains("/smoke_")
                    && !batch.getKey().m_135815_().contains("/ash_")
                    ? ValstraxEffectRenderTypes.glow(batch.getKey())
                    : ValstraxEffectRenderTypes.smoke(batch.getKey());
            VertexConsumer out = buffers.m_6299_(type);
            for (Sprite s : batch.getValue()) {
                stack.m_85836_();
                stack.m_85837_(s.at.f_82479_, s.at.f_82480_, s.at.f_82481_);
                // The camera rotation turns the quad to face the viewer; the second rotation then
                // applies the sprite's own angle within that plane.
                stack.m_252781_(event.getCamera().rotation());
                stack.m_252781_(Axis.f_252403_.m_252961_(s.angle));
                // Corners run from bottom-left around to top-left; texture row v=0 lands on the
                // top edge.
                float[][] q = {{-s.width / 2, -s.height / 2, 0, 1}, {s.width / 2, -s.height / 2, 1, 1},
                        {s.width / 2, s.height / 2, 1, 0}, {-s.width / 2, s.height / 2, 0, 0}};
                for (float[] v : q) {
                    vertex(out, stack, v[0], v[1], 0, v[2], v[3], s.r, s.g, s.b, s.alpha);
                }
                stack.m_85849_();
            }
            // Each type is handed to m_109912_ as soon as its sprites are written, before the next
            // type's buffer is requested.
            buffers.m_109912_(type);
        }
        stack.m_85849_();
    }

    /**
     * Builds a polyline that starts at the current head, 2 blocks up, and follows visualTrail. It
     * then draws three ribbon layers along it, each cut off at its own length and tapering toward
     * its end.
     */
    private static void renderCometTrail(ValstraxAssaultEntity e, Vec3 p, PoseStack stack,
            MultiBufferSource.BufferSource buffers, Vec3 camera, float power, float lengthScale) {
        if (power <= 0.001F || lengthScale <= 0.001F) return;
        var points = new ArrayList<Vec3>();
        points.add(p.m_82520_(0, 2, 0));
        var history = e.visualTrail();
        // Outside DIVE the first history entry is skipped; in DIVE every entry is used.
        for (int i = e.stage() == ValstraxAssaultEntity.Stage.DIVE ? 0 : 1; i < history.size(); i++) {
            Vec3 q = history.get(i).m_82520_(0, 2, 0);
            Vec3 last = points.get(points.size() - 1);
            // Points that fail the 0.002 nearness test against the previous point are dropped.
            // Longer gaps are split into steps of roughly 2 blocks, at most 4 per gap: a 5-block
            // gap gives ceil(2.5) = 3 points, and a 20-block gap still gives only 4.
            if (q.m_82557_(last) > 0.002D) {
                int n = Math.min(4, Math.max(1, (int) Math.ceil(q.m_82554_(last) / 2D)));
                for (int j = 1; j <= n; j++) points.add(last.m_165921_(q, j / (double) n));
            }
        }
        // The layers are a dark outer ribbon drawn with the smoke type, a red middle layer and a
        // short orange core. Length scales linearly with lengthScale but width only with its
        // square root: at lengthScale 0.25 the outer layer is 7 blocks long and 0.85 wide.
        float[] lengths = {28F, 16.8F, 5.6F};
        float[] widths = {1.7F, 1.35F, 0.62F};
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] *= lengthScale;
            widths[i] *= (float) Math.sqrt(lengthScale);
        }
        float[][] colors = {{0.035F, 0.008F, 0.016F}, {1F, 0.02F, 0.045F}, {1F, 0.52F, 0.15F}};
        ResourceLocation tex = texture("assault/ribbon");
        for (int layer = 0; layer < 3; layer++) {
            RenderType type = layer == 0 ? ValstraxEffectRenderTypes.smoke(tex)
                    : ValstraxEffectRenderTypes.glow(tex);
            VertexConsumer out = buffers.m_6299_(type);
            double distance = 0D;
            // distance is the length walked along the polyline so far, and each layer stops once
            // it reaches that layer's length.
            for (int i = 1; i < points.size() && distance < lengths[layer]; i++) {
                Vec3 a = points.get(i - 1);
                Vec3 b = points.get(i);
                double step = a.m_82554_(b);
                if (step < 0.001D) continue;
                // The last segment is shortened so the ribbon ends exactly at the layer length;
                // with 26 blocks walked, a 4-block step on the 28-block layer is cut at fraction
                // 0.5.
                if (distance + step > lengths[layer]) {
                    b = a.m_165921_(b, (lengths[layer] - distance) / step);
                    step = a.m_82554_(b);
                }
                // Ribbon is widened perpendicular to both the segment and the view direction.
                Vec3 side = b.m_82546_(a).m_82537_(camera.m_82546_(a)).m_82541_();
                // A side vector whose m_82556_ value is under 0.5 is treated as unusable. Such a
                // segment is skipped without adding to distance, so the taper continues unchanged
                // on later segments.
                if (side.m_82556_() < 0.5D) continue;
                // f0 and f1 give the fraction of the layer remaining at each end of the segment, 1
                // at the head and 0 at the layer's end. Width shrinks from full to a quarter, for
                // example 0.625 of full width at f=0.5. Alpha fades with f, and v = 1 - f
                // stretches the texture along the ribbon.
                float f0 = (float) (1D - distance / lengths[layer]);
                float f1 = (float) (1D - (distance + step) / lengths[layer]);
                Vec3 wa = side.m_82490_(widths[layer] * (0.25D + 0.75D * f0));
                Vec3 wb = side.m_82490_(widths[layer] * (0.25D + 0.75D * f1));
                Vec3[] quad = {a.m_82546_(wa), a.m_82549_(wa), b.m_82549_(wb), b.m_82546_(wb)};
                float[][] uv = {{0, 1 - f0}, {1, 1 - f0}, {1, 1 - f1}, {0, 1 - f1}};
                for (int v = 0; v < 4; v++) vertex(out, stack, (float) quad[v].f_82479_, (float) quad[v].f_82480_, (float) quad[v].f_82481_,
                        uv[v][0], uv[v][1], colors[layer][0], colors[layer][1], colors[layer][2], power * (v < 2 ? f0 : f1));
                distance += step;
            }
            buffers.m_109912_(type);
        }
    }

    /**
     * Layers the explosion by age: heat and flash during ticks 0 to 4, the smoke plume and ring
     * during 2 to 48, ash during 17 to 68, and arcs during 20 to 32. Every position and size
     * passes through addImpact's scale.
     */
    private static void addExplosion(Map<ResourceLocation, List<Sprite>> batches, Vec3 p, float age, float scale) {
        if (age < 0F || age >= 68F) return;
        if (age < 4F) {
            float f = 1F - age / 4F;
            // The heat sprite grows from 7 to 11 blocks while f fades it from 1 to 0.
            addImpact(batches, p, scale, HEAT, p.m_82520_(0, 1.5, 0), 7F + age, 7F + age, age * 0.15F, 1F, 0.16F, 0.07F, f);
            addImpact(batches, p, scale, FLASH, p.m_82520_(0, 1.4, 0), 10F, 10F, 0F, 1F, 0.8F, 0.55F, f * 0.8F);
        }
        if (age >= 2F && age < 48F) {
            float local = age - 2F;
            // growth eases toward 1, reaching about 0.67 at local 5. The smoke fade stays at 1
            // until age 30, then falls linearly to 0 at age 48. The frame index advances 0.72 per
            // tick and reaches 31 at about age 45.
            float growth = 1F - (float) Math.exp(-local * 0.22D);
            float fade = Mth.m_14036_((48F - age) / 18F, 0F, 1F);
            int frame = Math.min(31, (int) (local * 0.72D));
            addImpact(batches, p, scale, SMOKE[frame], p.m_82520_(0, 1.4 + growth * 3.2, 0), 4.5F + growth * 2F,
                    4.5F + growth * 2F, 0F, 1F, 1F, 1F, fade);
            // Twelve puffs sit 30 degrees apart. i % 3 picks one of three radius tiers (2.5, 3.2
            // or 3.9 times growth), a height step and a frame offset, which breaks up the ring's
            // symmetry.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI * 2D / 12D;
                float radius = growth * (2.5F + i % 3 * 0.7F);
                Vec3 at = p.m_82520_(Math.cos(a) * radius, 1.2 + growth * (i % 3) * 0.6, Math.sin(a) * radius);
                addImpact(batches, p, scale, SMOKE[Math.min(31, frame + i % 3)], at, 3.2F + growth * 1.5F,
                        3.2F + growth * 1.5F, i * 0.19F, 1F, 1F, 1F, fade * 0.93F);
            }
        }
        if (age >= 17F) {
            float local = age - 17F;
            // Ash fades in over 8 ticks after age 17 and fades out over the last 22 ticks; at age
            // 21 the product is 0.5 × 1 = 0.5.
            float fade = Mth.m_14036_(local / 8F, 0F, 1F) * Mth.m_14036_((68F - age) / 22F, 0F, 1F);
            for (int i = 0; i < 5; i++) {
                double a = i * Math.PI * 2D / 5D;
                addImpact(batches, p, scale, ASH[Math.min(31, (int) (local * 0.62D))],
                        p.m_82520_(Math.cos(a) * 3, 1 + local * 0.035, Math.sin(a) * 3), 4.8F, 3.8F,
                        i * 0.27F, 1F, 1F, 1F, fade * 0.65F);
            }
        }
        if (age >= 20F && age < 32F) {
            for (int i = 0; i < 6; i++) {
                // Six arcs sit 60 degrees apart, each flickering on a 4-tick cycle offset by 0.7
                // per index. For i=2 at age 21, local is 2.4, so alpha is 0.65 × 0.4 = 0.26.
                float local = ((age - 20F + i * 0.7F) % 4F);
                double a = i * Math.PI / 3D;
                addImpact(batches, p, scale, ARC, p.m_82520_(Math.cos(a) * 3, 1.5, Math.sin(a) * 3), 2.4F, 3F,
                        (float) a, 1F, 0.08F, 0.03F, (1F - local / 4F) * 0.65F);
            }
        }
    }

    /**
     * Multiplies both the offset from center and the sprite size by scale, so the whole layout
     * grows around the impact point; at scale 2, a sprite 3 blocks out moves to 6 and doubles in
     * size. Angle, tint and alpha are unchanged.
     */
    private static void addImpact(Map<ResourceLocation, List<Sprite>> batches, Vec3 center, float scale,
            ResourceLocation tex, Vec3 at, float w, float h, float angle, float r, float g, float b, float alpha) {
        add(batches, tex, center.m_82549_(at.m_82546_(center).m_82490_(scale)), w * scale, h * scale, angle, r, g, b, alpha);
    }

    private static void add(Map<ResourceLocation, List<Sprite>> batches, ResourceLocation tex, Vec3 p,
            float w, float h, float angle, float r, float g, float b, float alpha) {
        // The negated test rejects NaN as well as near-zero alpha, so fully faded sprites never
        // create a batch entry.
        if (!(alpha > 0.001F)) return;
        batches.computeIfAbsent(tex, k -> new ArrayList<>()).add(new Sprite(p, w, h, angle, r, g, b, alpha));
    }

    private static void vertex(VertexConsumer out, PoseStack s, float x, float y, float z, float u, float v,
            float r, float g, float b, float alpha) {
        // Writes one vertex through the current pose with the given UV and tint; the overlay,
        // light and normal values are the same for every vertex.
        out.m_252986_(s.m_85850_().m_252922_(), x, y, z).m_85950_(r, g, b, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(s.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
    }

    /**
     * x and y are screen positions as fractions of window width and height; owner is kept so
     * screen can drop the halo once the entity is gone.
     */
    private record Halo(float x, float y, float strength, ValstraxAssaultEntity owner) {
    }

    /**
     * HALOS is filled by draw and consumed by screen; projectHalo keeps it at four entries or
     * fewer.
     */
    private static final List<Halo> HALOS = new ArrayList<>();
    private static ClientLevel haloLevel;
    private static CameraType haloView;
    private static Entity haloCamera;

    private static void projectHalo(RenderLevelStageEvent event, PoseStack stack, ValstraxAssaultEntity e, Vec3 point, float strength) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        double distance = point.m_82554_(camera);
        // Halos need a point between 0.05 and 256 blocks from the camera. Strength is full up to
        // 48 blocks, then falls linearly to zero at 256, so at 152 blocks it is halved.
        if (distance < 0.05D || distance >= 256D || strength <= 0F) return;
        strength *= 1F - Mth.m_14036_((float) (distance - 48D) / 208F, 0F, 1F);
        // A block-collider ray from the camera to the point, with e as its entity context; any hit
        // hides the halo.
        if (mc.f_91073_.m_45547_(new ClipContext(camera, point, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, e)).m_6662_() != HitResult.Type.MISS) return;
        var projected = ValstraxHaloProjection.project((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_,
                stack.m_85850_().m_252922_(), event.getProjectionMatrix());
        // A null projection gives no halo. The edge factor scales strength, and the result is
        // clamped to 0.8.
        if (projected == null) return;
        var halo = new Halo(projected.x(), projected.y(), Mth.m_14036_(strength * projected.edge(), 0F, 0.8F), e);
        if (halo.strength < 0.001F) return;
        // Keep at most four halos, replacing the weakest one.
        if (HALOS.size() < 4) HALOS.add(halo);
        else {
            int weakest = 0;
            for (int i = 1; i < HALOS.size(); i++) if (HALOS.get(i).strength < HALOS.get(weakest).strength) weakest = i;
            // A new halo that is no stronger than the weakest kept one is dropped.
            if (halo.strength > HALOS.get(weakest).strength) HALOS.set(weakest, halo);
        }
    }

    /**
     * LOWEST priority makes this run after other handlers of the same stage event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void screen(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (HALOS.isEmpty()) return;
        // Halos are dropped if the level, camera entity or view type differ from those recorded in
        // draw, or if mc.f_91080_ is non-null.
        if (mc.f_91073_ != haloLevel || mc.m_91288_() != haloCamera
                || mc.f_91066_.m_92176_() != haloView || mc.f_91080_ != null) {
            HALOS.clear();
            return;
        }
        // Halos whose owner fails m_213877_ or m_6084_, or whose owner is now in another level,
        // are removed before drawing.
        HALOS.removeIf(h -> h.owner.m_213877_() || !h.owner.m_6084_() || h.owner.m_9236_() != haloLevel);
        if (HALOS.isEmpty()) return;
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        float total = 0F;
        for (var halo : HALOS) total += halo.strength;
        // When the combined strength exceeds 1, every halo is scaled so the total is 1. For
        // example, three halos of 0.8 total 2.4, so each draws at about 0.33.
        float budget = 1F / Math.max(1F, total);
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The shader, texture, colour, projection and model-view are saved here and restored in
        // the finally block.
        ShaderInstance oldShader = RenderSystem.getShader();
        int oldTexture = RenderSystem.getShaderTexture(0);
        float[] oldColor = RenderSystem.getShaderColor().clone();
        RenderSystem.backupProjectionMatrix();
        modelView.m_85836_();
        modelView.setIdentity();
        RenderSystem.applyModelViewMatrix();
        // A pixel-space orthographic projection with its origin at the top-left and y pointing
        // down, so fraction times window size gives the pixel position.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, w, h, 0F, -1F, 1F),
                VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Additive blending lets the halos only brighten the frame.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        try {
            for (var halo : HALOS) {
                float shortSide = Math.min(w, h);
                float x = halo.x * w;
                float y = halo.y * h;
                float power = halo.strength * budget;
                screenQuad(GLOW, x, y, shortSide * 0.11F, 1F, 0.12F, 0.06F, power * 0.38F);
                screenRect(GLOW, x, y, shortSide * 0.95F, shortSide * 0.006F, 1F, 0.25F, 0.18F, power * 0.28F);
                screenQuad(FLARE, x, y, shortSide * 0.1F, 1F, 0.8F, 0.65F, power * 0.6F);
                // dx and dy point from the halo to the screen centre. The ghosts at 1.55, 2.8 and
                // 3.4 times that vector lie past the centre on the same line: a halo at (100, 100)
                // on a 1000×600 window places the ring at (1220, 660).
                float dx = w * 0.5F - x;
                float dy = h * 0.5F - y;
                screenRing(x + dx * 2.8F, y + dy * 2.8F, shortSide * 0.16F, shortSide * 0.012F, power * 0.12F);
                screenQuad(GLOW, x + dx * 1.55F, y + dy * 1.55F, shortSide * 0.065F, 1F, 0.12F, 0.16F, power * 0.09F);
                screenQuad(GLOW, x + dx * 3.4F, y + dy * 3.4F, shortSide * 0.105F, 1F, 0.1F, 0.15F, power * 0.11F);
            }
        } finally {
            // The list is cleared and GL state restored even if a draw throws.
            HALOS.clear();
            RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3]);
            RenderSystem.setShaderTexture(0, oldTexture);
            RenderSystem.setShader(() -> oldShader);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /**
     * Draws 4 bands of 96 segments each. Across five radii spaced by softness, alpha runs 0, 0.35,
     * 1, 0.35, 0, so the ring peaks at radius and reaches zero at ±2 softness. Afterwards the
     * position-tex shader is set again, because screen's remaining draws rely on it.
     */
    private static void screenRing(float x, float y, float radius, float softness, float opacity) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        var buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float[] width = {-2F, -1F, 0F, 1F, 2F};
        float[] alpha = {0F, 0.35F, 1F, 0.35F, 0F};
        for (int band = 0; band < 4; band++) for (int segment = 0; segment < 96; segment++) {
            double a = segment * Math.PI * 2D / 96D;
            double b = (segment + 1) * Math.PI * 2D / 96D;
            float inner = radius + width[band] * softness;
            float outer = radius + width[band + 1] * softness;
            buffer.m_5483_(x + Math.cos(a) * inner, y + Math.sin(a) * inner, 0).m_85950_(1F, 0.08F, 0.11F, opacity * alpha[band]).m_5752_();
            buffer.m_5483_(x + Math.cos(b) * inner, y + Math.sin(b) * inner, 0).m_85950_(1F, 0.08F, 0.11F, opacity * alpha[band]).m_5752_();
            buffer.m_5483_(x + Math.cos(b) * outer, y + Math.sin(b) * outer, 0).m_85950_(1F, 0.08F, 0.11F, opacity * alpha[band + 1]).m_5752_();
            buffer.m_5483_(x + Math.cos(a) * outer, y + Math.sin(a) * outer, 0).m_85950_(1F, 0.08F, 0.11F, opacity * alpha[band + 1]).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
    }

    private static void screenQuad(ResourceLocation texture, float x, float y, float size, float r, float g, float b, float alpha) {
        screenRect(texture, x, y, size, size, r, g, b, alpha);
    }

    /**
     * Texture and tint come from shader state, so vertices carry only position and UV; the rect is
     * centred on (x, y).
     */
    private static void screenRect(ResourceLocation texture, float x, float y, float width, float height,
                                   float r, float g, float b, float alpha) {
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(r, g, b, alpha);
        var buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        buffer.m_5483_(x - width / 2, y + height / 2, 0).m_7421_(0, 1).m_5752_();
        buffer.m_5483_(x + width / 2, y + height / 2, 0).m_7421_(1, 1).m_5752_();
        buffer.m_5483_(x + width / 2, y - height / 2, 0).m_7421_(1, 0).m_5752_();
        buffer.m_5483_(x - width / 2, y - height / 2, 0).m_7421_(0, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Clearing at the start of each render tick means halos that screen never drew do not
        // appear in a later frame.
        if (event.phase == TickEvent.Phase.START) {
            HALOS.clear();
            haloLevel = null;
            haloCamera = null;
        }
    }
}
