/*
 * Draws a first-person sharpening animation: the right arm with the main-hand item, the left arm
 * with a whetstone, and additive sparks. On its first call, render builds four arm models (wide
 * and slim, left and right), then shifts the pose and hands over to sharpen, which turns one time
 * value into poses for both hands. Time eases in up to 0.18, runs four strokes of 0.175, and eases
 * out from 0.86 to 1. The arm models are static and shared by every call.
 */
package dev.mhr.equipment.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mhr.equipment.EquipmentModule;
import dev.mhr.weapon.PairAppearance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;

/**
 * 1人称の研ぎ演出。右手の剣と左手の砥石をプレイヤーのスキンの腕で描き、研いでいる間は火花を出す。
 */
public final class FirstPerson {

    /**
     * Built together on the first render and reused; side and slimness choose the skin region and
     * the arm width.
     */
    private static ModelPart right;
    private static ModelPart left;
    private static ModelPart rightSlim;
    private static ModelPart leftSlim;

    private static ModelPart arm(boolean left, boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        // Offsets into the 64×64 skin: the right arm is at (40,16) and the left at (32,48); the
        // sleeve layer is at (40,32) and (48,48).
        int u = left ? 32 : 40;
        int v = left ? 48 : 16;
        // The cube is centred on x and hangs 12 units below the origin; slim arms are 3 wide
        // instead of 4.
        float width = slim ? 3.0f : 4.0f;
        mesh.m_171576_().m_171599_("arm",
                CubeListBuilder.m_171558_().m_171514_(u, v).m_171481_(-width / 2, -12, -2, width, 12, 4),
                PartPose.f_171404_);
        // 袖(スキン2層目)。
        mesh.m_171576_().m_171599_("sleeve",
                CubeListBuilder.m_171558_().m_171514_(left ? 48 : 40, left ? 48 : 32)
                        .m_171488_(-width / 2, -12, -2, width, 12, 4, new CubeDeformation(0.2f)),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    /**
     * Smoothstep of the clamped input: 0 and 1 at the ends with zero slope there, for example
     * s(0.25) = 0.0625 × 2.5 = 0.15625.
     */
    private static float s(float v) {
        v = Math.max(0.0f, Math.min(1.0f, v));
        return v * v * (3.0f - 2.0f * v);
    }

    public static void render(RenderHandEvent event, ItemStack mainHand, boolean sharpening, float idle) {
        // 双剣なら右手に持つ1本の見た目に差し替える。
        mainHand = PairAppearance.hand(Minecraft.m_91087_().f_91074_, InteractionHand.MAIN_HAND, mainHand);
        // All four models are assigned together, so testing one of them is enough.
        if (right == null) {
            right = arm(false, false);
            left = arm(true, false);
            rightSlim = arm(false, true);
            leftSlim = arm(true, true);
        }
        PoseStack ms = event.getPoseStack();
        ms.m_85836_();
        ms.m_85837_(0.0, -0.055, -0.22);
        sharpen(ms, event.getMultiBufferSource(), event.getPackedLight(), mainHand, idle);
        ms.m_85849_();
    }

    private static void sharpen(PoseStack ms, MultiBufferSource bufferSource, int light, ItemStack mainHand, float time) {
        // f rises over the first 0.18 and out rises from 0.86 to 1, so w goes 0→1→0 and both hands
        // blend into the working pose and back out.
        float f = s(time / 0.18f);
        float out = s((time - 0.86f) / 0.14f);
        float w = f * (1.0f - out);
        // Stroke progress is clamped to 3.999 so phase stays below 1. For example, at time 0.5 raw
        // = 0.32 / 0.175 ≈ 1.829 and phase ≈ 0.829, which falls in the return part.
        float raw = Math.max(0.0f, Math.min(3.999f, (time - 0.18f) / 0.175f));
        float phase = raw - (int) raw;
        // The first 65% of each stroke is contact: xp slides the stone across, and dip lowers the
        // blade by a sine. The remaining 35% slides the stone back while upward lifts it by up to
        // 0.09. Before 0.18, phase is 0, so xp and upward are 0.
        boolean edge = time >= 0.18f && time < 0.86f && phase < 0.65f;
        float xp = phase < 0.65f ? s(phase / 0.65f) : 1.0f - s((phase - 0.65f) / 0.35f);
        float dip = edge ? (float) Math.sin(phase / 0.65f * Math.PI) : 0.0f;
        float upward = edge
                ? 0.0f
                : (float) Math.sin(Math.max(0.0f, (phase - 0.65f) / 0.35f) * Math.PI) * 0.090f;

        // 右腕と剣。
        float bx = 0.54f - 0.12f * w;
        float by = -0.68f + 0.46f * w - dip * 0.009f;
        float bz = -0.65f - 0.24f * w;
        float bladeRoll = 45.0f + 90.0f * w;
        float bladePitch = -12.0f * w;
        // The arm sits slightly below and behind the blade origin, at fixed angles.
        hand(ms, bufferSource, light, false, bx, by - 0.045f, bz + 0.055f, -48.0f, 10.0f, 32.0f);
        blade(ms, bufferSource, light, mainHand, bx, by, bz, bladeRoll, bladePitch);

        // 左手と砥石。
        float leftX = (-0.40f + 0.48f * xp) * w - 0.6f * (1f - w);
        float leftY = by + 0.015f - 0.4f * (1f - w);
        float leftZ = bz + 0.065f + upward;
        hand(ms, bufferSource, light, true, leftX - 0.035f, leftY - 0.085f, leftZ + 0.07f, -58.0f, -10.0f, -37.0f + xp * 8.0f);
        ms.m_85836_();
        ms.m_252880_(leftX, leftY, leftZ);
        ms.m_252781_(Axis.f_252529_.m_252977_(22.0f));
        ms.m_252781_(Axis.f_252403_.m_252977_(-15.0f));
        ms.m_85841_(0.38f, 0.38f, 0.38f);
        // A new whetstone stack is built every frame and drawn in the FIXED display context.
        Minecraft.m_91087_().m_91291_().m_269128_(new ItemStack(EquipmentModule.WHETSTONE.get()), ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_, ms, bufferSource, Minecraft.m_91087_().f_91073_, 0);
        ms.m_85849_();

        // 砥石が刃に当たっている間の火花。
        if (edge && phase > 0.20f && phase < 0.59f) {
            glints(ms, bufferSource, leftX + 0.025f, leftY + 0.024f, bz + 0.10f, time * 140.0f, dip);
        }

        // 研ぎ終わりに刃先から散る火花。
        if (time > 0.84 && time < 0.92) {
            glints(ms, bufferSource, bx - 0.32f, by + 0.03f, bz + 0.07f, time * 70.0f, 1.0f - s((time - 0.84f) / 0.08f));
        }
    }

    /** 剣をItemDisplayContext.NONEで指定の位置と角度に描く。 */
    private static void blade(PoseStack ms, MultiBufferSource bufferSource, int light, ItemStack mainHand, float bx, float by, float bz, float bladeRoll, float bladePitch) {
        // Pitch about X is applied before roll about Z, and the 0.25 offset is applied after the
        // 1.12 scale, so it is scaled too.
        ms.m_85836_();
        ms.m_252880_(bx, by, bz);
        ms.m_252781_(Axis.f_252529_.m_252977_(bladePitch));
        ms.m_252781_(Axis.f_252403_.m_252977_(bladeRoll));
        ms.m_85841_(1.12f, 1.12f, 1.12f);
        ms.m_85837_(0.25, 0.25, 0);
        Minecraft.m_91087_().m_91291_().m_269128_(mainHand, ItemDisplayContext.NONE, light, OverlayTexture.f_118083_, ms, bufferSource, Minecraft.m_91087_().f_91073_, 0);
        ms.m_85849_();
    }

    /** プレイヤーのスキンで腕を描く。透明化中は描かない。 */
    private static void hand(PoseStack ms, MultiBufferSource bufferSource, int light, boolean left, float x, float y, float z, float rx, float ry, float rz) {
        // The x, y and z rotations are applied in that order around the given position.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player.m_20145_()) {
            return;
        }
        ms.m_85836_();
        ms.m_252880_(x, y, z);
        ms.m_252781_(Axis.f_252529_.m_252977_(rx));
        ms.m_252781_(Axis.f_252436_.m_252977_(ry));
        ms.m_252781_(Axis.f_252403_.m_252977_(rz));
        boolean slim = player.m_108564_().equals("slim");
        ModelPart model = left ? (slim ? leftSlim : FirstPerson.left) : (slim ? rightSlim : right);
        // The models are shared, so sleeve visibility has to be set on every call; otherwise the
        // previous call's value would stay.
        model.m_171324_("sleeve").f_104207_ = player.m_36170_(left ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE);
        model.m_104301_(ms, bufferSource.m_6299_(RenderType.m_110458_(player.m_108560_())), light, OverlayTexture.f_118083_);
        ms.m_85849_();
    }

    /** 散る火花。 */
    private static void glints(PoseStack ms, MultiBufferSource bufferSource, float ox, float oy, float z, float time, float w) {
        // Draws seven sparks per call. A 2.399-radian step spreads their directions, and each
        // spark's t loops from 0 to 1 with time, offset by 0.137 per spark. As t grows, a spark
        // moves outward by up to 0.15 sideways and 0.10 vertically, shrinks, and fades. Each spark
        // is a diamond of four vertices, and w scales its alpha, so w = 0 makes it invisible.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110502_());
        Matrix4f mat = ms.m_85850_().m_252922_();
        for (int i = 0; i < 7; i++) {
            double a = i * 2.399;
            float t = (time * 0.19f + i * 0.137f) % 1.0f;
            float rr = (float) Math.cos(a) * t * 0.15f;
            float th = (float) Math.sin(a) * t * 0.100f;
            float g = 0.008f * (1.0f - t);
            float gx = ox + rr;
            float gy = oy + th;
            int a0 = (int) (220.0f * w * (1.0f - t));
            vc.m_252986_(mat, gx - g, gy, z).m_6122_(255, 220, 120, a0).m_5752_();
            vc.m_252986_(mat, gx, gy + g * 2, z).m_6122_(255, 249, 221, a0).m_5752_();
            vc.m_252986_(mat, gx + g, gy, z).m_6122_(255, 220, 120, a0).m_5752_();
            vc.m_252986_(mat, gx, gy - g * 2, z).m_6122_(255, 220, 120, a0).m_5752_();
        }
    }
}
