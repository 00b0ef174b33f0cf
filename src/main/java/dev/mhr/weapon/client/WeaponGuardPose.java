/*
 * Poses a guarding player while WeaponGuard.active holds. apply eases both arm rotations toward
 * fixed target angles, heldItem rotates the held item so the blade points along a fixed direction
 * relative to those posed arms, and firstPerson moves and turns the first-person view. All three
 * blend with t, a smoothstep of m_21252_ / 5 clamped to 0..1, so the pose completes after 5 ticks.
 * Every angle is mirrored through sign when m_5737_ is LEFT, and dual blades use their own set of
 * values.
 */
package dev.mhr.weapon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponGuard;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WeaponGuardPose {
    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        if (!WeaponGuard.active(entity)) return;
        boolean dual = ((HuntingWeaponItem) entity.m_21211_().m_41720_()).kind() == HuntingWeaponItem.Kind.DUAL_BLADE;
        boolean left = entity.m_5737_() == HumanoidArm.LEFT;
        ModelPart main = left ? model.f_102812_ : model.f_102811_;
        ModelPart other = left ? model.f_102811_ : model.f_102812_;
        // Example: m_21252_ = 2 gives 0.4, and the smoothstep gives 0.16 * 2.2 = 0.352, so the
        // arms move about a third of the way.
        float t = Mth.m_14036_(entity.m_21252_() / 5F, 0F, 1F);
        t = t * t * (3F - 2F * t);
        float sign = left ? -1F : 1F;
        // Blending from the arm's current angles lets the guard fade in over whatever animation
        // was already applied.
        pose(main, dual ? -0.486F : -0.41F, 0F, sign * (dual ? 0.558F : 2.17F), t);
        pose(other, dual ? -1.362F : -0.735F, 0F, sign * (dual ? -0.353F : 0F), t);
    }

    public static void heldItem(PoseStack pose, LivingEntity entity, HumanoidArm side) {
        if (!WeaponGuard.active(entity)) return;
        boolean dual = ((HuntingWeaponItem) entity.m_21211_().m_41720_()).kind() == HuntingWeaponItem.Kind.DUAL_BLADE;
        boolean main = side == entity.m_5737_();
        float sign = entity.m_5737_() == HumanoidArm.LEFT ? -1F : 1F;
        // These must stay equal to the targets in apply, because correction cancels exactly these
        // arm angles; changing one set without the other skews the blade.
        float x = dual ? main ? -0.486F : -1.362F : main ? -0.41F : -0.735F;
        float y = 0F;
        float z = sign * (dual ? main ? 0.558F : -0.353F : main ? 2.17F : 0F);
        Vector3f blade = dual ? main ? new Vector3f(-0.037F, -0.849F, -0.527F) : new Vector3f(-0.937F, -0.348F, 0.041F)
                : new Vector3f(0.8F, 0.58F, -0.13F);
        // Mirroring x flips the blade direction for left-handed players before normalising.
        blade.x *= sign;
        blade.normalize();
        // Turns the item's +Y axis onto the blade direction; single blades get an extra quarter
        // turn about Y.
        Quaternionf desired = new Quaternionf().rotationTo(new Vector3f(0F, 1F, 0F), blade);
        if (!dual) desired.rotateY((float) Math.PI / 2F);
        // Express the desired blade direction relative to the posed arm, so the item
        // rotation only adds what the arm angles don't already provide.
        Quaternionf correction = new Quaternionf().rotationZYX(z, y, x)
                .rotateX(-(float) Math.PI / 2F).rotateY((float) Math.PI).conjugate().mul(desired);
        float t = Mth.m_14036_(entity.m_21252_() / 5F, 0F, 1F);
        t = t * t * (3F - 2F * t);
        // Rotate around the grip point rather than the item's local origin.
        double gripZ = dual ? 1.5D / 16D : 0D;
        pose.m_85837_(0D, -2.5D / 16D, gripZ);
        // Slerping from identity by the same t eases the item correction in step with the arms.
        pose.m_252781_(new Quaternionf().slerp(correction, t));
        pose.m_85837_(0D, 2.5D / 16D, -gripZ);
    }

    /**
     * Blends each of the three angles from its current value toward its target with weight t
     * through m_14179_.
     */
    private static void pose(ModelPart arm, float x, float y, float z, float t) {
        arm.f_104203_ = Mth.m_14179_(t, arm.f_104203_, x);
        arm.f_104204_ = Mth.m_14179_(t, arm.f_104204_, y);
        arm.f_104205_ = Mth.m_14179_(t, arm.f_104205_, z);
    }

    public static void firstPerson(PoseStack pose, LivingEntity entity, boolean left, float partial) {
        if (!WeaponGuard.active(entity)) return;
        boolean dual = ((HuntingWeaponItem) entity.m_21211_().m_41720_()).kind() == HuntingWeaponItem.Kind.DUAL_BLADE;
        // Unlike the third-person methods, partial is added here, so the first-person pose eases
        // between ticks.
        float t = Mth.m_14036_((entity.m_21252_() + partial) / 5F, 0F, 1F);
        t = t * t * (3F - 2F * t);
        float sign = left ? -1F : 1F;
        // main is true when the arm being drawn is on the side given by m_5737_.
        boolean main = left == (entity.m_5737_() == HumanoidArm.LEFT);
        // Every offset scales with t. Example: the dual-blade off hand at t = 1 moves by -sign *
        // 0.06, .23 and .06.
        pose.m_85837_(-sign * (dual ? 0.06D : .12D) * t, (dual ? main ? .02D : .23D : .4D) * t, .06D * t);
        pose.m_252781_(Axis.f_252403_.m_252977_(sign * (dual ? main ? -15F : -65F : 110F) * t));
        pose.m_252781_(Axis.f_252436_.m_252977_(sign * 90F * t));
    }

    private WeaponGuardPose() {}
}
