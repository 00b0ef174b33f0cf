/*
 * Keeps eight quick-use item slots per player in the player's persistent data. Index 0 always
 * yields a fresh whetstone, while indices 1 to 7 hold stored stacks plus single-item ghosts of
 * used-up stacks. Menu clicks and inventory transfers edit the stored slots, and each edit is
 * followed by a JSON sync to the client. A use swaps the slot's stack into the off-hand, runs its
 * use action and records the swap in ACTIVE. The player tick, cancel and the lifecycle events
 * later put the leftover back into the slot and return the earlier off-hand stack, while slot 0
 * starts sharpening instead of swapping.
 */
package dev.mhr.equipment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;

import dev.mhr.combat.CureItem;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.endemic.HuntingHelperItem;
import dev.mhr.hunting.HuntItems;
import dev.mhr.hunting.HunterSupplies;
import dev.mhr.hunting.HunterTools;
import dev.mhr.weapon.dual.DualBlades;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class QuickItems {
  /**
   * Index 0 is the built-in whetstone slot, so only indices 1 to 7 are ever stored.
   */
  public static final int SLOTS = 8;

  private static final String KEY = "hunterarts_quick_items";

  // An item use in progress: the quick slot it came from, the stack swapped into the off-hand,
  // a copy for display, the tick it started and the number of ticks it may last.
  private record Use(int source, ItemStack original, ItemStack displayed, long start, int maximum) {}
  /**
   * Players with a use in progress; an entry here is exactly what busy tests, and it stays until
   * restore removes it.
   */
  private static final Map<UUID, Use> ACTIVE = new HashMap<>();
  /**
   * Tick of each player's last accepted use request, the base of the five-tick gap in use; a
   * missing entry counts as -100, so a first request always passes.
   */
  private static final Map<UUID, Long> LAST = new HashMap<>();
  /**
   * Players whose whetstone sharpening began through use, so the tick knows to send the end signal
   * once sharpening stops.
   */
  private static final Set<UUID> SHARPENING = new HashSet<>();

  /**
   * Accepts non-empty stacks that pass the first item check, belong to one of the listed hunting,
   * cure or potion types, or are the whetstone; use returns before swapping anything when this
   * fails.
   */
  public static boolean supported(ItemStack stack) {
    return !stack.m_41619_()
        && (stack.m_41614_()
            || stack.m_41720_() instanceof HuntingHelperItem
            || stack.m_41720_() instanceof CureItem
            || stack.m_41720_() instanceof HunterSupplies.SupplyItem
            || stack.m_41720_() instanceof HunterTools.ToolItem
            || stack.m_41720_() instanceof HuntItems.Trap
            || stack.m_41720_() instanceof HuntItems.Tranq
            || stack.m_41720_() instanceof PotionItem
            || stack.m_150930_(EquipmentModule.WHETSTONE.get()));
  }

  /**
   * Reads the quick-item compound nested under PlayerPersisted; edits to it are kept only by
   * passing it to save.
   */
  private static CompoundTag settings(Player player) {
    return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEY);
  }

  /**
   * Writes the quick-item compound into PlayerPersisted and then PlayerPersisted back into the
   * persistent data, so edits hold even if either compound was not attached yet.
   */
  private static void save(Player player, CompoundTag tag) {
    CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
    persisted.m_128365_(KEY, tag);
    player.getPersistentData().m_128365_("PlayerPersisted", persisted);
  }

  /**
   * Every write drops the slot's ghost, so restore has to add a new ghost after calling this.
   */
  private static void put(Player player, int slot, ItemStack item) {
    CompoundTag tag = settings(player);
    if (item.m_41619_()) {
      tag.m_128473_("slot" + slot);
    } else {
      tag.m_128365_("slot" + slot, item.m_41739_(new CompoundTag()));
    }
    tag.m_128473_("ghost" + slot);
    save(player, tag);
  }

  /**
   * One-time layout setup: once container_version is 1 or more it returns at once, and before that
   * it wipes every stored slot and resets the selection to 0.
   */
  public static void initialize(ServerPlayer player) {
    CompoundTag tag = settings(player);
    if (tag.m_128451_("container_version") >= 1) {
      return;
    }
    for (int i = 0; i < SLOTS; i++) {
      tag.m_128473_("slot" + i);
    }
    tag.m_128405_("container_version", 1);
    tag.m_128405_("selected", 0);
    save(player, tag);
  }

  /**
   * Slot 0 builds a new whetstone on each call and slots 1 to 7 are read fresh from the tag, so
   * changing the returned stack has no effect until it is passed to put; out-of-range slots give
   * the empty stack.
   */
  public static ItemStack binding(Player player, int slot) {
    if (slot == 0) {
      return new ItemStack(EquipmentModule.WHETSTONE.get());
    }
    return slot > 0 && slot < SLOTS
        ? ItemStack.m_41712_(settings(player).m_128469_("slot" + slot)) : ItemStack.f_41583_;
  }

  public static ItemStack ghost(Player player, int slot) {
    return slot > 0 && slot < SLOTS
        ? ItemStack.m_41712_(settings(player).m_128469_("ghost" + slot)) : ItemStack.f_41583_;
  }

  /**
   * Edits need a stored slot, a living non-spectator player whose open menu is the inventory menu,
   * and no use in progress, since during a use the source slot holds the parked off-hand stack.
   */
  private static boolean editable(ServerPlayer player, int slot) {
    return slot > 0 && slot < SLOTS && player.m_6084_() && !player.m_5833_()
        && player.f_36096_ == player.f_36095_ && !busy(player);
  }

  /**
   * Handles a click with button 0 or 1. Shift moves the stack into the inventory. An empty hand
   * takes everything on button 0 or half rounded up on button 1 (5 gives 3). A matching or empty
   * slot accepts carried items up to the max stack size, and a different item swaps on button 0
   * only. A carried whetstone is never placed.
   */
  public static void click(ServerPlayer player, int slot, int button, boolean shift) {
    if (!editable(player, slot) || button < 0 || button > 1) {
      return;
    }
    ItemStack stored = binding(player, slot);
    ItemStack carried = player.f_36095_.m_142621_();
    if (shift) {
      if (!stored.m_41619_()) {
        // The inventory add shrinks stored by whatever fits, so the put that follows keeps only
        // the leftover.
        player.m_150109_().m_36054_(stored);
        put(player, slot, stored);
      }
    } else if (carried.m_41619_()) {
      if (!stored.m_41619_()) {
        int count = button == 1 ? (stored.m_41613_() + 1) / 2 : stored.m_41613_();
        player.f_36095_.m_142503_(stored.m_41620_(count));
        put(player, slot, stored);
      }
    } else if (!carried.m_150930_(EquipmentModule.WHETSTONE.get())) {
      if (stored.m_41619_() || ItemStack.m_150942_(carried, stored)) {
        // Room is measured against the carried stack's max size: with max 16 and 12 stored the
        // room is 4, so a left-click carrying 10 moves 4 and leaves 6 in hand.
        int space = carried.m_41741_() - (stored.m_41619_() ? 0 : stored.m_41613_());
        int n = Math.min(space, button == 1 ? 1 : carried.m_41613_());
        if (n > 0) {
          if (stored.m_41619_()) {
            stored = carried.m_255036_(n);
          } else {
            stored.m_41769_(n);
          }
          carried.m_41774_(n);
          put(player, slot, stored);
        }
      } else if (button == 0) {
        put(player, slot, carried);
        player.f_36095_.m_142503_(stored);
      }
    }
    // Clears the slot, ghost included, when both stacks ended up empty.
    if (stored.m_41619_() && carried.m_41619_()) {
      put(player, slot, ItemStack.f_41583_);
    }
    changed(player);
  }

  /**
   * Moves an inventory stack at index 0 to 35 into the stored slots; slot 1 is passed to editable
   * only to check the player's state. Pass 0 tops up non-empty slots holding the same item and
   * tags, and pass 1 fills empty slots. For example, 20 items of max 16 with 10 already in slot 2:
   * pass 0 moves 6 there, then pass 1 puts 14 into the first empty slot.
   */
  public static void transfer(ServerPlayer player, int inventory) {
    if (inventory < 0 || inventory >= 36 || !editable(player, 1)) {
      return;
    }
    // This stack is shrunk in place below, so the moved items leave the inventory without a
    // separate write.
    ItemStack source = player.m_150109_().m_8020_(inventory);
    if (source.m_41619_() || source.m_150930_(EquipmentModule.WHETSTONE.get())) {
      return;
    }
    for (int pass = 0; pass < 2 && !source.m_41619_(); pass++) {
      for (int i = 1; i < SLOTS && !source.m_41619_(); i++) {
        ItemStack dst = binding(player, i);
        boolean use = pass == 0 ? !dst.m_41619_() && ItemStack.m_150942_(dst, source) : dst.m_41619_();
        if (!use) {
          continue;
        }
        // An empty slot has count 0, so up to a full stack moves into it.
        int n = Math.min(source.m_41613_(), source.m_41741_() - dst.m_41613_());
        if (n > 0) {
          if (dst.m_41619_()) dst = source.m_255036_(n); else dst.m_41769_(n);
          source.m_41774_(n);
          put(player, i, dst);
        }
      }
    }
    changed(player);
  }

  /**
   * Sends the quick-item payload, then updates the inventory menu, because clicks and transfers
   * also change the carried stack and the inventory.
   */
  private static void changed(ServerPlayer player) {
    sync(player);
    player.f_36095_.m_182423_();
  }

  /**
   * Stores the index without looking at the slot's contents; use calls this even when the item is
   * then rejected.
   */
  public static void select(ServerPlayer player, int slot) {
    if (slot < 0 || slot >= SLOTS) {
      return;
    }
    CompoundTag tag = settings(player);
    tag.m_128405_("selected", slot);
    save(player, tag);
  }

  /**
   * Sends message 8 as JSON with the selected index, eight item NBT strings and eight ghost NBT
   * strings. During a use the source slot holds the former off-hand stack, so the payload shows
   * the display copy taken at the start instead.
   */
  public static void sync(ServerPlayer player) {
    JsonObject out = new JsonObject();
    out.addProperty("selected", settings(player).m_128451_("selected"));
    JsonArray items = new JsonArray();
    Use active = ACTIVE.get(player.m_20148_());
    for (int i = 0; i < SLOTS; i++) {
      ItemStack item = active == null || active.source != i ? binding(player, i) : active.displayed;
      items.add(item.m_41739_(new CompoundTag()).toString());
    }
    out.add("items", items);
    JsonArray ghosts = new JsonArray();
    for (int i = 0; i < SLOTS; i++) {
      ghosts.add(ghost(player, i).m_41739_(new CompoundTag()).toString());
    }
    out.add("ghosts", ghosts);
    EquipmentNetwork.reply(player, 8, out.toString());
  }

  public static boolean busy(ServerPlayer player) {
    return ACTIVE.containsKey(player.m_20148_());
  }

  /**
   * Starts a quick use. Requests are ignored while dual blades are drawn, while a use or
   * sharpening is running or locked, or while the player is already using an item. They are also
   * ignored when the player is incapacitated, outside the inventory menu, or within 5 ticks of the
   * last accepted request.
   */
  public static void use(ServerPlayer player, int slot) {
    if (DualBlades.equipped(player) && DualBlades.state(player).drawn) {
      return;
    }
    if (slot < 0 || slot >= SLOTS || !player.m_6084_() || player.m_5833_()
        || player.m_6117_() || busy(player) || SharpnessCombat.busy(player)
        || SharpnessCombat.locked(player) || HunterCombatState.incapacitated(player)
        || player.f_36096_ != player.f_36095_) {
      return;
    }
    long now = player.m_9236_().m_46467_();
    if (now - LAST.getOrDefault(player.m_20148_(), -100L) < 5) {
      return;
    }
    // The time is recorded before the item is checked, so a rejected item still starts the 5-tick
    // gap.
    LAST.put(player.m_20148_(), now);
    select(player, slot);
    ItemStack item = binding(player, slot);
    if (!supported(item)) {
      return;
    }
    // Slot 0 sharpens instead of swapping; tracking and the start signal 9 "1" happen only if
    // sharpening really began.
    if (slot == 0) {
      SharpnessCombat.startSharpen(player);
      if (SharpnessCombat.busy(player)) {
        SHARPENING.add(player.m_20148_());
        EquipmentNetwork.reply(player, 9, "1");
      }
      return;
    }
    if (player.m_36335_().m_41519_(item.m_41720_())) {
      return;
    }
    // Parks the current off-hand stack in the source slot and puts the bound stack in the
    // off-hand, which restore later reverses; the use may last its use duration plus 20 ticks
    // before the tick aborts it.
    put(player, slot, player.m_150109_().f_35976_.get(0));
    player.m_21008_(InteractionHand.OFF_HAND, item);
    ACTIVE.put(player.m_20148_(), new Use(slot, item, item.m_41777_(), now, item.m_41779_() + 20));
    EquipmentNetwork.reply(player, 9, "1");
    sync(player);
    syncEquipment(player);
    // The use action runs from the off-hand and its result becomes the off-hand stack; items that
    // do not start a continuing use are restored right away.
    InteractionResultHolder<ItemStack> result = item.m_41682_(player.m_9236_(), player, InteractionHand.OFF_HAND);
    player.m_21008_(InteractionHand.OFF_HAND, result.m_19095_());
    if (!player.m_6117_()) {
      restore(player);
    }
    player.f_36095_.m_38946_();
  }

  /**
   * Ends a use: the current off-hand stack, which is whatever is left of the used item, returns to
   * the source slot, and the parked stack goes back to the off-hand. With no recorded use it
   * returns at once, so a second call does nothing.
   */
  private static void restore(ServerPlayer player) {
    Use use = ACTIVE.remove(player.m_20148_());
    if (use == null) {
      return;
    }
    ItemStack result = player.m_150109_().f_35976_.get(0);
    ItemStack previous = binding(player, use.source);
    put(player, use.source, result);
    if (result.m_41619_()) {
      // A used-up slot keeps a single-item ghost of what it held.
      CompoundTag tag = settings(player);
      tag.m_128365_("ghost" + use.source, use.displayed.m_255036_(1).m_41739_(new CompoundTag()));
      save(player, tag);
    }
    player.m_21008_(InteractionHand.OFF_HAND, previous);
    syncEquipment(player);
    EquipmentNetwork.reply(player, 9, "0");
    changed(player);
  }

  /**
   * During a use the packet reads the inventory's off-hand entry, otherwise the equipment slot,
   * and in both cases it carries a copy.
   */
  private static ClientboundSetEquipmentPacket equipmentPacket(ServerPlayer player) {
    EquipmentSlot slot = EquipmentSlot.OFFHAND;
    return new ClientboundSetEquipmentPacket(
        player.m_19879_(),
        List.of(Pair.of(
            slot,
            (busy(player) ? player.m_150109_().f_35976_.get(0) : player.m_6844_(slot)).m_41777_())));
  }

  private static void syncEquipment(ServerPlayer player) {
    player.m_284548_().m_7726_().m_8445_(player, equipmentPacket(player));
  }

  /**
   * When a player starts tracking another player who is mid-use, sends them the off-hand packet
   * directly so the swapped item shows.
   */
  @SubscribeEvent
  public static void tracking(PlayerEvent.StartTracking event) {
    if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof ServerPlayer actor
        && busy(actor)) {
      player.f_8906_.m_9829_(equipmentPacket(actor));
    }
  }

  /**
   * Stops whatever flow is running: a tracked sharpening is cancelled with the end signal 9 "0",
   * and an item use is stopped before restore undoes the swap.
   */
  public static void cancel(ServerPlayer player) {
    if (SHARPENING.remove(player.m_20148_())) {
      SharpnessCombat.cancel(player);
      EquipmentNetwork.reply(player, 9, "0");
    }
    if (busy(player)) {
      player.m_5810_();
      restore(player);
    }
  }

  @SubscribeEvent
  public static void tick(TickEvent.PlayerTickEvent event) {
    // Runs once per server player, at the end of the tick.
    if (event.phase != TickEvent.Phase.END
        || !(event.player instanceof ServerPlayer player)) {
      return;
    }
    // Sends the end signal once sharpening has finished on its own.
    if (SHARPENING.contains(player.m_20148_()) && !SharpnessCombat.busy(player)) {
      SHARPENING.remove(player.m_20148_());
      EquipmentNetwork.reply(player, 9, "0");
    }
    Use use = ACTIVE.get(player.m_20148_());
    if (use == null) {
      return;
    }
    if (!player.m_6084_() || player.f_36096_ != player.f_36095_
        || player.m_9236_().m_46467_() - use.start > use.maximum) {
      // Dead players, opened menus and uses past their allotted ticks abort the use.
      cancel(player);
      return;
    }
    // Normal finish: the player stopped using the item, so the swap is undone.
    if (!player.m_6117_()) {
      restore(player);
    }
  }

  @SubscribeEvent
  public static void login(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      initialize(player);
      sync(player);
    }
  }

  /**
   * Copies PlayerPersisted, quick slots included, onto the new player entity, so stored slots
   * carry over to it.
   */
  @SubscribeEvent
  public static void clone(PlayerEvent.Clone event) {
    CompoundTag persisted = event.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
    event.getEntity().getPersistentData().m_128365_("PlayerPersisted", persisted.m_6426_());
  }

  @SubscribeEvent
  public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      initialize(player);
      sync(player);
    }
  }

  /**
   * Undoes any swap on death, ahead of the drop handling below.
   */
  @SubscribeEvent
  public static void death(LivingDeathEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      cancel(player);
    }
  }

  /**
   * Unless the checked game rule is on, every non-empty stored slot from 1 to 7 drops at the
   * player's position and is cleared; the slot-0 whetstone never drops, and empty slots keep their
   * ghosts.
   */
  @SubscribeEvent
  public static void drops(LivingDropsEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)
        || player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
      return;
    }
    for (int i = 1; i < SLOTS; i++) {
      ItemStack stack = binding(player, i);
      if (!stack.m_41619_()) {
        event.getDrops().add(new ItemEntity(
            player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), stack));
        put(player, i, ItemStack.f_41583_);
      }
    }
  }

  /**
   * Undoes any running use and forgets the request time, so the maps keep no entry for the
   * departed player.
   */
  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      cancel(player);
      LAST.remove(player.m_20148_());
    }
  }

  /**
   * Undoes each online player's use, then empties all three maps.
   */
  @SubscribeEvent
  public static void stopping(ServerStoppingEvent event) {
    for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
      cancel(player);
    }
    ACTIVE.clear();
    LAST.clear();
    SHARPENING.clear();
  }
}
