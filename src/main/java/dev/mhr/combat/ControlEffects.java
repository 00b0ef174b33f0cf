/*
 * Gatekeeps crowd-control effects through Forge event handlers that share the static predicates
 * immune, eligible, controlEffect and controlled. applicable denies control effects before they
 * land. tick strips any that remain on immune, ineligible or ride-protected entities and freezes
 * controlled ones. knockback cancels pushes on immune or ride-protected entities. MonsterCombatant
 * instances never carry the knockdown or launch effects, because addReaction sends those to
 * MonsterKnockdown instead, and roar spreads a strong ArmorSkills roar to reachable entities.
 */
package dev.mhr.combat;

import dev.mhr.Mhr;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.status.StatusEffects;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.hunting.RideProtection;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class ControlEffects {
    public static final float MONSTER_POISE = 100.0F;
    public static final int MONSTER_RECOVERY = 160;

    /**
     * Immunity is a pure type test: MonsterCombatant instances are immune, and all other living
     * entities are not.
     */
    public static boolean immune(LivingEntity entity) {
        return entity instanceof MonsterCombatant;
    }

    /**
     * True for the four custom control effects and two vanilla MobEffects entries. It is also true
     * for any HARMFUL effect whose m_19485_ map holds an Attributes.f_22279_ modifier with a
     * negative m_22218_. A zero or positive amount, or no such modifier, does not count.
     */
    public static boolean controlEffect(MobEffect effect) {
        AttributeModifier speed = effect.m_19485_()
                .get(Attributes.f_22279_);
        return effect == Mhr.PARALYSIS.get()
                || effect == Mhr.ROAR_STUN.get()
                || effect == Mhr.KNOCKDOWN.get()
                || effect == Mhr.LAUNCHED.get()
                || effect == MobEffects.f_19597_
                || effect == MobEffects.f_19620_
                || effect.m_19483_() == MobEffectCategory.HARMFUL
                    && speed != null
                    && speed.m_22218_() < 0.0D;
    }

    public static boolean synced(MobEffect effect) {
        return StatusEffects.marker(effect)
                || effect == Mhr.PARALYSIS.get()
                || effect == Mhr.KNOCKDOWN.get()
                || effect == Mhr.ROAR_STUN.get()
                || effect == Mhr.LAUNCHED.get();
    }

    @SubscribeEvent
    public static void tracking(
            PlayerEvent.StartTracking event) {
        if (!(event.getEntity()
                instanceof ServerPlayer player)
                || !(event.getTarget()
                instanceof LivingEntity target)) {
            return;
        }
        // One packet is sent per synced effect already on the target, so a player who starts
        // tracking learns of effects applied before then; other effects are not sent.
        for (MobEffectInstance instance : target.m_21220_()) {
            if (synced(instance.m_19544_())) {
                player.f_8906_.m_9829_(
                        new ClientboundUpdateMobEffectPacket(
                        target.m_19879_(),
                        instance));
            }
        }
    }

    /**
     * Ride protection overrides everything. StatusEngine and MonsterKnockdown states count for any
     * eligible entity, while the knockdown, launched, paralysis and roar-stun effects count only
     * for non-immune ones.
     */
    public static boolean controlled(LivingEntity entity) {
        if (RideProtection.protectsRider(entity)) {
            return false;
        }
        return eligible(entity)
                && (StatusEngine.controlled(entity)
                || MonsterKnockdown.active(entity)
                || !immune(entity)
                && (entity.m_21023_(Mhr.KNOCKDOWN.get())
                || entity.m_21023_(Mhr.LAUNCHED.get()))
                || !immune(entity)
                && (entity.m_21023_(Mhr.PARALYSIS.get())
                || entity.m_21023_(Mhr.ROAR_STUN.get())));
    }

    private static boolean immuneTo(LivingEntity entity, MobEffect effect) {
        return immune(entity);
    }

    /**
     * Only players qualify; a knockdown whose m_19557_ is 11 gives true, and one at 10 gives
     * false.
     */
    public static boolean downInvulnerable(LivingEntity entity) {
        MobEffectInstance down = entity.m_21124_(Mhr.KNOCKDOWN.get());
        return entity instanceof Player
                && down != null
                && down.m_19557_() > 10;
    }

    /**
     * Returns whether the reaction took hold, and other effect types give false. Immune targets
     * are routed to MonsterKnockdown.receive instead, with LAUNCHED sent as LAUNCH and KNOCKDOWN
     * as FLIGHT.
     */
    public static boolean addReaction(
            LivingEntity target,
            MobEffectInstance effect,
            LivingEntity source) {
        MobEffect type = effect.m_19544_();
        if (type != Mhr.KNOCKDOWN.get()
                && type != Mhr.LAUNCHED.get()) {
            return false;
        }
        if (immune(target)) {
            return MonsterKnockdown.receive(
                    target,
                    source,
                    type == Mhr.LAUNCHED.get()
                    ? HitReaction.LAUNCH
                    : HitReaction.FLIGHT);
        }
        if (target.m_147207_(effect, source)) {
            return true;
        }
        // Reached only when m_147207_ reported failure. The effect is then forced with m_147215_,
        // but only for an eligible target not already carrying this type, and success is read back
        // from the entity.
        if (!eligible(target) || target.m_21023_(type)) {
            return false;
        }
        target.m_147215_(effect, source);
        return target.m_21023_(type);
    }

    public static boolean eligible(LivingEntity entity) {
        return entity.m_6084_()
                && !entity.m_5833_()
                && !entity.m_20147_()
                && (!(entity instanceof Player player)
                || !player.m_7500_());
    }

    /**
     * A null source skips the relation checks. Immune targets accept only immune sources, so one
     * MonsterCombatant can reach another but nothing else can, and a source never affects itself.
     */
    public static boolean canAffect(
            LivingEntity source,
            LivingEntity target) {
        return eligible(target)
                && !RideProtection.protectsRider(target)
                && target != source
                && (!immune(target) || immune(source))
                && (source == null
                || (!source.m_7307_(target)
                && !source.m_20363_(target)
                && !source.m_20365_(target)));
    }

    /**
     * At LOWEST priority this runs after higher-priority handlers, so its DENY stands for control
     * effects on ride-protected, immune or ineligible entities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applicable(MobEffectEvent.Applicable event) {
        if (controlEffect(event.getEffectInstance()
                .m_19544_())
                && (RideProtection
                .protectsRider(event.getEntity())
                || immuneTo(
                event.getEntity(),
                event.getEffectInstance()
                        .m_19544_())
                || !eligible(event.getEntity()))) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void knockback(LivingKnockBackEvent event) {
        // Immune and ride-protected entities lose the push even if no other handler cancelled it.
        // Otherwise only an uncancelled push with positive strength on a Mob triggers
        // physicalImpulse.
        if (immune(event.getEntity())
                || RideProtection.protectsRider(
                event.getEntity())) {
            event.setCanceled(true);
        } else if (!event.isCanceled()
                && event.getStrength() > 0.0F
                && event.getEntity() instanceof Mob mob) {
            MobReactions.physicalImpulse(mob);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        LaunchedEffect.tick(entity);
        // Cleanup happens only where f_46443_ is false, and only for immune, ineligible or
        // ride-protected entities. The loop walks a copy of the effect list so that m_21195_
        // removals happen outside the collection being iterated.
        if (!entity.m_9236_().f_46443_
                && (immune(entity)
                || !eligible(entity)
                || RideProtection.protectsRider(entity))) {
            for (MobEffectInstance effect : List.copyOf(
                    entity.m_21220_())) {
                // Only control effects are removed; every other effect stays.
                if (controlEffect(effect.m_19544_())
                        && (!eligible(entity)
                        || immuneTo(
                        entity,
                        effect.m_19544_())
                        || RideProtection
                        .protectsRider(entity))) {
                    entity.m_21195_(effect.m_19544_());
                }
            }
        }
        // Controlled entities are held each tick, and mobs also drop their current intent through
        // stopIntent.
        if (controlled(entity)) {
            entity.m_6858_(false);
            entity.m_5810_();
            if (entity instanceof Mob mob) {
                MobReactions.stopIntent(mob);
            }
        }
        if (entity instanceof Mob mob) {
            MobReactions.tickNoAiPhysics(mob);
        }
    }

    /**
     * Returns at once where f_46443_ is true. Candidates come from a box grown by radius around
     * origin and are then cut to a sphere by squared distance: with radius 8, a target 10 away
     * gives 100 > 64 and is skipped.
     */
    public static void roar(
            LivingEntity source,
            double radius,
            int duration) {
        if (source.m_9236_().f_46443_) {
            return;
        }
        Vec3 origin = source.m_146892_();
        for (LivingEntity target : source.m_9236_().m_45976_(
                LivingEntity.class,
                new AABB(origin, origin).m_82400_(radius))) {
            // A target also needs canAffect and a block ray from origin that returns MISS, so any
            // collider block in between stops the roar; fluids are ignored.
            if (canAffect(source, target)
                    && !(target.m_146892_()
                    .m_82557_(origin) > radius * radius)
                    && source.m_9236_().m_45547_(new ClipContext(
                    origin,
                    target.m_146892_(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    source))
                    .m_6662_() == HitResult.Type.MISS) {
                ArmorSkills.roar(
                        source,
                        target,
                        duration,
                        ArmorSkills.Roar.STRONG);
            }
        }
    }

    private ControlEffects() {
    }
}
