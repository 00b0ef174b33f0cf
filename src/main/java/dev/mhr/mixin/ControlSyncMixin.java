/*
 * Runs after the add, update and removal of effects on living entities. For effects that
 * ControlEffects.synced accepts, it sends an update or remove packet through the server chunk
 * source's m_8445_. On the client side no packet is sent.
 */
package dev.mhr.mixin;

import dev.mhr.Mhr;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.ImpactResponse;
import dev.mhr.combat.LaunchedEffect;

import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mirrors {@link ControlEffects#synced} statuses to nearby clients. */
@Mixin(LivingEntity.class)
public abstract class ControlSyncMixin {
    /**
     * At TAIL, so the packet goes out after the game's own handling of the new effect.
     */
    @Inject(method = "onEffectAdded", at = @At("TAIL"))
    private void mhr$added(MobEffectInstance effect, Entity source, CallbackInfo ci) {
        LivingEntity e = (LivingEntity) (Object) this;
        if (e.m_9236_() instanceof ServerLevel l && ControlEffects.synced(effect.m_19544_()))
            l.m_7726_().m_8445_(e, new ClientboundUpdateMobEffectPacket(e.m_19879_(), effect));
    }

    /**
     * Update uses the same packet as add, so the client simply receives the current instance
     * again.
     */
    @Inject(method = "onEffectUpdated", at = @At("TAIL"))
    private void mhr$updated(MobEffectInstance effect, boolean attributes, Entity source, CallbackInfo ci) {
        LivingEntity e = (LivingEntity) (Object) this;
        if (e.m_9236_() instanceof ServerLevel l && ControlEffects.synced(effect.m_19544_()))
            l.m_7726_().m_8445_(e, new ClientboundUpdateMobEffectPacket(e.m_19879_(), effect));
    }

    @Inject(method = "onEffectRemoved", at = @At("TAIL"))
    private void mhr$removed(MobEffectInstance effect, CallbackInfo ci) {
        LivingEntity e = (LivingEntity) (Object) this;
        // LAUNCHED runs LaunchedEffect.removed and then ImpactResponse.removed, while KNOCKDOWN
        // runs only the latter. Both cleanups run on either side, before the server-only packet
        // check.
        if (effect.m_19544_() == Mhr.LAUNCHED.get()) LaunchedEffect.removed(e);
        if (effect.m_19544_() == Mhr.LAUNCHED.get() || effect.m_19544_() == Mhr.KNOCKDOWN.get())
            ImpactResponse.removed(e);
        if (e.m_9236_() instanceof ServerLevel l && ControlEffects.synced(effect.m_19544_()))
            l.m_7726_().m_8445_(e, new ClientboundRemoveMobEffectPacket(e.m_19879_(), effect.m_19544_()));
    }
}
