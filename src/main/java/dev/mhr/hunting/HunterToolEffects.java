/*
 * Applies flash, sonic and dung tools to mobs and counts their effect down. burst picks the mobs
 * and calls affect. For dung that is only the mob hit; for the other kinds it is every Mob in a
 * box reaching 12 blocks from the burst point. affect checks eligibility, entity tags, range and a
 * block clip, then writes Ticks, Kind and the burst X and Z into the mob's persistent KEY tag.
 * Each server tick, tick lowers Ticks, calls m_6710_ and m_6703_ with null, and either stops
 * navigation or, for dung, steers away from the burst point. When Ticks runs out, a 200-tick
 * Cooldown begins, and affect refuses while it lasts.
 */
package dev.mhr.hunting;

import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.vfx.Effects;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Non-damaging hunter tool controls on mobs, gated by immunity tags and stored in persistent NBT. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class HunterToolEffects {
    public static final TagKey<EntityType<?>> FLASH_IMMUNE = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("mhr", "flash_immune"));
    public static final TagKey<EntityType<?>> SONIC_SUSCEPTIBLE = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("mhr", "sonic_susceptible"));
    public static final TagKey<EntityType<?>> DUNG_IMMUNE = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("mhr", "dung_immune"));
    private static final String KEY = "MhrHunterTool";

    /**
     * suppressed and remaining read the same Ticks counter, so suppressed is just remaining above
     * 0.
     */
    public static boolean suppressed(Mob mob) { return mob.getPersistentData().m_128469_(KEY).m_128451_("Ticks") > 0; }
    public static int remaining(Mob mob) { return mob.getPersistentData().m_128469_(KEY).m_128451_("Ticks"); }
    public static HunterTools.Kind activeKind(Mob mob) {
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        int ordinal = tag.m_128451_("Kind");
        // Kind is stored as an ordinal; the bounds check guards against a value outside the enum,
        // and null comes back once Ticks has run out even though Kind stays in the tag.
        return tag.m_128451_("Ticks") > 0 && ordinal >= 0 && ordinal < HunterTools.Kind.values().length
                ? HunterTools.Kind.values()[ordinal] : null;
    }

    public static boolean affect(Player player, Mob mob, HunterTools.Kind kind, Vec3 center) {
        if (player.m_9236_().f_46443_ || mob.m_9236_() != player.m_9236_() || !ControlEffects.eligible(mob) || mob.m_7307_(player)
                || mob.m_20159_() || mob.m_217005_() || mob.m_21525_()
                || RideControllers.of(mob) != null && RideControllers.of(mob).controlled()
                || mob.m_6095_() == EntityType.f_20565_
                || mob.m_6095_() == EntityType.f_20496_) return false;
        if (StatusEngine.protectedFromControl(mob) || MonsterKnockdown.protectedFromBuildup(mob)) return false;
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        // Only one effect at a time and none during cooldown, so a second tool cannot extend or
        // restart an active one.
        if (tag.m_128451_("Ticks") > 0 || tag.m_128451_("Cooldown") > 0) return false;
        int duration;
        if (kind == HunterTools.Kind.FLASH) {
            if (mob.m_6095_().m_204039_(FLASH_IMMUNE)) return false;
            Vec3 toward = center.m_82546_(mob.m_146892_());
            // The vector runs from the mob's m_146892_ to the burst; above 144 in m_82556_ it is
            // out of range, and above 1 the m_82526_ of m_20154_ with its normalized form must
            // reach .1, while very close bursts skip that facing test.
            if (toward.m_82556_() > 144D
                    || toward.m_82556_() > 1D && mob.m_20154_().m_82526_(toward.m_82541_()) < .1D) return false;
            int previous = tag.m_128451_("Flashes");
            // Each earlier flash cuts 40 ticks with a floor of 20: 0 earlier gives 160, 1 gives
            // 120, 2 gives 80, 3 gives 40, and 4 or more give 20.
            duration = Math.max(20, 160 - previous * 40);
        } else if (kind == HunterTools.Kind.SONIC) {
            if (!mob.m_6095_().m_204039_(SONIC_SUSCEPTIBLE) || mob.m_20238_(center) > 64D) return false;
            duration = 60;
        } else if (kind == HunterTools.Kind.DUNG) {
            if (mob.m_6095_().m_204039_(DUNG_IMMUNE)) return false;
            duration = 200;
        } else return false;
        // The clip runs from the burst to the mob's m_146892_, against block colliders and
        // ignoring fluids; any hit cancels, and because this comes before the write, a blocked
        // flash does not raise Flashes.
        if (mob.m_9236_().m_45547_(new ClipContext(center, mob.m_146892_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mob)).m_6662_() != HitResult.Type.MISS) return false;
        if (kind == HunterTools.Kind.FLASH)
            tag.m_128405_("Flashes", Math.min(10, tag.m_128451_("Flashes") + 1));
        tag.m_128405_("Ticks", duration); tag.m_128405_("Kind", kind.ordinal());
        tag.m_128347_("X", center.f_82479_); tag.m_128347_("Z", center.f_82481_);
        // Putting tag back under KEY stores the written values whether or not the compound already
        // existed in the persistent data.
        mob.getPersistentData().m_128365_(KEY, tag);
        // The mob is cleared and its navigation stopped at once, rather than waiting for the next
        // tick.
        mob.m_6710_(null); mob.m_6703_(null); mob.m_21573_().m_26573_();
        return true;
    }

    public static void burst(Player player, HunterTools.Kind kind, Vec3 center, Entity direct) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // A hit on a Forge PartEntity is redirected to its parent, so dung reaches the whole
        // multipart mob.
        if (direct instanceof PartEntity<?> part) direct = part.getParent();
        if (kind == HunterTools.Kind.DUNG) {
            if (direct instanceof Mob mob) affect(player, mob, kind, center); // Dung only affects the mob it hits.
        } else for (Mob mob : level.m_45976_(Mob.class, new AABB(center, center).m_82400_(12D)))
            affect(player, mob, kind, center);
        // The visual emits for any burst even if no mob was affected, and every kind other than
        // FLASH and SONIC shows DUNG.
        Effects.emit(level, kind == HunterTools.Kind.FLASH
                ? Effects.FLASH : kind == HunterTools.Kind.SONIC
                ? Effects.SONIC : Effects.DUNG, center);
    }

    @SubscribeEvent public static void targeting(LivingChangeTargetEvent event) {
        // For the whole Ticks window, a target change reported through this event is replaced with
        // null.
        if (event.getEntity() instanceof Mob mob && suppressed(mob)) event.setNewTarget(null);
    }

    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        // Only server-side mobs that already carry KEY are processed, so untouched mobs pay only
        // the m_128441_ check.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_
                || !mob.getPersistentData().m_128441_(KEY)) return;
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        int ticks = tag.m_128451_("Ticks"), cooldown = tag.m_128451_("Cooldown");
        // Cooldown counts down on its own, including ticks when no effect is active.
        if (cooldown > 0) tag.m_128405_("Cooldown", cooldown - 1);
        if (ticks <= 0) return;
        tag.m_128405_("Ticks", ticks - 1);
        // The tick that takes Ticks from 1 to 0 starts the cooldown; a sonic hit therefore
        // suppresses for 60 ticks, then blocks any new effect for 200 more.
        if (ticks == 1) tag.m_128405_("Cooldown", 200);
        mob.m_6710_(null); mob.m_6703_(null);
        if (tag.m_128451_("Kind") == HunterTools.Kind.DUNG.ordinal()) {
            // Dung re-paths only on ticks divisible by 20 (200, 180 and so on) instead of every
            // tick.
            if (ticks % 20 == 0) {
                // Subtracting the mob's own Y leaves a horizontal vector from the burst point; on
                // that point it falls back to the reverse of m_20154_, and the destination lies 12
                // blocks along it at the mob's height, at speed 1.15.
                Vec3 away = mob.m_20182_().m_82492_(tag.m_128459_("X"), mob.m_20186_(), tag.m_128459_("Z"));
                if (away.m_82556_() < .01D) away = mob.m_20154_().m_82490_(-1D);
                Vec3 target = mob.m_20182_().m_82549_(away.m_82541_().m_82490_(12D));
                mob.m_21573_().m_26519_(target.f_82479_, mob.m_20186_(), target.f_82481_, 1.15D);
            }
        } else mob.m_21573_().m_26573_();
    }
    private HunterToolEffects() {}
}
