/*
 * Tracks one dodge roll per player. request checks and spends stamina, begin stores a State, and
 * event handlers end the roll or cancel attacks, item use and interactions while it is active. A
 * roll's age is counted in f_19797_ ticks from State.start, and the roll is active while that age
 * lies inside its variant's clip duration. beforeTravel replaces horizontal velocity with the
 * per-tick slice of the clip's distance curve along the roll yaw. Starts and stops on the server
 * are pushed to clients through RollNetwork.
 */
package dev.mhr.dodge;

import com.google.common.collect.MapMaker;

import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.combat.Blights;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.hunter.HunterStamina;
import dev.mhr.hunting.HunterSupplies;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.wirebug.Wirebugs;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class HunterRoll {
    /**
     * start is the f_19797_ value when the roll began, yaw is the travel heading, and variant
     * selects the clip. The two-argument form defaults to FIELD.
     */
    public record State(long start, float yaw, RollMotion.Variant variant) {
        public State(long start, float yaw) {
            this(start, yaw, RollMotion.Variant.FIELD);
        }

        /**
         * A BACKWARD roll travels along yaw while its pose faces the other way, so the pose
         * heading is turned by 180 degrees.
         */
        public float poseYaw() {
            return Mth.m_14177_(yaw + (variant == RollMotion.Variant.BACKWARD ? 180 : 0));
        }
    }

    /**
     * Weak keys let an unreferenced player drop out without explicit cleanup. Guava weak-key maps
     * compare keys by identity, so lookups need the same Player instance.
     */
    private static final Map<Player, State> STATES = new MapMaker().weakKeys().makeMap();

    public static State state(Player player) { return STATES.get(player); }
    /**
     * With no state this returns the FIELD clip length, so callers see a finished roll. Example:
     * start 100, f_19797_ 104 and partial 0.5 give 4.5.
     */
    public static float age(Player player, float partialTick) {
        var state = state(player);
        return state == null ? RollMotion.duration() : player.f_19797_ - state.start + partialTick;
    }

    public static boolean active(Player player) {
        // While CreatureOnlyRuntime.ENABLED is set, no roll counts as active, which disables every
        // handler below that checks active.
        if (CreatureOnlyRuntime.ENABLED) return false;
        var state = state(player);
        // A start later than the current counter gives a negative age and counts as inactive. The
        // upper bound uses the state's own variant duration.
        return state != null && age(player, 0) >= 0 && age(player, 0) < RollMotion.duration(state.variant);
    }

    public static RollMotion.Variant variant(Player player, float yaw) {
        // A heading at least 134.9 degrees from m_146908_ picks BACKWARD whatever the weapon. For
        // example, facing 0 and rolling toward 180 gives 180.
        if (Math.abs(Mth.m_14177_(yaw - player.m_146908_())) >= 134.9f) return RollMotion.Variant.BACKWARD;
        // Dual blades skip the armed test and always roll with the FIELD clip.
        if (DualBlades.equipped(player)) return RollMotion.Variant.FIELD;
        var main = player.m_21205_();
        // Armed means a projectile weapon, a trident, or a main-hand item whose MAINHAND modifiers
        // hold an entry for f_22281_.
        var armed = main.m_41720_() instanceof ProjectileWeaponItem
                || main.m_41720_() instanceof TridentItem
                || !main.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).isEmpty();
        return armed ? RollMotion.Variant.ARMED : RollMotion.Variant.FIELD;
    }

    /**
     * Any one condition vetoes a roll. tick also checks this every tick, so entering any of these
     * states mid-roll ends the roll.
     */
    public static boolean blocked(Player player) {
        return !player.m_6084_() || player.m_5833_() || player.m_20159_()
                || player.m_5803_() || player.m_21255_()
                || player.m_150110_().f_35935_ || player.m_20072_()
                || player.m_20077_() || player.m_6147_()
                || CommonEvents.disabled(player)
                || player.m_21023_(Mhr.CARVING.get())
                || EquipmentModule.occupied(player)
                || Wirebugs.state(player).active();
    }

    public static boolean canStart(Player player) {
        // With dual blades drawn or busy the roll is refused.
        boolean cast = DualBlades.equipped(player) && (DualBlades.state(player).drawn || DualBlades.busy(player));
        // A roll cannot restart while one is active, and it needs m_20096_, which tick also
        // requires for the whole roll.
        return !cast && !active(player) && !blocked(player) && player.m_20096_();
    }

    public static boolean request(Player player, float yaw) {
        // Refuses when the level's f_46443_ flag is set, when yaw is NaN or infinite and would
        // otherwise reach the direction vector, or when canStart fails.
        if (player.m_9236_().f_46443_ || !Float.isFinite(yaw) || !canStart(player)) return false;
        // Stamina is spent before any state is stored, so a failed spend leaves no roll.
        // RollNetwork answers that false result by resyncing the sender.
        if (!HunterStamina.spend(player, 15f, 16)) return false;
        begin(player, new State(player.f_19797_, Mth.m_14177_(yaw), variant(player, yaw)));
        player.m_36399_(0.3f * HunterSupplies.staminaCost(player));
        Blights.evade(player, false);
        // sync runs after begin, so the snapshot sent already sees the new state.
        sync(player);
        return true;
    }

    /**
     * Unlike request, this runs no checks and spends nothing. A null state only clears the entry,
     * and a non-null one also resets several player fields.
     */
    public static void begin(Player player, State state) {
        if (state == null) STATES.remove(player);
        else STATES.put(player, state);
        if (state != null) {
            player.m_5810_();
            player.m_6858_(false);
            player.f_20911_ = false;
            player.f_20913_ = 0;
        }
    }

    public static void stop(Player player) {
        // Sends an update only when an entry was actually removed and the level's f_46443_ flag is
        // false, so repeated stops send nothing.
        if (STATES.remove(player) != null && !player.m_9236_().f_46443_) sync(player);
    }

    public static void beforeTravel(Player player) {
        if (!active(player) || blocked(player)) return;
        float age = age(player, 0);
        // The step is the distance curve at age+1 minus the curve at age, so the steps sum to the
        // clip's total travel. Example: 0.8 at age 2 and 1.3 at age 3 give 0.5 blocks this tick.
        double distance = RollMotion.distance(state(player).variant, age + 1) - RollMotion.distance(state(player).variant, age);
        Vec3 direction = Vec3.m_82498_(0, state(player).yaw);
        player.m_6858_(false);
        // Only a downward vertical component is kept, so a roll can never push the player upward.
        player.m_20256_(direction.m_82490_(distance)
                .m_82520_(0, Math.min(0, player.m_20184_().f_82480_), 0));
    }

    private static void sync(Player player) {
        if (player instanceof ServerPlayer server) RollNetwork.sync(server);
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs at the end phase and only when a roll is stored.
        if (event.phase != TickEvent.Phase.END || state(event.player) == null) return;
        // A stored roll is dropped once it has passed its duration, becomes blocked, leaves
        // m_20096_, or has f_19862_ set.
        if (!active(event.player) || blocked(event.player) || !event.player.m_20096_() || event.player.f_19862_)
            stop(event.player);
    }

    /**
     * At highest priority, a rolling target in its first three ticks cancels any attack with a
     * non-null m_7639_ whose source is outside the f_268738_ tag. For example, age 2 is protected
     * and age 3 is not.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(LivingAttackEvent event) {
        if (event.getEntity() instanceof Player target && active(target)
                && age(target, 0) < 3 && event.getSource().m_7639_() != null
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) event.setCanceled(true);
        // Independently of the target, any attack whose m_7640_ is a rolling player is cancelled.
        if (event.getSource().m_7640_() instanceof Player attacker && active(attacker)) event.setCanceled(true);
    }

    @SubscribeEvent public static void hurt(LivingDamageEvent event) {
        // Any positive damage that gets through ends the roll.
        if (event.getAmount() > 0 && event.getEntity() instanceof Player player) stop(player);
    }

    @SubscribeEvent public static void attack(AttackEntityEvent event) {
        // This and the next four handlers keep a rolling player from attacking, using items or
        // interacting until the roll ends.
        if (active(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent public static void use(PlayerInteractEvent.RightClickItem event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }
    @SubscribeEvent public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (active(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent public static void jump(LivingEvent.LivingJumpEvent event) {
        // Clears vertical velocity, so a jump during a roll adds no lift.
        if (event.getEntity() instanceof Player player && active(player))
            player.m_20256_(player.m_20184_().m_82542_(1, 0, 1));
    }

    /**
     * Logout removes the entry without syncing, while dimension change and respawn go through stop
     * and send an update.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { STATES.remove(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { stop(event.getEntity()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { stop(event.getEntity()); }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A viewer who starts tracking another player receives that player's current snapshot, so
        // a roll already in progress shows up.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer actor)
            RollNetwork.syncTo(viewer, actor);
    }

    private HunterRoll() {}
}
