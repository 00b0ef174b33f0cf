/*
 * Draws Dual Blades effects on the client: red dust from both blades in demon state, and, after
 * particles render, a tether to a bound target and swing trails. A trail ribbon joins each blade
 * point to where it was on the previous frame. TRAILS keeps each player's previous points along
 * with the move serial, so ribbons join only frames of the same move. Entries go away when a
 * player stops swinging or leaves the render set, when the level is gone, or when the client logs
 * out. All ribbons share one render type and are flushed once per frame.
 */
package dev.mhr.weapon.dual.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.client.ElectricRenderTypes;
import dev.mhr.weapon.action.client.ActionPose;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class DualEffects {
    /**
     * Blade points from the last rendered frame, tagged with the move serial they belong to.
     */
    private record Trail(int serial, Vec3 left, Vec3 right) {}
    private static final Map<UUID, Trail> TRAILS = new HashMap<>();

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) { TRAILS.clear(); return; }
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            // Spawns only every fourth tick, e.g. ticks 0, 4 and 8, and skips players whose pose
            // is inactive, who are not in demon state, or who pass the m_20145_ check.
            if (!DualPose.active(p) || !DualBlades.state(p).demon || p.f_19797_ % 4 != 0 || p.m_20145_()) continue;
            // Demon mode sheds red dust from both blades.
            DustParticleOptions demon = new DustParticleOptions(new Vector3f(1f, .08f, .16f), .55f);
            // One particle per blade point, with a small upward speed of .02.
            for (boolean left : new boolean[]{false,true}) { Vec3 point = ActionPose.bladePoint(p,left,0); mc.f_91073_.m_7106_(demon, point.f_82479_, point.f_82480_, point.f_82481_, 0, .02, 0); }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Blade trails and the bind tether are drawn as camera-facing ribbons.
        var stack = e.getPoseStack(); Vec3 cam = e.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = ElectricRenderTypes.HUNTER_WIRE;
        VertexConsumer consumer = buffers.m_6299_(type);
        // Translating by minus the camera lets world coordinates go straight into the vertices.
        // present collects every player handled this frame.
        stack.m_85836_(); stack.m_85837_(-cam.f_82479_,-cam.f_82480_,-cam.f_82481_); Set<UUID> present = new HashSet<>();
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            // Players beyond 64 blocks are skipped, compared as squared distance 4096.
            if (!DualBlades.equipped(player) || player.m_20145_() || player.m_20238_(cam) > 64*64) continue;
            DualState state = DualBlades.state(player); present.add(player.m_20148_());
            // Sagging tether from the player to the bound target.
            if (state.bindTicks > 0 && mc.f_91073_.m_6815_(state.boundEntity) instanceof LivingEntity target) {
                Vec3 shoulder = player.m_20318_(e.getPartialTick()).m_82520_(0,1.15,0); Vec3 grip = target.m_20191_().m_82399_(); Vec3 previous = shoulder;
                // Sixteen segments run from the shoulder to the target's box centre. Each point
                // drops by .15·sin(πt), which is 0 at both ends and .15 at t = .5, so the line
                // sags in the middle.
                for (int j = 1; j <= 16; j++) { double t = j/16.0; Vec3 point = shoulder.m_165921_(grip,t).m_82520_(0,-.15*Math.sin(Math.PI*t),0); ribbon(consumer,stack,cam,previous,point,.018f,false); previous=point; }
            }
            // A swing lasts from one tick before to one tick after any hit window, e.g. a window
            // of 5 to 8 draws trails from age 4 to 9.
            boolean swinging = state.active() && state.move.timing().hits().stream().anyMatch(h -> state.age >= h.start()-1 && state.age <= h.end()+1);
            if (!DualPose.active(player) || !swinging) { TRAILS.remove(player.m_20148_()); continue; }
            Vec3 left = ActionPose.bladePoint(player, true, e.getPartialTick()), right = ActionPose.bladePoint(player, false, e.getPartialTick());
            Trail old = TRAILS.put(player.m_20148_(), new Trail(state.serial,left,right));
            // A missing entry or a new serial only stores the points, because a ribbon needs a
            // previous point from the same move.
            if (old == null || old.serial != state.serial) continue;
            // Segments of 3 blocks or more (squared 9) are skipped, so a large jump between frames
            // draws no streak.
            if (old.left.m_82557_(left) < 3*3) ribbon(consumer,stack,cam,old.left,left,.065f,state.demon);
            if (old.right.m_82557_(right) < 3*3) ribbon(consumer,stack,cam,old.right,right,.065f,state.demon);
        }
        // Drops entries for players not seen this frame, then flushes the shared buffer and
        // restores the pose stack.
        TRAILS.keySet().retainAll(present); buffers.m_109912_(type); stack.m_85849_();
    }

    private static void ribbon(VertexConsumer consumer, PoseStack stack, Vec3 cam, Vec3 a, Vec3 b, float half, boolean demon) {
        // The width direction is the segment crossed with the direction to the camera, normalized
        // and scaled to half, so the quad faces the viewer. Corners run a-side, a+side, b+side,
        // b-side.
        Vec3 side = b.m_82546_(a).m_82537_(cam.m_82546_(a)).m_82541_().m_82490_(half); Vec3[] v = {a.m_82546_(side),a.m_82549_(side),b.m_82549_(side),b.m_82546_(side)};
        // Demon ribbons use colour (1, .15, .24) and others (.6, 1, .88), both at alpha .75. u is
        // 0 on corners 0 and 3, and v is 0 at the a end.
        for (int i=0;i<4;i++) consumer.m_252986_(stack.m_85850_().m_252922_(),(float)v[i].f_82479_,(float)v[i].f_82480_,(float)v[i].f_82481_).m_85950_(demon?1f:.6f,demon?.15f:1f,demon?.24f:.88f,.75f)
                .m_7421_(i==0||i==3?0:1,i<2?0:1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(stack.m_85850_().m_252943_(),0,1,0).m_5752_();
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { TRAILS.clear(); }
    private DualEffects() {}
}
