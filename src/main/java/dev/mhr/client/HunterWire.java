/*
 * Draws the hunter's wires while riding. Before a riding player renders, before moves its pose to
 * the ride seat and stores the inverse of that frame under the entity id. The arm layer runs
 * inside that render, turns each hand tip into a world position and queues it. At the
 * after-particles stage, wires draws binding ribbons for every ready ride within 64 blocks and a
 * wire from each queued hand to anchors on the monster, then clears both stores. The layer draws
 * only while a frame is stored for that player, and after removes it.
 */
package dev.mhr.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mhr.entity.KhezuEntity;
import dev.mhr.hunting.MountPath;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class HunterWire {
    /**
     * Counters that wires rewrites each frame: ready rides drawn and hand records queued.
     */
    public static int renderedBindings;
    public static int renderedHands;
    private static final ResourceLocation TEXTURE = new ResourceLocation("mhr", "textures/effect/hunter_wire.png");
    /**
     * Inverse rider frame per entity id, present only between the player's Pre and Post render
     * events and cleared again by wires.
     */
    private static final Map<Integer, Matrix4f> BASE = new HashMap<>();
    private record Hands(RideController monster, Vec3 left, Vec3 right) {}
    /**
     * Hand positions queued by the layer, possibly several per frame, consumed and cleared by
     * wires.
     */
    private static final List<Hands> HANDS = new ArrayList<>();

    @SubscribeEvent
    public static void before(RenderPlayerEvent.Pre e) {
        if (!RiderPose.active(e.getEntity())) {
            return;
        }
        var p = e.getEntity();
        var controller = RideControllers.of(p.m_20202_());
        var k = controller.entity();
        float partial = e.getPartialTick();
        // Move the rider from its own position to the ride seat.
        Vec3 offset = controller.riderPosition(partial).m_82546_(p.m_20318_(partial));
        e.getPoseStack().m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        // Remember the inverse of the posed frame so the arm layer can place the hands relative to it.
        BASE.put(p.m_19879_(), new Matrix4f(e.getPoseStack().m_85850_().m_252922_()).invert());
        // During the boarding tween, turn the rider toward the mount point.
        float u = controller.mountProgress(partial);
        if (u < 1F) {
            float body = Mth.m_14189_(partial, k.f_20884_, k.f_20883_);
            float head = Mth.m_14189_(partial, p.f_20886_, p.f_20885_);
            // Body yaw comes from the mount and head yaw from the rider. Their wrapped difference
            // is clamped to ±85, and past 50 degrees a fifth of it is added back. Example: head
            // 100 and body 0 give delta 85 and actual 15; 85² exceeds 2500, so 17 is added, giving
            // actual 32.
            float delta = Mth.m_14036_(Mth.m_14177_(head - body), -85.0F, 85.0F);
            float actual = head - delta;
            if (delta * delta > 2500.0F) {
                actual += delta * 0.2F;
            }
            // On a Khezu the target direction runs from the mount origin to the centre of its
            // third part box; on other mounts it runs from the rider to the first wire anchor.
            Vec3 toward = k instanceof KhezuEntity khezu
                    ? khezu.partBounds(partial)[2].m_82399_().m_82546_(khezu.hunt.mountOrigin(partial))
                    : controller.wireAnchor(0, 0, partial).m_82546_(p.m_20318_(partial));
            // Horizontal direction as a yaw in degrees via atan2(-x, z); a target straight along
            // +z gives 0 and one along +x gives -90.
            float facing = (float) (Math.atan2(-toward.f_82479_, toward.f_82481_) * 180.0 / Math.PI);
            // The weight rises with u/0.15 and falls with how far u is past 0.65 over 0.30, both
            // shaped by MountPath.smooth.
            float weight = MountPath.smooth(u / 0.15F) * (1F - MountPath.smooth((u - 0.65F) / 0.30F));
            float desired = actual + Mth.m_14177_(facing - actual) * weight;
            // Rotating about Y by actual minus desired turns the drawn rider through the weighted
            // share of the wrapped gap to the target yaw.
            e.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(actual - desired));
        }
    }

    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post e) {
        // Removing the frame ends the window in which the layer draws hands for this player.
        BASE.remove(e.getEntity().m_19879_());
    }

    public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public Layer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer p, float swing, float amount, float partial, float age, float yaw, float pitch) {
            // Needs the frame stored by before for this entity, so hands are taken only between
            // before and after for the same player.
            if (!RiderPose.active(p) || !BASE.containsKey(p.m_19879_())) {
                return;
            }
            RideController controller = RideControllers.of(p.m_20202_());
            Vec3 origin = controller.riderPosition(partial);
            // World position of each hand: the arm's tip transformed back through the rider frame.
            Vec3[] hands = new Vec3[2];
            PlayerModel<AbstractClientPlayer> m = m_117386_();
            ModelPart[] arms = {m.f_102812_, m.f_102811_};
            // Index 0 takes the first arm and feeds Hands.left; index 1 takes the second and feeds
            // Hands.right.
            for (int i = 0; i < 2; i++) {
                // The push and pop keep one arm's transform out of the next arm and out of later
                // layers.
                stack.m_85836_();
                arms[i].m_104299_(stack);
                // Multiplying the stored inverse by the current pose leaves only the change since
                // before. The fixed point down the arm is expressed in that frame and then added
                // to the seat position.
                Vector3f v = new Matrix4f(BASE.get(p.m_19879_())).mul(stack.m_85850_().m_252922_())
                        .transformPosition(new Vector3f(0F, 0.5625F, 0F));
                hands[i] = origin.m_82520_(v.x(), v.y(), v.z());
                stack.m_85849_();
            }
            HANDS.add(new Hands(controller, hands[0], hands[1]));
        }
    }

    @SubscribeEvent
    public static void wires(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded, queued data is dropped without drawing.
        if (minecraft.f_91073_ == null) {
            HANDS.clear();
            BASE.clear();
            return;
        }
        Vec3 camera = e.getCamera().m_90583_();
        PoseStack stack = e.getPoseStack();
        stack.m_85836_();
        // Shifting by minus the camera position lets every vertex below be given in world
        // coordinates.
        stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        renderedBindings = 0;
        renderedHands = HANDS.size();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        RenderType type = ElectricRenderTypes.HUNTER_WIRE;
        VertexConsumer out = buffers.m_6299_(type);
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            RideController controller = RideControllers.of(entity);
            // Skips entities without a ready controller or farther than 64 blocks away; the test
            // compares squared distance against 4096.
            if (controller == null || !controller.ready() || entity.m_20238_(camera) > 64D * 64D) {
                continue;
            }
            var k = controller.entity();
            renderedBindings++;
            float age = k.f_19797_ + e.getPartialTick();
            float fade = controller.bindingFade(e.getPartialTick());
            // Three binding loops, each drawn as a flickering ribbon of 48 segments.
            for (int loop = 0; loop < 3; loop++) {
                String bone = loop < 2 ? "body" : "neck_00_skin";
                float along = loop == 0 ? 0.30F : loop == 1 ? 0.72F : 0.45F;
                Vec3 prev = controller.bindingPoint(loop, 0F, e.getPartialTick());
                for (int segment = 1; segment <= 48; segment++) {
                    // Segment s spans u from (s-1)/48 to s/48, and the same pair becomes its v
                    // texture range.
                    float u = segment / 48F;
                    Vec3 next = controller.bindingPoint(loop, u, e.getPartialTick());
                    // Alpha varies between 0.74 and 0.98 along the loop and over time, then is
                    // scaled by the binding fade.
                    ribbon(out, stack, camera, prev, next, 0.085F,
                            (0.86F + 0.12F * (float) Math.sin(age * 0.12 + u * 12)) * fade,
                            (segment - 1) / 48F, u);
                    prev = next;
                }
            }
        }
        for (Hands h : HANDS) {
            RideController controller = h.monster();
            LivingEntity k = controller.entity();
            // Skip monsters that are no longer controlled, removed or too far away.
            if (!controller.controlled() || k.m_213877_() || k.m_20238_(camera) > 64D * 64D) {
                continue;
            }
            Vec3 axis = k.m_20154_().m_82542_(1D, 0D, 1D).m_82541_();
            for (int hand = 0; hand < 2; hand++) {
                for (int branch = 0; branch < 2; branch++) {
                    String bone = branch == 0 ? (hand == 0 ? "neck_00_skin" : "neck_01_skin")
                            : (hand == 0 ? "left_shoulder" : "right_shoulder");
                    Vec3 end = controller.wireAnchor(hand, branch, e.getPartialTick());
                    Vec3 from = hand == 0 ? h.left() : h.right();
                    // Taut during the gesture, slack afterwards.
                    float t = controller.gestureTime(e.getPartialTick());
                    float tension = t < controller.gestureLength() ? 1F : 0.45F;
                    Vec3 prev = from;
                    int segments = 18;
                    for (int i = 1; i <= segments; i++) {
                        double u = i / (double) segments;
                        // The sag curve is 0 at both ends and 1 at the middle, so a taut wire dips
                        // 0.07 at its midpoint and a slack one 0.07 + 0.55 × 0.18 = 0.169.
                        double curve = Math.sin(u * Math.PI);
                        // Sag below the straight line, more when the wire is slack.
                        Vec3 next = from.m_165921_(end, u).m_82520_(0D, -(0.07 + (1F - tension) * 0.18) * curve, 0D);
                        // Half-width 0.075, turned toward the camera the same way as in ribbon.
                        Vec3 side = next.m_82546_(prev).m_82537_(camera.m_82546_(prev)).m_82541_().m_82490_(0.075);
                        Vec3[] points = {prev.m_82546_(side), prev.m_82549_(side), next.m_82549_(side), next.m_82546_(side)};
                        for (int v = 0; v < 4; v++) {
                            Vec3 p = points[v];
                            out.m_252986_(stack.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                                    .m_85950_(0.62F, 1F, 0.93F, 0.94F)
                                    .m_7421_(v == 0 || v == 3 ? 0F : 1F, v < 2 ? (i - 1) / 18F : i / 18F)
                                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                                    .m_252939_(stack.m_85850_().m_252943_(), 0F, 1F, 0F).m_5752_();
                        }
                        prev = next;
                    }
                }
            }
        }
        // Flushes this render type's batch before the pose is popped and the queues are cleared.
        buffers.m_109912_(type);
        stack.m_85849_();
        // Because of this clear, hands queued but not drawn this frame are never drawn later.
        HANDS.clear();
        BASE.clear();
    }

    /**
     * Emits one quad from from to to. The side vector is the segment direction crossed with the
     * direction to the camera, normalised and scaled by width, so the strip faces the viewer and
     * is twice width across. Corners get u 0 or 1 across the strip and v0 or v1 along it.
     */
    private static void ribbon(VertexConsumer out, PoseStack stack, Vec3 camera, Vec3 from, Vec3 to, float width, float alpha, float v0, float v1) {
        Vec3 side = to.m_82546_(from).m_82537_(camera.m_82546_(from)).m_82541_().m_82490_(width);
        Vec3[] p = {from.m_82546_(side), from.m_82549_(side), to.m_82549_(side), to.m_82546_(side)};
        for (int i = 0; i < 4; i++) {
            out.m_252986_(stack.m_85850_().m_252922_(), (float) p[i].f_82479_, (float) p[i].f_82480_, (float) p[i].f_82481_)
                    .m_85950_(0.62F, 1F, 0.93F, alpha).m_7421_(i == 0 || i == 3 ? 0F : 1F, i < 2 ? v0 : v1)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(stack.m_85850_().m_252943_(), 0F, 1F, 0F).m_5752_();
        }
    }

    private HunterWire() {
    }
}
