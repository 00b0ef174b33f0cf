/*
 * In first person, lowers the camera by up to 0.25 blocks while the carving effect is active. The
 * drop fades in and out across a 64-tick window.
 */
package dev.mhr.mixin;

import dev.mhr.CommonEvents;
import dev.mhr.Mhr;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class EquipmentCameraMixin {
    @Shadow protected abstract void m_90581_(Vec3 position);

    @Inject(method = "setup", at = @At("TAIL"))
    private void mhr$workHeight(
            BlockGetter level, Entity entity, boolean thirdPerson, boolean inverseView, float partialTick, CallbackInfo ci
    ) {
        if (thirdPerson || !(entity instanceof LivingEntity living) || CommonEvents.disabled(living)) return;
        float lower = 0.0F;
        if (living.m_21023_(Mhr.CARVING.get())) {
            // Treats the effect as lasting 64 ticks, so age counts up from its start. partialTick
            // makes the value change smoothly between ticks.
            float age = 64 - living.m_21124_(Mhr.CARVING.get()).m_19557_() + partialTick;
            // Fades in over 7 ticks and out over the last 10. For example, age 3.5 gives opacity
            // 0.5 and a drop of 0.125; age 30 clamps to 1 and gives 0.25; age 59 gives 0.5 again.
            float opacity = Math.max(0.0F, Math.min(1.0F, Math.min(age / 7.0F, (64.0F - age) / 10.0F)));
            lower = 0.25F * opacity;
        }
        // No move when not carving or at the fade ends, so the camera keeps the position setup
        // gave it.
        if (lower <= 0.0F) return;
        m_90581_(((Camera) (Object) this).m_90583_().m_82520_(0.0, -lower, 0.0));
    }
}
