/*
 * Keeps a per-player stamina value, capped by maximum, in a weak-keyed map and mirrors it into the
 * player's persistent data. Callers use spend for all-or-nothing costs, drain for partial losses
 * that never fail, and restore for gains. spend and drain also lengthen the recovery delay.
 * advance runs at the end of every player tick: it drains for sprinting, climbing or swimming,
 * regenerates only when nothing is exerting and the delay has run out, then saves the value. The
 * clone and logout handlers carry the value across respawn and store it before the map entry is
 * dropped.
 */
package dev.mhr.hunter;

import com.google.common.collect.MapMaker;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.Blights;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.endemic.Spiribirds;
import dev.mhr.hunting.HunterSupplies;
import dev.mhr.weapon.dual.DualBlades;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Hunter stamina drained by sprinting, climbing and swimming, spent by actions, and recovered while resting. */
public final class HunterStamina {
    public static final float MAXIMUM = 100f;
    private static final String KEY = "MhrHunterStamina";

    public static final class State {
        public float value = MAXIMUM;
        public int delay;
    }

    /**
     * Weak keys let an entry disappear once its Player object is no longer referenced; logout also
     * removes entries explicitly.
     */
    private static final Map<Player, State> STATES = new MapMaker().weakKeys().makeMap();

    /**
     * State is created lazily on first access. A stored MhrHunterStamina value wins, otherwise the
     * dual blades stamina is used, otherwise the MAXIMUM default stays; any loaded value passes
     * through clamp.
     */
    public static State state(Player player) {
        return STATES.computeIfAbsent(player, p -> {
            State state = new State();
            CompoundTag data = p.getPersistentData();
            if (data.m_128441_(KEY)) state.value = clamp(p, data.m_128457_(KEY));
            // Fall back to the stamina stored with the dual blades state.
            else if (data.m_128469_("MhrDualBlades").m_128441_("stamina"))
                state.value = clamp(p, data.m_128469_("MhrDualBlades").m_128457_("stamina"));
            return state;
        });
    }

    public static float maximum(Player player) {
        return CreatureOnlyRuntime.ENABLED ? MAXIMUM : Spiribirds.staminaMaximum(player);
    }

    private static float clamp(Player player, float value) {
        // A non-finite input becomes the full maximum rather than being clamped, so NaN with a
        // maximum of 100 gives 100.
        return Float.isFinite(value) ? Mth.m_14036_(value, 0f, maximum(player)) : maximum(player);
    }

    public static float value(Player player) { return state(player).value; }

    public static void set(Player player, float value) { state(player).value = clamp(player, value); }

    public static void restore(Player player, float amount) {
        // Zero, negative and non-finite amounts are ignored. The sum is clamped by set, so 95 plus
        // 10 against a maximum of 100 ends at 100.
        if (Float.isFinite(amount) && amount > 0f) set(player, value(player) + amount);
    }

    public static boolean spend(Player player, float amount, int delay) {
        // Returns false when the level's f_46443_ flag is set or the cost is negative or
        // non-finite. The cost is scaled by HunterSupplies.staminaCost before the check, and
        // nothing is deducted unless the whole scaled cost is covered: with 25 stamina, a cost of
        // 30 at a multiplier of 1 fails and leaves 25.
        if (player.m_9236_().f_46443_ || !Float.isFinite(amount) || amount < 0f) return false;
        amount *= HunterSupplies.staminaCost(player);
        State state = state(player);
        if (state.value < amount) return false;
        state.value -= amount;
        // The delay only grows here, so a shorter request never cuts an existing wait.
        state.delay = Math.max(state.delay, delay);
        return true;
    }

    public static void drain(Player player, float amount) {
        if (player.m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0f) return;
        State state = state(player);
        // Unlike spend, this cannot fail: it floors at zero and holds recovery for at least 8
        // ticks.
        state.value = Math.max(0f, state.value - amount * HunterSupplies.staminaCost(player));
        state.delay = Math.max(state.delay, 8);
    }

    public static void advance(Player player) {
        // When this guard returns early, there is no drain, no recovery and no save for that tick.
        if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_()) return;
        State state = state(player);
        // Re-clamping every tick keeps the value inside a maximum that can change between ticks.
        state.value = clamp(player, state.value);
        if (state.delay > 0) state.delay--;
        boolean demon = DualBlades.equipped(player) && DualBlades.state(player).demon;
        boolean moving = player.m_20184_().m_165925_() > 0.0004;
        // Exertion needs actual motion: sprinting and swimming require m_165925_ of the velocity
        // above 0.0004, and climbing requires f_82480_ above 0.02. Demon mode rules out exertion
        // here, and it also blocks recovery below.
        boolean exertion = !player.m_7500_() && !player.m_150110_().f_35935_
                && !player.m_20159_() && !demon
                && ((player.m_20142_() && moving)
                || (player.m_6147_() && player.m_20184_().f_82480_ > 0.02)
                || (player.m_6069_() && moving));
        if (exertion)
            drain(player, 0.18f * (player.m_6147_()
                    && player.m_20184_().f_82480_ > 0.02 ? ArmorSkills.wallCost(player) : 1f));
        // While stamina is below 1, m_6858_(false) is called on every tick, not just once.
        if (state.value < 1f) player.m_6858_(false);
        // Recovery is 0.55 per tick, or 0.22 while the dual blades are busy, scaled by
        // Blights.staminaRecovery. Because the delay is decremented before this check, a drain
        // that sets the delay to 8 lets recovery resume eight ticks later.
        if (!demon && !exertion && state.delay == 0 && !HunterRoll.active(player))
            restore(player, (DualBlades.busy(player) ? 0.22f : 0.55f)
                    * Blights.staminaRecovery(player));
        player.getPersistentData().m_128350_(KEY, state.value);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) advance(event.player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // MAXIMUM is used on death whether or not it exceeds the player's current maximum. set
        // clamps it for the in-memory state, while the raw value is what gets written to
        // persistent data.
        float value = event.isWasDeath() ? MAXIMUM : value(event.getOriginal());
        set(event.getEntity(), value);
        event.getEntity().getPersistentData().m_128350_(KEY, value);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Saving before removal matters because state() reloads from persistent data once the map
        // has no entry.
        event.getEntity().getPersistentData().m_128350_(KEY, value(event.getEntity()));
        STATES.remove(event.getEntity());
    }

    private HunterStamina() {}
}
