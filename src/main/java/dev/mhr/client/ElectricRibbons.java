/*
 * Draws flickering lightning ribbons after the particle stage for nearby Khezu entities during
 * discharge, bite or breath windows, and for thunder balls. The static block loads per-kind
 * emitter lists from a JSON resource once, and that map is only read afterwards. Each frame,
 * render either hands drawing to EffectShaderCompatibility or calls draw itself. draw turns
 * emitter timing into Ribbon polylines through emit and ribbon, then renders every ribbon as
 * camera-facing quads through quad. Randoms are seeded from entity id, emitter id and birth index,
 * so a ribbon keeps the same shape for its whole life instead of re-rolling each frame.
 */
package dev.mhr.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.combat.ActionCatalog;
import dev.mhr.creature.khezu.KhezuActions;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.entity.ThunderBallEntity;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ElectricRibbons {
    /**
     * Keyed by effect kind; emit looks up "body", "charge" and "ball", so the JSON must define
     * each kind that emit is called with.
     */
    private static final Map<String, Emitter[]> EMITTERS = new HashMap<>();
    private static final ResourceLocation RIBBON = new ResourceLocation("mhr",
        "textures/effect/lightning_ribbon.png");

    static {
        // Any failure here, including a missing resource or malformed JSON, becomes an
        // IllegalStateException that aborts class initialization.
        try (InputStream in = ElectricRibbons.class
            .getResourceAsStream("/assets/mhr/effects/emitters.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("effects").entrySet()) {
                // Each value must be an array of objects whose fields match Emitter.
                EMITTERS.put(e.getKey(), gson.fromJson(e.getValue(), Emitter[].class));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Missing source emitters", ex);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the after-particles stage draws, and only while mc.f_91073_ is set, because draw
        // iterates its entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || mc.f_91073_ == null) return;
        // When defer returns true, drawing happens later through the callback with the sink it
        // supplies, so nothing is drawn now.
        if (EffectShaderCompatibility.defer(event.getPoseStack(), (pose, sink) ->
            draw(event, pose, (MultiBufferSource.BufferSource) sink))) return;
        draw(event, event.getPoseStack(), mc.m_91269_().m_110104_());
    }

    /**
     * Pushes the pose, collects ribbons in world coordinates, draws them, then pops; every path
     * must pop to keep the stack balanced.
     */
    private static void draw(RenderLevelStageEvent event, PoseStack stack, MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        List<Ribbon> ribbons = new ArrayList<>();
        stack.m_85836_();
        // Translating by the negative camera position lets ribbon points stay in world
        // coordinates.
        stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // The cutoff is 80 * 80 = 6400 on the m_20238_ value.
            if (entity.m_20238_(camera) > 80.0 * 80.0) continue;
            if (entity instanceof KhezuEntity khezu && khezu.m_6084_()
                && !khezu.hunt.captured() && !khezu.corpseLifecycle().fading()) {
                ActionCatalog.Move move = KhezuActions.get(khezu.action());
                // The partial tick is scaled by actionSpeed so interpolation follows the action's
                // playback rate.
                float time = (float) (khezu.animationTicks() + partial * khezu.actionSpeed());
                boolean discharge = KhezuEntity.isDischarge(khezu.action())
                    || khezu.action().equals("electric_bite") || khezu.action().equals("feint_discharge");
                boolean charge = KhezuEntity.isBreath(khezu.action());
                // Example with impact 30: a discharge runs from 6 to 30 + activeWindow, a breath
                // charge from 8 to 34.
                float start = move.impact() - (discharge ? 24.0F : 22.0F);
                float end = move.impact() + (discharge ? KhezuEntity.activeWindow(khezu.action()) : 4.0F);
                if ((discharge || charge) && time >= start && time <= end) {
                    AABB[] boxes = khezu.partBounds(partial);
                    // Full strength only from impact onward on a real discharge; the buildup
                    // before impact, breath charges and feints use 0.45.
                    float strength = discharge && time >= move.impact()
                        && !khezu.action().equals("feint_discharge") ? 1.0F : 0.45F;
                    // A feint shows only the buildup: from impact on it draws nothing and moves to
                    // the next entity.
                    if (khezu.action().equals("feint_discharge") && time >= move.impact()) continue;
                    // Passing time - start makes emitter delays count from the window start.
                    emit(ribbons, discharge ? "body" : "charge", time - start, khezu.m_19879_(),
                        boxes, strength);
                    // Full-strength discharges add two more body layers, offset in time and seed
                    // so their births and shapes differ from the first.
                    if (discharge && strength > 0.8F) {
                        emit(ribbons, "body", time - start + .7F, khezu.m_19879_() + 7919,
                            boxes, .9F);
                        emit(ribbons, "body", time - start + 1.3F, khezu.m_19879_() + 15401,
                            boxes, .8F);
                        // The seed changes with (long) (time * 1.5), so the nine shell arcs
                        // re-roll about every two thirds of a tick and hold steady in between.
                        Random coverage = new Random(khezu.m_19879_() * 7907L + (long) (time * 1.5));
                        AABB shell = boxes[2].m_82377_(.35, .25, .35);
                        for (int arc = 0; arc < 9; arc++) ribbon(ribbons,
                            surface(shell, coverage), surface(shell, coverage), coverage, .24F, .85F, time);
                    }
                }
                // Khezu entities never fall through to the thunder ball check.
                continue;
            }
            if (!(entity instanceof ThunderBallEntity ball) || ball.mode() == 3) continue;
            // Interpolates between previous and current position by the partial tick, raised by
            // 0.2.
            Vec3 pos = new Vec3(
                ball.f_19854_ + (ball.m_20185_() - ball.f_19854_) * partial,
                ball.f_19855_ + (ball.m_20186_() - ball.f_19855_) * partial + .2,
                ball.f_19856_ + (ball.m_20189_() - ball.f_19856_) * partial);
            // Mode 0 uses a 0.85 box around the point, other modes 1.25.
            double size = ball.mode() == 0 ? .85 : 1.25;
            emit(ribbons, "ball", ball.f_19797_ + partial, ball.m_19879_(),
                new AABB[] { new AABB(pos, pos).m_82400_(size) }, 1.0F);
        }
        // Nothing to draw: the pose is still popped.
        if (ribbons.isEmpty()) {
            stack.m_85849_();
            return;
        }

        // Pass 0 draws a wide textured glow (width × 3, alpha × 0.7), pass 1 a thin untextured
        // core (width × 0.25, full alpha); for a body ribbon of width 0.17 that is half-widths
        // 0.51 and 0.0425. Each pass is flushed before the next type.
        for (int pass = 0; pass < 2; pass++) {
            boolean core = pass == 1;
            RenderType type = core ? RenderType.m_110502_() : RenderType.m_234338_(RIBBON);
            VertexConsumer buffer = buffers.m_6299_(type);
            for (Ribbon ribbon : ribbons) {
                for (int i = 0, segments = ribbon.points.length - 1; i < segments; i++) {
                    Vec3 start = ribbon.points[i];
                    Vec3 end = ribbon.points[i + 1];
                    // The cross product of the segment direction and the direction to the camera
                    // gives a sideways vector, so each quad faces the viewer.
                    Vec3 side = end.m_82546_(start).m_82537_(camera.m_82546_(start)).m_82541_();
                    // v runs from 0 to 1 along the ribbon, so the texture stretches over its whole
                    // length.
                    quad(stack, buffer, start, end, side.m_82490_(ribbon.width * (core ? .25 : 3.0)),
                        ribbon.alpha * (core ? 1.0F : .7F), i / (float) segments, (i + 1) / (float) segments, core);
                }
            }
            buffers.m_109912_(type);
        }
        stack.m_85849_();
    }

    /**
     * Snaps one random axis to a face (0 or 1) and keeps the other two uniform, giving a point on
     * the box surface; faces are picked equally regardless of their size.
     */
    private static Vec3 surface(AABB box, Random random) {
        double x = random.nextDouble(), y = random.nextDouble(), z = random.nextDouble();
        switch (random.nextInt(3)) {
            case 0 -> x = random.nextBoolean() ? 0 : 1;
            case 1 -> y = random.nextBoolean() ? 0 : 1;
            default -> z = random.nextBoolean() ? 0 : 1;
        }
        return new Vec3(
            box.f_82288_ + x * box.m_82362_(),
            box.f_82289_ + y * box.m_82376_(),
            box.f_82290_ + z * box.m_82385_());
    }

    /**
     * Each emitter spawns a ribbon every interval after delay and keeps it for life. Example:
     * delay 2, interval 3, life 5, time 10 gives newest = 2; birth 2 has age 2 and draws, birth 1
     * has age 5 and is dropped, birth 0 has age 8 and is dropped. At most 16 recent births are
     * checked.
     */
    private static void emit(List<Ribbon> ribbons, String kind, float time, int seed,
        AABB[] boxes, float strength) {
        for (Emitter emitter : EMITTERS.get(kind)) {
            int newest = (int) Math.floor((time - emitter.delay) / emitter.interval);
            for (int i = 0; i < Math.min(16, emitter.count); i++) {
                int birth = newest - i;
                if (birth < 0) continue;
                float age = time - emitter.delay - birth * emitter.interval;
                if (age < 0 || age >= emitter.life) continue;
                // Same entity, emitter and birth always give the same seed, so the ribbon keeps
                // its shape each frame.
                Random random = new Random(seed * 1_000_003L + emitter.id * 10_007L + birth * 257L);
                Vec3 from, to;
                if (kind.equals("body")) {
                    // Body arcs run from box 2 to one of boxes 1 to 7, so partBounds must return
                    // at least eight boxes.
                    int limb = 1 + random.nextInt(7);
                    from = surface(boxes[2], random);
                    to = surface(boxes[limb], random);
                    // Ends whose m_82557_ value is below 1 are pushed apart by (1, 0.7, 0) so the
                    // arc stays visible.
                    if (from.m_82557_(to) < 1.0) to = to.m_82520_(1.0, .7, 0.0);
                } else {
                    AABB box = boxes[0];
                    from = surface(box, random);
                    // Non-body kinds use only box 0; ball arcs lift their end by 0.2.
                    to = surface(box, random).m_82520_(0.0, kind.equals("ball") ? .2 : 0.0, 0.0);
                }
                // Fades linearly from strength at birth to zero at the end of life.
                float fade = (1.0F - age / emitter.life) * strength;
                ribbon(ribbons, from, to, random, (kind.equals("body") ? .17F : .085F) * strength, fade, time);
                // Strong body arcs have a one-in-two chance of a thin branch dropping 0.7 from the
                // 60% point with up to ±1 sideways drift.
                if (kind.equals("body") && strength > .8F && random.nextBoolean()) {
                    Vec3 mid = from.m_165921_(to, .6);
                    ribbon(ribbons, mid, mid.m_82520_(random.nextDouble() * 2 - 1, -.7, random.nextDouble() * 2 - 1),
                        random, .04F, fade * .7F, time);
                }
            }
        }
    }

    /**
     * Segment count is three per unit of length, clamped to 5 to 20; jitter is 12% of the length,
     * capped at 0.35. Example: length 4 gives 12 segments and jitter 0.35. Endpoints are never
     * jittered, so the ribbon stays anchored.
     */
    private static void ribbon(List<Ribbon> ribbons, Vec3 from, Vec3 to, Random random,
        float width, float alpha, float time) {
        int segments = Math.max(5, Math.min(20, (int) (from.m_82554_(to) * 3)));
        Vec3[] points = new Vec3[segments + 1];
        double jitter = Math.min(.35, from.m_82554_(to) * .12);
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            Vec3 point = from.m_165921_(to, t);
            if (i > 0 && i < segments) point = point.m_82520_(
                (random.nextDouble() - .5) * jitter,
                (random.nextDouble() - .5) * jitter,
                (random.nextDouble() - .5) * jitter);
            points[i] = point;
        }
        ribbons.add(new Ribbon(points, width, alpha));
    }

    /**
     * Corners go start - side, start + side, end + side, end - side; u runs across the width and v
     * along the length. One normal from the pose is shared by all four corners.
     */
    private static void quad(PoseStack stack, VertexConsumer buffer, Vec3 start, Vec3 end,
        Vec3 side, float alpha, float v0, float v1, boolean core) {
        Matrix4f matrix = stack.m_85850_().m_252922_();
        Vector3f normal = stack.m_85850_().m_252943_().transform(new Vector3f(0, 1, 0));
        Vector3f point = new Vector3f();
        for (int i = 0; i < 4; i++) {
            Vec3 base = i < 2 ? start : end;
            float sign = i == 0 || i == 3 ? -1.0F : 1.0F;
            matrix.transformPosition(point.set(
                (float) (base.f_82479_ + side.f_82479_ * sign),
                (float) (base.f_82480_ + side.f_82480_ * sign),
                (float) (base.f_82481_ + side.f_82481_ * sign)));
            // The core pass writes only position and a bluish-white color; the glow pass writes
            // the full vertex with texture, overlay, light and normal.
            if (core) {
                buffer.m_5483_(point.x, point.y, point.z).m_85950_(.9F, .96F, 1, alpha).m_5752_();
            } else {
                // Full-bright packed light so the ribbon ignores world lighting.
                buffer.m_5954_(point.x, point.y, point.z, .55F, .7F, 1, alpha,
                    i == 0 || i == 3 ? 0 : 1, i < 2 ? v0 : v1, OverlayTexture.f_118083_,
                    15728880, normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * count caps live ribbons per emitter (up to 16); interval, delay and life use the same time
     * units as emit's time; id only feeds the seed.
     */
    private record Emitter(int id, int count, float interval, float delay, float life) {}
    private record Ribbon(Vec3[] points, float width, float alpha) {}
}
