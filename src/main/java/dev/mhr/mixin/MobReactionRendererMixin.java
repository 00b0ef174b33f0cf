/*
 * Tips a knocked-down, living, non-player mob over while rendering, easing in over 6 ticks and
 * back out over the last 10. The angle rises from 0 to a quarter turn. The pose is lifted so the
 * body turns about its middle while its lowest edge stays at ground level.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.Mhr;
import dev.mhr.combat.CombatBody;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class MobReactionRendererMixin {
    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void mhr$knockdown(LivingEntity entity, PoseStack pose,
            float age, float bodyRotation, float partialTick, CallbackInfo ci) {
        if (entity instanceof Player || entity instanceof CombatBody || !entity.m_6084_()) { return; }
        MobEffectInstance effect = entity.m_21124_(Mhr.KNOCKDOWN.get());
        if (effect == null) { return; }
        // A value of 1 gives 28 ticks, 2 gives 42, and any other value gives 60. Elapsed time is
        // measured against this total.
        float total = effect.m_19564_() == 1 ? 28f
                : effect.m_19564_() == 2 ? 42f : 60f;
        float elapsed = total - effect.m_19557_() + partialTick;
        float enter = smooth(elapsed / 6f);
        float exit = smooth((effect.m_19557_() - partialTick) / 10f);
        float angle = (float) (Math.PI / 2.0) * enter * exit;
        float height = entity.m_20206_();
        float width = entity.m_20205_();
        // This is half of the rotated box's vertical extent. At angle 0 it is height/2, which the
        // later -height/2 offset cancels. At a quarter turn it is width/2.
        float support = (float) (height * 0.5 * Math.cos(angle)
                + width * 0.5 * Math.sin(angle));
        pose.m_252880_(0f, support, 0f);
        pose.m_252781_(Axis.f_252403_.m_252961_(angle));
        pose.m_85837_(0.0, -height * 0.5, 0.0);
    }

    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }
}
