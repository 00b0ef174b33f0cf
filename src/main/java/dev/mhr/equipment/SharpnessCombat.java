/*
 * Runs whetstone sharpening and blade bounces for weapons that Sharpness manages, acting only for
 * server-side players. startSharpen records a Sharpen snapshot per player UUID, and the player
 * tick handler either cancels it when the player strays from that snapshot or, once the duration
 * has passed, refills sharpness. During a hit, hurt scales damage by sharpness, affinity and armor
 * skills, and marks the hit as bounced when sharpness times hitzone is at or below the threshold;
 * commit then charges sharpness and starts the bounce lock. The SHARPEN, LOCK and IMPACTS maps are
 * shared by all handlers and emptied on logout and server stop.
 */
package dev.mhr.equipment;

import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterHitzones;
import dev.mhr.compat.bettercombat.HunterCombatState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SharpnessCombat {

    /**
     * Snapshot taken when sharpening starts; tick() compares the live player against each field
     * (stack identity, selected slot, dimension key hash, vehicle id or -1, position) and cancels
     * on any mismatch, while start and duration are in game ticks.
     */
    private record Sharpen(ItemStack sword, int slot, int dimensionHash, int vehicleId, long start, int duration, Vec3 origin) {
    }

    /**
     * Active sharpenings keyed by player UUID; the presence of a key is exactly what busy()
     * reports.
     */
    private static final Map<UUID, Sharpen> SHARPEN = new HashMap<>();
    // Game time until which a bounced player may not attack again.
    private static final Map<UUID, Long> LOCK = new HashMap<>();

    /**
     * A bounce spark and sound queued to play at a later game tick.
     */
    private record Impact(Vec3 point, long at) {
    }

    /**
     * At most one pending impact per player, so a new bounce overwrites one that has not played
     * yet.
     */
    private static final Map<UUID, Impact> IMPACTS = new HashMap<>();

    /**
     * Plays the bounce sound and spawns 18 spark particles with a small spread at the contact
     * point.
     */
    private static void impact(ServerPlayer p, Vec3 point) {
        p.m_284548_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, EquipmentModule.BOUNCE.get(), SoundSource.PLAYERS, 0.95F, 1.0F);
        p.m_284548_().m_8767_(EquipmentModule.SPARK.get(), point.f_82479_, point.f_82480_, point.f_82481_, 18, 0.025, 0.025, 0.025, 0.13);
    }

    public static boolean busy(ServerPlayer p) {
        return SHARPEN.containsKey(p.m_20148_());
    }

    /**
     * Returns the running sharpen's own captured duration, so a rules reload mid-sharpen does not
     * change it; otherwise the configured sharpenTicks.
     */
    public static int sharpenDuration(ServerPlayer p) {
        Sharpen s = SHARPEN.get(p.m_20148_());
        return s == null ? SharpnessRules.server().sharpenTicks : s.duration;
    }

    /**
     * The lock holds only while the BOUNCING effect is present and game time is before the stored
     * deadline; once the effect is gone the deadline is dropped, the lookup falls back to 0 and
     * the result is false.
     */
    public static boolean locked(ServerPlayer p) {
        if (!p.m_21023_(EquipmentModule.BOUNCING.get())) {
            LOCK.remove(p.m_20148_());
        }
        return p.m_9236_().m_46467_() < LOCK.getOrDefault(p.m_20148_(), 0L);
    }

    /**
     * Returns quietly unless every precondition holds: the player state checks, no sharpen or
     * quick item in progress, not incapacitated, and no bounce deadline still ahead.
     */
    public static void startSharpen(ServerPlayer p) {
        if (!p.m_6084_() || p.m_5833_() || busy(p) || QuickItems.busy(p) || !p.m_20096_() || p.m_20159_()
                || HunterCombatState.incapacitated(p) || p.m_6117_()
                || p.m_9236_().m_46467_() < LOCK.getOrDefault(p.m_20148_(), 0L)) {
            return;
        }
        ItemStack sword = p.m_21205_();
        // Needs a managed weapon and a whetstone bound to quick slot 0 (see hasStone).
        if (!Sharpness.managed(sword) || !hasStone(p)) {
            return;
        }
        Sharpness.migrate(sword);
        // A full blade is refused with an action-bar message and no sharpen state is created.
        if (Sharpness.remaining(sword) >= Sharpness.capacity(sword)) {
            p.m_5661_(Component.m_237115_("message.mhr.sharpness_full"), true);
            return;
        }
        int duration = SharpnessRules.server().sharpenTicks;
        // Captures everything tick() later re-checks; the vehicle id is -1 when there is no
        // vehicle, and tick() derives it the same way so the two stay comparable.
        SHARPEN.put(p.m_20148_(), new Sharpen(sword, p.m_150109_().f_35977_, p.m_9236_().m_46472_().hashCode(), p.m_20202_() == null ? -1 : p.m_20202_().m_19879_(), p.m_9236_().m_46467_(), duration, p.m_20182_()));
        // The effect runs one tick longer than the sharpen itself; finish and cancel both remove
        // it explicitly.
        p.m_7292_(new MobEffectInstance(EquipmentModule.SHARPENING.get(), duration + 1, 0, false, false, false));
        if (!p.m_20159_()) {
            p.m_6858_(false);
        }
        // Message codes used in this class: 2 start, 3 cancel, 4 finish, 6 bounce; animation
        // codes: 1 sharpen, 2 bounce, 0 stop.
        EquipmentNetwork.reply(p, 2, Integer.toString(duration));
        EquipmentNetwork.animate(p, 1, duration);
    }
    /**
     * Does nothing unless a sharpen is active, so the hurt, attack and dimension-change handlers
     * can call it unconditionally.
     */
    public static void cancel(ServerPlayer p) {
        if (SHARPEN.remove(p.m_20148_()) != null) {
            p.m_21195_(EquipmentModule.SHARPENING.get());
            EquipmentNetwork.reply(p, 3, "");
            EquipmentNetwork.animate(p, 0, 0);
        }
    }
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) {
            return;
        }
        // Pending impacts play first, even for players who are not sharpening, once game time
        // reaches their scheduled tick.
        Impact impact = IMPACTS.get(p.m_20148_());
        if (impact != null && p.m_9236_().m_46467_() >= impact.at) {
            IMPACTS.remove(p.m_20148_());
            impact(p, impact.point);
        }
        Sharpen s = SHARPEN.get(p.m_20148_());
        if (s == null) {
            return;
        }
        // Any divergence from the snapshot aborts: a different stack object or slot, another
        // dimension or vehicle, drifting beyond a squared distance of 0.035 (about 0.19 blocks)
        // from the start point, losing the whetstone, or the player being disabled, plus the other
        // player state checks.
        if (!p.m_6084_() || p.m_21205_() != s.sword || p.m_150109_().f_35977_ != s.slot
                || p.m_9236_().m_46472_().hashCode() != s.dimensionHash
                || (p.m_20202_() == null ? -1 : p.m_20202_().m_19879_()) != s.vehicleId
                || (!p.m_20159_() && p.m_20142_()) || p.m_6117_()
                || !Sharpness.managed(s.sword) || p.m_20182_().m_82557_(s.origin) > 0.035 || !p.m_20096_()
                || !hasStone(p) || CommonEvents.disabled(p)) {
            cancel(p);
            return;
        }
        long elapsed = p.m_9236_().m_46467_() - s.start;
        // Scrape sounds at fixed fractions of the sharpening time.
        for (double beat : new double[]{0.25D, 0.425D, 0.6D, 0.775D}) {
            // Fires only on the exact tick; with duration 40 the beats land at elapsed 10, 17, 24
            // and 31.
            if (elapsed == Math.round(s.duration * beat)) {
                p.m_284548_().m_5594_(null, p.m_20183_(), EquipmentModule.SCRAPE.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
            }
        }
        // Completion refills to full capacity rather than by a fixed amount, then clears the
        // sharpen entry and the effect.
        if (elapsed >= s.duration) {
            Sharpness.set(s.sword, Sharpness.capacity(s.sword));
            SHARPEN.remove(p.m_20148_());
            p.m_21195_(EquipmentModule.SHARPENING.get());
            p.m_284548_().m_5594_(null, p.m_20183_(), EquipmentModule.FINISH.get(), SoundSource.PLAYERS, 0.65F, 1.0F);
            EquipmentNetwork.reply(p, 4, "");
            EquipmentNetwork.animate(p, 0, 0);
            // Broadcasts container changes so the client sees the refilled stack.
            p.f_36095_.m_38946_();
        }
    }
    /**
     * Highest priority stops an attack made while sharpening or locked before other listeners run;
     * attacking mid-sharpen also aborts the sharpen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (busy(p)) {
            cancel(p);
            e.setCanceled(true);
            return;
        }
        if (locked(p)) {
            e.setCanceled(true);
            return;
        }
        ItemStack sword = p.m_21205_();
        if (Sharpness.managed(sword) && e.getTarget() instanceof LivingEntity target && target.m_6084_() && !target.m_6673_(p.m_269291_().m_269075_(p))) {
        }
    }

    /**
     * This overload charges bounceCost; commit uses the private overload with consume false
     * because it has already charged.
     */
    public static void bounce(ServerPlayer p, ItemStack sword, LivingEntity target) {
        bounce(p, sword, target, true);
    }

    /**
     * A player who is already locked is not bounced again, so overlapping hits cannot extend the
     * lock or charge twice.
     */
    private static void bounce(ServerPlayer p, ItemStack sword, LivingEntity target, boolean consume) {
        if (locked(p)) {
            return;
        }
        if (consume) {
            Sharpness.consume(sword, SharpnessRules.server().bounceCost);
        }
        p.m_36334_();
        // The lock deadline and the BOUNCING effect both use bounceTicks, and locked() needs both
        // to hold.
        LOCK.put(p.m_20148_(), p.m_9236_().m_46467_() + SharpnessRules.server().bounceTicks);
        p.m_7292_(new MobEffectInstance(EquipmentModule.BOUNCING.get(), SharpnessRules.server().bounceTicks, 0, false, false, false));
        // Where the look ray meets the target's box, or its centre if it misses.
        Vec3 point = target.m_20191_().m_82400_(0.03).m_82371_(p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(6.0D))).orElse(target.m_20191_().m_82399_());
        // The impact plays after 18% of the bounce, at least one tick later: bounceTicks 20 gives
        // round(3.6) = 4 ticks.
        IMPACTS.put(p.m_20148_(), new Impact(point, p.m_9236_().m_46467_()
                + Math.max(1, Math.round(SharpnessRules.server().bounceTicks * 0.18F))));
        EquipmentNetwork.reply(p, 6, Integer.toString(SharpnessRules.server().bounceTicks));
        EquipmentNetwork.animate(p, 2, SharpnessRules.server().bounceTicks);
        p.f_36095_.m_38946_();
    }

    /**
     * Only quick binding 0 counts as the whetstone slot.
     */
    public static boolean hasStone(ServerPlayer p) {
        return QuickItems.binding(p, 0).m_150930_(EquipmentModule.WHETSTONE.get());
    }

    public static void start(ServerPlayer p) {
        startSharpen(p);
    }

    /**
     * Returns the weapon's sharpness multiplier only for a player-caused hit of the DamageTypes
     * entry this class checks throughout, with a managed weapon and creature-only mode off; every
     * other case gives 1.0.
     */
    public static double partMultiplier(DamageSource source) {
        return !CreatureOnlyRuntime.ENABLED && source.m_7640_() instanceof ServerPlayer p
                && (source.m_276093_(DamageTypes.f_268464_) && Sharpness.managed(p.m_21205_()))
                        ? Sharpness.multiplier(p.m_21205_())
                        : 1.0D;
    }

    /**
     * Returns false to block a hit: attacking mid-sharpen cancels the sharpen, and a locked player
     * cannot land a hit. Creature-only mode and sources that do not match always pass.
     */
    public static boolean contact(LivingEntity target, DamageSource source, double meat) {
        if (CreatureOnlyRuntime.ENABLED) {
            return true;
        }
        if (source.m_7640_() instanceof ServerPlayer p && source.m_276093_(DamageTypes.f_268464_)
                && Sharpness.managed(p.m_21205_())) {
            if (busy(p)) {
                cancel(p);
                return false;
            }
            if (locked(p)) {
                return false;
            }
            if (!target.m_6673_(source) && target.m_6084_()) {
                Sharpness.migrate(p.m_21205_());
            }
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hostContact(LivingAttackEvent e) {
        // CombatBody entities are skipped here; every other entity goes through contact().
        if (!(e.getEntity() instanceof CombatBody) && !contact(e.getEntity(), e.getSource(), Sharpness.hitzone(e.getEntity()))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent e) {
        // Rules are loaded once per server start; mhr_sharpness_reload reloads them later.
        SharpnessRules.load();
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            cancel(p);
    }

    /**
     * Stops a locked player's hits at the attack stage, before the hurt stage checks the lock
     * again.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void lateHit(LivingAttackEvent e) {
        if (e.getSource().m_7640_() instanceof ServerPlayer p && locked(p) && e.getSource().m_276093_(DamageTypes.f_268464_)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hurt(LivingHurtEvent e) {
        // Taking damage interrupts the victim's own sharpening, whoever the attacker is.
        if (e.getEntity() instanceof ServerPlayer victim) {
            cancel(victim);
        }
        if (!(e.getSource().m_7640_() instanceof ServerPlayer p) || !e.getSource().m_276093_(DamageTypes.f_268464_)) {
            return;
        }
        if (locked(p)) {
            e.setCanceled(true);
            return;
        }
        // Without attack context or a managed weapon, the damage is left unscaled.
        AttackContext.Hit hit = AttackContext.current(e.getEntity());
        ItemStack sword = p.m_21205_();
        if (hit == null || !Sharpness.managed(sword)) {
            return;
        }
        double meat;
        AttackContext.Contact contact = hit.contact();
        // A recorded contact on this same entity uses the species hitzone table; otherwise the
        // generic hitzone value is used.
        if (contact != null && contact.target() == e.getEntity()) {
            meat = MonsterHitzones.value(contact.species(), contact.meat(), contact.phase(), MonsterHitzones.kind(e.getSource()));
        } else {
            meat = Sharpness.hitzone(e.getEntity());
        }
        float affinity = 1.0F;
        if (hit.weapon() != null) {
            // Affinity is weapon plus armor skill, clamped to -100..100 and rolled as a percent:
            // chance 30 gives a 30% chance of x1.25, chance -20 a 20% chance of x0.75. The sign is
            // stored in the settlement for commit's particles.
            int chance = Mth.m_14045_(hit.weapon().affinity() + ArmorSkills.affinity(p, (float) meat), -100, 100);
            if (chance != 0 && p.m_217043_().m_188501_() * 100.0F < Math.abs(chance)) {
                affinity = chance > 0 ? 1.25F : 0.75F;
                hit.settlement().affinity = chance > 0 ? 1 : -1;
            }
        }
        // Indexes the active multiplier table by the hit's sharpness level, so the level must lie
        // within the table.
        double sharpness = SharpnessRules.active().multipliers[hit.sharpness()];
        meat = Blights.physicalMeat(e.getEntity(), (float) meat, MonsterHitzones.kind(e.getSource()));
        boolean eye = ArmorSkills.preventsBounce(p);
        // The mind's-eye input and the bounce test both use sharpness times hitzone, taken after
        // blights adjust the hitzone.
        float hard = ArmorSkills.mindsEye(p, (float) (sharpness * meat));
        e.setAmount((float) (e.getAmount() * sharpness
                * affinity * hard * ArmorSkills.bludgeoner(p, hit.sharpness())));
        // Only marks the bounce; charging and the lock happen later in commit. Example: sharpness
        // 1.0 and hitzone 25 give 25, which bounces when bounceThreshold is 25 or more.
        hit.settlement().bounced = !hit.modifiers().ignoresBounce() && !eye && sharpness * meat <= SharpnessRules.server().bounceThreshold;
    }

    /**
     * Charges sharpness for a finished hit and plays its bounce and affinity effects, reading what
     * hurt stored in the settlement.
     */
    public static void commit(AttackContext.Hit hit) {
        if (CreatureOnlyRuntime.ENABLED) {
            return;
        }
        if (hit.stack().m_41619_() || !Sharpness.managed(hit.stack()) || !(hit.source().m_7640_() instanceof ServerPlayer p)) {
            return;
        }
        // Example: sharpnessCost 2 and hitCost 1 cost 2; if the hit bounced and bounceCost is 3,
        // the charge rises to 3, taken once here rather than again in bounce.
        int cost = hit.modifiers().sharpnessCost() * SharpnessRules.server().hitCost;
        if (hit.settlement().bounced) {
            cost = Math.max(cost, SharpnessRules.server().bounceCost);
        }
        Sharpness.consume(hit.stack(), cost);
        if (hit.settlement().bounced) {
            bounce(p, hit.stack(), hit.target(), false);
        }
        // Positive and negative affinity use different particle types, 5 particles at 60% of the
        // target's height.
        if (hit.settlement().affinity != 0) {
            p.m_284548_().m_8767_(hit.settlement().affinity > 0 ? ParticleTypes.f_123797_ : ParticleTypes.f_123762_, hit.target().m_20185_(), hit.target().m_20186_() + hit.target().m_20206_() * 0.6, hit.target().m_20189_(), 5, 0.15, 0.15, 0.15, 0.0);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            EquipmentNetwork.sync(p);
    }

    /**
     * Lets a player who starts seeing another join that player's sharpen or bounce animation
     * partway through, by passing the elapsed ticks.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        if (!(e.getEntity() instanceof ServerPlayer viewer) || !(e.getTarget() instanceof ServerPlayer actor))
            return;
        Sharpen s = SHARPEN.get(actor.m_20148_());
        if (s != null) {
            EquipmentNetwork.animationFor(viewer, actor, 1, s.duration, (int) (actor.m_9236_().m_46467_() - s.start));
        } else if (locked(actor)) {
            // Elapsed is bounceTicks minus the ticks left: bounceTicks 20 with the deadline 5
            // ticks away gives 15.
            EquipmentNetwork.animationFor(viewer, actor, 2, SharpnessRules.server().bounceTicks,
                    SharpnessRules.server().bounceTicks
                            - (int) (LOCK.get(actor.m_20148_()) - actor.m_9236_().m_46467_()));
        }
    }

    /**
     * Drops all per-player state so none of it carries over to the next login.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        SHARPEN.remove(e.getEntity().m_20148_());
        LOCK.remove(e.getEntity().m_20148_());
        IMPACTS.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        SHARPEN.clear();
        LOCK.clear();
        IMPACTS.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // mhr_sharpen has no permission requirement and starts sharpening for the command's source
        // player.
        e.getDispatcher().register(Commands.m_82127_("mhr_sharpen").executes(c -> {
            start(c.getSource().m_81375_());
            return 1;
        }));
        // Reloading needs permission level 2, then resends the rules to every online player.
        e.getDispatcher()
                .register(Commands.m_82127_("mhr_sharpness_reload").requires(s -> s.m_6761_(2)).executes(c -> {
                    SharpnessRules.load();
                    c.getSource().m_81377_().m_6846_().m_11314_().forEach(EquipmentNetwork::sync);
                    return 1;
                }));
    }
}
