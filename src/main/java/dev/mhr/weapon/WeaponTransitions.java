/*
 * Holds back server-side changes to the selected slot, swaps, drops and equipment clicks while a
 * HuntingWeaponItem is held and still needs sheathing. select, inventory and handOperation each
 * store one Pending per player. It holds the held stack at that moment, the deferred commit and a
 * validity check, and then advance is called. advance also runs at the end of every server player
 * tick. It either discards the request, commits it once needsSheathe turns false, or keeps
 * requesting an action until the weapon is sheathed. APPLYING marks a player whose commit is
 * running, so the three entry points return false during it instead of queuing again.
 */
package dev.mhr.weapon;

import com.google.common.collect.MapMaker;

import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualMove;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server arbitration for every way the held slot can change.
 *
 * A hotbar/swap/drop/held-item-container mutation is not committed immediately while a hunting weapon
 * is drawn: the request is snapshotted, a sheathe of the held weapon is requested, and the mutation is
 * committed once that same item no longer needs sheathing.
 */
public final class WeaponTransitions {
    /**
     * advance compares weapon with the held stack by identity, so any other stack object in hand
     * discards the request.
     */
    private record Pending(ItemStack weapon, Runnable commit, BooleanSupplier valid) {}
    /**
     * Weak keys compare players by identity and let unreferenced players drop out; each player
     * holds at most one request, and a newer queue call replaces the older one.
     */
    private static final Map<Player, Pending> PENDING = new MapMaker().weakKeys().makeMap();
    /**
     * Identity set of players whose deferred commit is executing; entries exist only inside the
     * try/finally in advance.
     */
    private static final Set<Player> APPLYING = Collections.newSetFromMap(new IdentityHashMap<>());

    public static boolean pending(Player player) { return PENDING.containsKey(player); }
    public static boolean animating(Player player) { return HunterActions.busy(player) || DualBlades.busy(player); }
    /**
     * A sheathed weapon whose action is still busy also counts, so a sheathe must fully finish
     * before anything commits.
     */
    public static boolean needsSheathe(Player player) {
        return player.m_21205_().m_41720_() instanceof HuntingWeaponItem
                && (!WeaponCarry.sheathed(player) || animating(player));
    }
    /**
     * HunterActions is checked by its string move names when equipped; otherwise DualBlades by its
     * enum moves; with neither equipped this is false.
     */
    public static boolean transferring(Player player) {
        return HunterActions.equipped(player)
                ? Set.of("draw", "sheathe").contains(HunterActions.state(player).move)
                : DualBlades.equipped(player) && (DualBlades.state(player).move == DualMove.DRAW
                || DualBlades.state(player).move == DualMove.SHEATHE);
    }

    /** Defers a hotbar selection change until the held weapon is sheathed. */
    public static boolean select(ServerPlayer player, int slot) {
        // Slots outside 0 to 8 and calls made during this player's own commit return false,
        // leaving the caller's normal handling.
        if (slot < 0 || slot >= 9 || APPLYING.contains(player)) return false;
        // Re-selecting the slot already selected cancels any queued request, such as an earlier
        // switch to another slot.
        if (slot == player.m_150109_().f_35977_) {
            PENDING.remove(player);
            return false;
        }
        // With nothing to sheathe the switch proceeds normally, but the target stack is first
        // marked sheathed.
        if (!needsSheathe(player)) {
            prepare(player.m_150109_().m_8020_(slot));
            return false;
        }
        // Returning true tells the caller the switch is handled, so the commit performs it itself:
        // it marks the new stack, sets the selected index and informs the client. Its validity
        // check never fails, so only advance's own checks can drop it.
        queue(player, () -> {
            prepare(player.m_150109_().m_8020_(slot));
            player.m_5810_();
            player.m_150109_().f_35977_ = slot;
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(slot));
            player.f_36095_.m_38946_();
        }, () -> true);
        // Resends the slot still selected on the server so the client stays on the weapon while
        // the sheathe plays.
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(player.m_150109_().f_35977_));
        return true;
    }

    /** Whether a container click can change the held item, a hunting weapon or armor. */
    public static boolean affectsEquipment(Player player, int slot, int button, ClickType type) {
        // A swap click counts when its button equals the selected index or is 40.
        if (type == ClickType.SWAP && (button == player.m_150109_().f_35977_ || button == 40)) return true;
        // A hunting weapon or armor in the stack returned by m_142621_ counts whatever slot is
        // clicked.
        if (player.f_36096_.m_142621_().m_41720_() instanceof HuntingWeaponItem
                || player.f_36096_.m_142621_().m_41720_() instanceof ArmorItem)
            return true;
        // Indices that cannot be looked up in the menu's slot list are treated as not affecting
        // equipment.
        if (slot < 0 || slot >= player.f_36096_.f_38839_.size()) return false;
        Slot target = player.f_36096_.m_38853_(slot);
        // Otherwise the clicked slot matters if it holds a hunting weapon or armor, or is a
        // player-inventory slot at the selected index or at index 36 or above.
        return target.m_7993_().m_41720_() instanceof HuntingWeaponItem
                || target.m_7993_().m_41720_() instanceof ArmorItem
                || (target.f_40218_ == player.m_150109_()
                        && (target.m_150661_() == player.m_150109_().f_35977_
                        || target.m_150661_() >= 36));
    }

    /** The queued operation is dropped if a different menu is opened in the meantime. */
    public static boolean inventory(ServerPlayer player, int slot, int button, ClickType type, Runnable operation) {
        // Only clicks that both need a sheathe and affect equipment are deferred; others return
        // false so the caller runs them at once.
        if (APPLYING.contains(player) || !needsSheathe(player) || !affectsEquipment(player, slot, button, type)) return false;
        AbstractContainerMenu menu = player.f_36096_;
        // The menu open now is captured, so advance discards the operation once a different menu
        // replaces it.
        queue(player, operation, () -> player.f_36096_ == menu);
        menu.m_182423_();
        return true;
    }

    /** Defers a hand operation until the held weapon is sheathed. */
    public static boolean handOperation(ServerPlayer player, Runnable operation) {
        // Unlike inventory, there is no equipment filter and no menu check: every hand operation
        // made while a sheathe is needed is queued.
        if (APPLYING.contains(player) || !needsSheathe(player)) return false;
        queue(player, operation, () -> true);
        player.f_36095_.m_182423_();
        return true;
    }

    private static void queue(ServerPlayer player, Runnable commit, BooleanSupplier valid) {
        // Every caller has just seen needsSheathe true, so the immediate advance normally sends
        // the action request in this same call rather than at tick end.
        PENDING.put(player, new Pending(player.m_21205_(), commit, valid));
        advance(player);
    }

    /** Newly selected weapons start out sheathed. */
    public static void prepare(ItemStack stack) {
        // Only hunting weapons get the tag; other stacks are left untouched.
        if (stack.m_41720_() instanceof HuntingWeaponItem)
            stack.m_41784_().m_128379_("MhrSheathed", true);
    }

    /**
     * Tried after every queue call and every server player tick; a missing request is a no-op.
     */
    public static void advance(ServerPlayer player) {
        Pending request = PENDING.get(player);
        if (request == null) return;
        // Discards the request if either player check fails, the held stack is no longer the
        // snapshotted object, or the validity check fails.
        if (!player.m_6084_() || player.m_5833_() || player.m_21205_() != request.weapon
                || !request.valid.getAsBoolean()) {
            PENDING.remove(player);
            return;
        }
        // The entry is removed before running, so a throwing commit is not retried. APPLYING lets
        // calls made by the commit pass through, and finally clears it even on failure. The newly
        // held stack is then marked sheathed.
        if (!needsSheathe(player)) {
            PENDING.remove(player);
            APPLYING.add(player);
            try { request.commit.run(); prepare(player.m_21205_()); player.f_36095_.m_182423_(); }
            finally { APPLYING.remove(player); }
            return;
        }
        // Wait while a draw/sheathe is already running or the player cannot act.
        if (transferring(player) || HunterCombatState.incapacitated(player)) return;
        // DualBlades takes precedence when both report equipped; with neither, nothing is
        // requested and the entry waits until a check above removes it.
        if (DualBlades.equipped(player)) DualBlades.request(player, 4, 0, 0);
        else if (HunterActions.equipped(player)) HunterActions.request(player, 5, 0, 0);
    }

    /**
     * Lowest priority runs this after other subscribers of the player tick; only the END phase and
     * server players are handled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player);
    }
    /**
     * Logging out or changing dimension drops the pending change without committing it.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { PENDING.remove(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { PENDING.remove(event.getEntity()); }
    private WeaponTransitions() {}
}
