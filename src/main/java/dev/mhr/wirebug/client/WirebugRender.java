/*
 * Draws each pulling player's wire as a sagging, camera-facing ribbon, with a pulsing sprite at
 * its end, and spawns dust particles there. It also replaces the first-person hand with a custom
 * arm while WirebugPose is active. The static maps carry data across one frame. before() stores an
 * inverted pose matrix when a player's render starts, HandLayer uses it during that render to
 * record the hand's world position, and after() drops the matrix. render() runs later in the
 * frame, at the AFTER_PARTICLES stage, reads HAND and then clears both maps.
 */
package dev.mhr.wirebug.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mhr.client.ElectricRenderTypes;
import dev.mhr.wirebug.WirebugState;
import dev.mhr.wirebug.Wirebugs;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws wirebug wires, the bug sprite at each wire's end and the first-person arm while wiring.
 */
public final class WirebugRender {
    /**
     * Inverted copy of the pose matrix taken when player rendering starts, keyed by the integer
     * each player returns from m_19879_. An entry exists only while that player's render is in
     * progress.
     */
    private static final Map<Integer, Matrix4f> BASE = new HashMap<>();
    /**
     * World-space hand position per player, written by HandLayer and read by render(). It is
     * cleared every frame, so a player not rendered this frame has no entry and gets no wire.
     */
    private static final Map<Integer, Vec3> HAND = new HashMap<>();
    private static final ResourceLocation BUG = new ResourceLocation("mhr", "textures/gui/wirebug/ready.png");
    private static final DustParticleOptions DUST = new DustParticleOptions(new Vector3f(0.35F, 1.0F, 0.75F), 0.65F);
    /**
     * Built lazily on the first hand() call that gets past its checks, then reused.
     */
    private static ModelPart arm, slimArm;

    private WirebugRender() {}

    /**
     * During CAST the second argument is (age + partial) / 3 capped at 1. At age 1 with partial
     * 0.5 it is 0.5, and from age 3 on it stays 1. In any other phase the anchor is returned
     * directly.
     */
    public static Vec3 endpoint(WirebugState s, float partial) {
        return s.phase == WirebugState.Phase.CAST
                ? s.origin.m_165921_(s.anchor, Math.min(1.0, (s.age + partial) / 3.0))
                : s.anchor;
    }

    @SubscribeEvent
    public static void before(RenderPlayerEvent.Pre e) {
        if (WirebugPose.active(e.getEntity())) {
            // Only players in the wirebug pose get a base matrix, so HandLayer does nothing for
            // everyone else.
            BASE.put(e.getEntity().m_19879_(), new Matrix4f(e.getPoseStack().m_85850_().m_252922_()).invert());
        }
    }

    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post e) {
        BASE.remove(e.getEntity().m_19879_());
    }

    /** Records the world-space position of the wire hand while the wirebug pose is active. */
    public static final class HandLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public HandLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        /**
         * Multiplying the stored inverse by the arm's current transform cancels the transforms
         * shared with the start of the player's render. The point at local (0, 0.625, 0) on model
         * part f_102812_ becomes an offset from the player, which is added to m_20318_(partial).
         */
        @Override public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                                      float swing, float amount, float partial, float age, float yaw, float pitch) {
            var base = BASE.get(p.m_19879_());
            if (base == null) return;
            // Push and pop keep the arm transform out of later layers.
            stack.m_85836_();
            m_117386_().f_102812_.m_104299_(stack);
            var point = new Matrix4f(base).mul(stack.m_85850_().m_252922_())
                    .transformPosition(new Vector3f(0, 0.625F, 0));
            HAND.put(p.m_19879_(), p.m_20318_(partial).m_82520_(point.x, point.y, point.z));
            stack.m_85849_();
        }
    }

    /**
     * Runs once per client tick at END, and not when there is no level or m_91104_() is true.
     */
    @SubscribeEvent public static void particles(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().m_91104_()) return;
        Minecraft mc = Minecraft.m_91087_();
        for (var p : mc.f_91073_.m_6907_()) {
            var s = Wirebugs.state(p);
            // The comparison is squared distance, so 64 * 64 = 4096 limits spawning to players
            // within 64 blocks of the local player.
            if (!s.pulling() || mc.f_91074_ == null || p.m_20280_(mc.f_91074_) > 64 * 64) continue;
            Vec3 v = endpoint(s, 0);
            // Two particles per tick, each offset by (random - 0.5) * 0.25, which gives a range of
            // [-0.125, 0.125) per axis. Each drifts upward at 0.012.
            for (int i = 0; i < 2; i++) mc.f_91073_.m_7106_(
                    DUST, v.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.25,
                    v.f_82480_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.25,
                    v.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.25, 0, 0.012, 0);
        }
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level nothing is drawn, but both maps are still emptied so no stale positions
        // survive.
        if (mc.f_91073_ == null) { HAND.clear(); BASE.clear(); return; }
        Vec3 camera = e.getCamera().m_90583_();
        PoseStack stack = e.getPoseStack();
        var buffers = mc.m_91269_().m_110104_();
        stack.m_85836_();
        // Translating by the negated camera position lets world coordinates be passed straight to
        // the vertices.
        stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        var type = ElectricRenderTypes.HUNTER_WIRE;
        var out = buffers.m_6299_(type);
        for (var p : mc.f_91073_.m_6907_()) {
            var s = Wirebugs.state(p);
            if (!s.pulling() || p.m_20238_(camera) > 64 * 64 || p.m_20145_()) continue;
            var from = HAND.get(p.m_19879_());
            // In first person the camera is the local player's viewpoint, so draw the local line from a
            // stable camera-space hand anchor rather than from the renderer's animated bone.
            if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
                // Forward comes from pitch and yaw, right from yaw + 90 at zero pitch, and up is
                // their normalized cross product. The offsets 0.58 forward, 0.27 left and 0.2 down
                // match the translation in hand(), so the wire starts at the drawn arm.
                Vec3 forward = Vec3.m_82498_(p.m_5686_(e.getPartialTick()), p.m_5675_(e.getPartialTick()));
                Vec3 right = Vec3.m_82498_(0, p.m_5675_(e.getPartialTick()) + 90);
                var up = right.m_82537_(forward).m_82541_();
                from = camera.m_82549_(forward.m_82490_(0.58)).m_82546_(right.m_82490_(0.27)).m_82546_(up.m_82490_(0.2));
            }
            // Remote players not rendered this frame have no HAND entry and are skipped.
            if (from == null) continue;
            Vec3 end = endpoint(s, e.getPartialTick());
            // The wire is split into 18 segments. Each point sags by 0.09 * sin(t * PI), which is
            // 0 at both ends and 0.09 at the middle (i = 9, t = 0.5). The v coordinates run 0 to 1
            // along the whole wire.
            for (int i = 1; i <= 18; i++) {
                double t = i / 18.0, tp = (i - 1) / 18.0;
                Vec3 a = from.m_165921_(end, tp).m_82520_(0, -0.09 * Math.sin(tp * Math.PI), 0);
                Vec3 b = from.m_165921_(end, t).m_82520_(0, -0.09 * Math.sin(t * Math.PI), 0);
                ribbon(out, stack, camera, a, b, 0.025F, (i - 1) / 18.0F, i / 18.0F);
            }
        }
        buffers.m_109912_(type);
        var bugType = RenderType.m_234338_(BUG);
        for (var p : mc.f_91073_.m_6907_()) {
            var s = Wirebugs.state(p);
            if (!s.pulling() || p.m_20238_(camera) > 64 * 64 || p.m_20145_()) continue;
            Vec3 end = endpoint(s, e.getPartialTick());
            stack.m_85836_();
            stack.m_85837_(end.f_82479_, end.f_82480_, end.f_82481_);
            // The quad is built flat in the local XY plane, so it takes its orientation from the
            // rotation returned by m_253208_().
            stack.m_252781_(mc.m_91290_().m_253208_());
            // The radius pulses between 0.172 and 0.208, driven by the player's f_19797_ plus the
            // partial tick.
            float r = 0.19F + 0.018F * (float) Math.sin((p.f_19797_ + e.getPartialTick()) * 0.9);
            var v = buffers.m_6299_(bugType);
            var matrix = stack.m_85850_();
            // Each corner holds x, y, u and v, giving a 2r square that carries the full texture.
            float[][] corners = {{-r, -r, 0, 1}, {r, -r, 1, 1}, {r, r, 1, 0}, {-r, r, 0, 0}};
            for (float[] c : corners)
                v.m_252986_(matrix.m_252922_(), c[0], c[1], 0).m_85950_(0.7F, 1, 0.88F, 1).m_7421_(c[2], c[3])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(matrix.m_252943_(), 0, 0, 1).m_5752_();
            stack.m_85849_();
        }
        buffers.m_109912_(bugType);
        stack.m_85849_();
        // Clearing here means the next frame relies only on fresh positions from that frame's
        // player renders.
        HAND.clear();
        BASE.clear();
    }

    private static void ribbon(VertexConsumer out, PoseStack stack, Vec3 camera, Vec3 a, Vec3 b, float width,
                               float v0, float v1) {
        // The cross product of the segment direction and the direction to the camera gives a
        // sideways vector. Scaling it by width (0.025) makes the ribbon 0.05 wide and turned
        // toward the viewer.
        var side = b.m_82546_(a).m_82537_(camera.m_82546_(a)).m_82541_().m_82490_(width);
        // Vertices run a-side, a+side, b+side, b-side. u is 0 on the minus side and 1 on the plus
        // side, and v is v0 at a and v1 at b.
        Vec3[] p = {a.m_82546_(side), a.m_82549_(side), b.m_82549_(side), b.m_82546_(side)};
        for (int i = 0; i < 4; i++) {
            out.m_252986_(stack.m_85850_().m_252922_(), (float) p[i].f_82479_, (float) p[i].f_82480_,
                            (float) p[i].f_82481_)
                    .m_85950_(0.6F, 1, 0.88F, 0.92F).m_7421_(i == 0 || i == 3 ? 0 : 1, i < 2 ? v0 : v1)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(stack.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
        }
    }

    /**
     * A 12-tall arm box that is 3 wide when slim and 4 otherwise, plus a sleeve inflated by 0.2.
     * The boxes use texture offsets (32, 48) and (48, 48) on a 64x64 texture.
     */
    private static ModelPart arm(boolean slim) {
        var mesh = new MeshDefinition();
        float w = slim ? 3 : 4;
        mesh.m_171576_().m_171599_("arm", CubeListBuilder.m_171558_().m_171514_(32, 48)
                .m_171481_(-w / 2, -12, -2, w, 12, 4), PartPose.f_171404_);
        mesh.m_171576_().m_171599_("sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48)
                .m_171488_(-w / 2, -12, -2, w, 12, 4, new CubeDeformation(0.2F)), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    @SubscribeEvent public static void hand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        var p = mc.f_91074_;
        if (p == null || !WirebugPose.active(p)) return;
        // The event is cancelled for both hands before the hand check, so the stock hand stays
        // hidden even in the off-hand pass. Only the main-hand pass draws the arm.
        e.setCanceled(true);
        if (e.getHand() != InteractionHand.MAIN_HAND || p.m_20145_()) return;
        if (arm == null) { arm = arm(false); slimArm = arm(true); }
        var s = Wirebugs.state(p);
        float t = s.age + e.getPartialTick();
        // In COAST the fade rises as t / 14 and reaches 1 at t = 14. In CAST it falls as 1 - t / 3
        // and reaches 0 at t = 3. In other phases it is 0.
        float fade = s.phase == WirebugState.Phase.COAST ? Math.min(1, t / 14)
                : s.phase == WirebugState.Phase.CAST ? Math.max(0, 1 - t / 3f) : 0;
        var pose = e.getPoseStack();
        pose.m_85836_();
        // The arm drops by fade * 0.4. For example, at COAST t = 7 the fade is 0.5 and y becomes
        // -0.4.
        pose.m_85837_(-0.27, -0.2 - fade * 0.4, -0.58);
        pose.m_252781_(Axis.f_252529_.m_252977_(-68));
        pose.m_252781_(Axis.f_252403_.m_252977_(-16));
        // A model name of "slim" selects the 3-wide arm.
        var bones = p.m_108564_().equals("slim") ? slimArm : arm;
        // The sleeve shows only when m_36170_ returns true for LEFT_SLEEVE.
        bones.m_171324_("sleeve").f_104207_ = p.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        bones.m_104301_(pose, e.getMultiBufferSource().m_6299_(RenderType.m_110458_(p.m_108560_())),
                e.getPackedLight(), OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
