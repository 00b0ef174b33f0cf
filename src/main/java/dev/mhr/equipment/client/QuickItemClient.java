/*
 * Holds the client copy of the eight pouch slots and the selected index, turns key, scroll and
 * tick input into QuickRequest messages, and draws the pouch HUD. receive replaces ITEMS and
 * GHOSTS from a server JSON message. select and cycle change the selection and report it with code
 * 22, tick sends code 20 on a new use-key press, and cancelUse sends 23. route runs at tick start
 * and tick at tick end; they share drawnAtStart, and tick keeps the edge and repeat state between
 * ticks. QuickInventoryPanel reads ITEMS, selected and amount from here.
 */
package dev.mhr.equipment.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.equipment.EquipmentNetwork;
import dev.mhr.equipment.HudLayout;
import dev.mhr.equipment.QuickItems;
import dev.mhr.equipment.Sharpness;
import dev.mhr.equipment.SharpnessRules;
import dev.mhr.hunter.client.HudCanvas;
import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.wirebug.client.WirebugClient;

import java.util.Arrays;
import java.util.stream.IntStream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Client state and rendering for the Hunter Pouch quick slots. */
public final class QuickItemClient {
    /**
     * Default codes are GLFW key numbers: 69 is E, 263 is left arrow, 262 is right arrow and 341
     * is left control.
     */
    public static final KeyMapping USE = key("quick_use", 69);
    public static final KeyMapping PREV = key("quick_previous", 263);
    public static final KeyMapping NEXT = key("quick_next", 262);
    public static final KeyMapping BAR = key("quick_bar", 341);

    /**
     * Indexed 0 to 7, matching the panel and HUD loops; both arrays are filled with
     * ItemStack.f_41583_ at class load and on every reset.
     */
    public static final ItemStack[] ITEMS = new ItemStack[8];
    /**
     * Wrapped into 0..7 by floorMod wherever this class writes it.
     */
    public static int selected;
    /** Last server-sent item kept for display while a slot is empty. */
    public static final ItemStack[] GHOSTS = new ItemStack[8];
    static { Arrays.fill(ITEMS, ItemStack.f_41583_); Arrays.fill(GHOSTS, ItemStack.f_41583_); }
    /**
     * The world seen when the last sync arrived; tick uses it only to clear cached slots once
     * after the player is gone.
     */
    private static Object level;
    /**
     * wasDown and screenOpen hold the previous tick's use-key and screen state for edge detection;
     * drawnAtStart is drawn() sampled at tick start.
     */
    private static boolean using, wasDown, screenOpen, drawnAtStart;
    /**
     * until is the animation tick at which the using flag lapses; repeatDirection and repeatAt
     * drive the held-key repeat of PREV and NEXT.
     */
    private static int until, repeatDirection, repeatAt;

    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.mhr." + name, InputConstants.Type.KEYSYM, code, "key.categories.mhr");
    }

    /**
     * Each call, true or false, restarts a 240-tick window, after which using() reports false even
     * without a cancel.
     */
    public static void using(boolean value) { using = value; until = ClientEvents.animationTick() + 240; }

    public static boolean using() { return using && ClientEvents.animationTick() < until; }

    /** Full quick bar, shown while the bar key is held with no screen open. */
    public static boolean expanded() { return Minecraft.m_91087_().f_91080_ == null && down(BAR); }

    /**
     * Expects an object with a selected number, an items array of eight tag strings and an
     * optional ghosts array of the same length. selected is wrapped, so -1 becomes 7. Any failure,
     * including an array shorter than eight, clears both arrays; selected may already have been
     * updated by then, but level is not.
     */
    public static void receive(String json) {
        try { var o = JsonParser.parseString(json).getAsJsonObject();
            selected = Math.floorMod(o.get("selected").getAsInt(), 8);
            var a = o.getAsJsonArray("items");
            var ghosts = o.has("ghosts") ? o.getAsJsonArray("ghosts") : null;
            for (int i = 0; i < 8; i++) {
                ITEMS[i] = ItemStack.m_41712_(TagParser.m_129359_(a.get(i).getAsString()));
                GHOSTS[i] = ghosts == null ? ItemStack.f_41583_ : ItemStack.m_41712_(TagParser.m_129359_(ghosts.get(i).getAsString()));
            } level = Minecraft.m_91087_().f_91073_;
        } catch (Exception e) { Arrays.fill(ITEMS, ItemStack.f_41583_); Arrays.fill(GHOSTS, ItemStack.f_41583_); }
    }

    /**
     * Wraps any int into 0..7, so 9 becomes 1 and -1 becomes 7, then sends code 22 with the
     * result.
     */
    public static void select(int next) {
        selected = Math.floorMod(next, 8);
        EquipmentNetwork.CHANNEL.sendToServer(new EquipmentNetwork.QuickRequest(22, Integer.toString(selected)));
    }

    /**
     * Steps from selected in the given direction and picks the first slot whose displayed stack,
     * real or ghost, is not empty, trying at most eight steps, the eighth being the current slot.
     * From 6 going forward, 7, 0 and 1 are tried in turn. If none qualifies, the selection stays
     * but the use is still cancelled.
     */
    public static void cycle(int direction) {
        for (int n = 1; n <= 8; n++) {
            int index = Math.floorMod(selected + n * direction, 8);
            if (!display(index).m_41619_()) { select(index); break; }
        }
        // After the selection, so the slot the server's cancel syncs back is the new one.
        cancelUse();
    }

    /** Tells the server to stop the current quick use and clears the local flag. */
    private static void cancelUse() { EquipmentNetwork.send(23); using(false); }

    /** Whetstones are shown as unlimited. */
    public static String amount(ItemStack item) {
        return item.m_150930_(EquipmentModule.WHETSTONE.get()) ? "\u221e" : Integer.toString(count(item));
    }

    public static int count(ItemStack item) {
        return item.m_41613_();
    }

    /**
     * Quick use takes over the use key only with a sharpness-managed weapon in hand or a
     * non-empty quick slot other than the first selected.
     */
    private static boolean ownsUse() {
        var p = Minecraft.m_91087_().f_91074_;
        return p != null && (Sharpness.managed(p.m_21205_()) || selected > 0 && !display(selected).m_41619_());
    }

    /** The slot's item, or its ghost when the slot is empty. */
    public static ItemStack display(int slot) { return ITEMS[slot].m_41619_() ? GHOSTS[slot] : ITEMS[slot]; }

    /** Whether the item in a slot cannot be used right now. */
    private static boolean unavailable(int slot) {
        var item = ITEMS[slot];
        var p = Minecraft.m_91087_().f_91074_;
        // A missing player, or a slot item that is empty or not supported by QuickItems, makes the
        // slot unavailable before any player checks run.
        if (item.m_41619_() || !QuickItems.supported(item) || p == null) return true;
        if (p.m_5833_() || !p.m_6084_() || p.m_36335_().m_41519_(item.m_41720_()) || HunterCombatState.incapacitated(p)) return true;
        if (item.m_150930_(EquipmentModule.WHETSTONE.get())) {
            var weapon = p.m_21205_();
            // A whetstone is unusable unless a sharpness-managed weapon is below capacity;
            // remaining 30 of capacity 30 makes it unavailable.
            return !Sharpness.managed(weapon) || Sharpness.remaining(weapon) >= Sharpness.capacity(weapon);
        }
        var food = item.getFoodProperties(p);
        // Items without food properties that pass the earlier checks count as available.
        return food != null && !p.m_36391_(food.m_38747_());
    }

    private static boolean down(KeyMapping key) { return WirebugClient.down(key); }

    private static boolean drawn() {
        var p = Minecraft.m_91087_().f_91074_;
        // True when the held item is a HuntingWeaponItem that WeaponCarry does not report as
        // sheathed.
        return p != null && p.m_21205_().m_41720_() instanceof HuntingWeaponItem && !WeaponCarry.sheathed(p);
    }

    /** Cycles the quick bar instead of the hotbar while the bar key is held. */
    @SubscribeEvent public static void scroll(InputEvent.MouseScrollingEvent e) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91080_ == null && down(BAR) && e.getScrollDelta() != 0) {
            e.setCanceled(true);
            // A positive delta steps to the previous slot and a negative one to the next;
            // cancelling keeps the hotbar from scrolling too.
            cycle(e.getScrollDelta() > 0 ? -1 : 1);
        }
    }

    /** Shift may still open the inventory; a held quick-use press on the same key must not. */
    @SubscribeEvent public static void opening(ScreenEvent.Opening e) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91080_ == null && e.getNewScreen() instanceof InventoryScreen && ownsUse()
                && USE.getKey().equals(mc.f_91066_.f_92092_.getKey()) && down(USE) && !Screen.m_96638_()) e.setCanceled(true);
    }

    /**
     * Runs first each tick; while quick use holds a key shared with the inventory key,
     * queued inventory presses are drained.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void route(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        var mc = Minecraft.m_91087_();
        // Sampled before this tick's input, so tick can require the weapon to be put away both
        // before and after that input.
        drawnAtStart = drawn();
        if (mc.f_91074_ != null && mc.f_91080_ == null && ownsUse() && down(USE) && !Screen.m_96638_() && USE.getKey().equals(mc.f_91066_.f_92092_.getKey()))
            while (mc.f_91066_.f_92092_.m_90859_()) {}
    }

    @SubscribeEvent public static void input(InputEvent.InteractionKeyMappingTriggered e) {
        // While a quick use is active, any interaction key press is swallowed without a hand swing
        // and ends that use.
        if (using()) { e.setCanceled(true); e.setSwingHand(false); cancelUse(); }
    }

    public static class Registration {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) { e.register(USE); e.register(PREV); e.register(NEXT); e.register(BAR); }
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        int now = ClientEvents.animationTick();
        // With no player, cached slots are cleared once per disconnect and all edge and repeat
        // state is reset.
        if (mc.f_91074_ == null) {
            if (level != null) { level = null; Arrays.fill(ITEMS, ItemStack.f_41583_); Arrays.fill(GHOSTS, ItemStack.f_41583_); }
            wasDown = false; using = false; screenOpen = false; repeatDirection = 0; return;
        }
        boolean open = mc.f_91080_ != null;
        // Opening a screen cancels the use once, on the tick the screen appears.
        if (open && !screenOpen) cancelUse();
        screenOpen = open;
        boolean down = !open && ownsUse() && down(USE) && !Screen.m_96638_();
        boolean drawn = drawn();
        // Code 20 with the selected slot is sent only on the press edge, and only when no hunting
        // weapon was drawn at either tick phase.
        if (down && !wasDown && !drawn && !drawnAtStart)
            EquipmentNetwork.CHANNEL.sendToServer(new EquipmentNetwork.QuickRequest(20, Integer.toString(selected)));
        wasDown = down;
        // direction is +1 for NEXT, -1 for PREV and 0 for both or neither, and only while BAR is
        // held. A new direction steps at once and then waits 8 ticks, while holding it repeats
        // every 4; pressed at tick 100, it steps at 100, 108, 112 and so on.
        int direction = !open && down(BAR) ? (NEXT.m_90857_() ? 1 : 0) - (PREV.m_90857_() ? 1 : 0) : 0;
        if (direction != 0 && (direction != repeatDirection || now >= repeatAt)) {
            cycle(direction); repeatAt = now + (direction != repeatDirection ? 8 : 4);
        }
        // USE, PREV and NEXT are read above by their held state, so their queued presses are
        // drained here.
        repeatDirection = direction; while (USE.m_90859_()) {} while (PREV.m_90859_()) {} while (NEXT.m_90859_()) {}
    }

    @SubscribeEvent public static void hud(RenderGuiEvent.Post e) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        // The HUD stays hidden unless at least one real slot holds an item; ghosts alone do not
        // count.
        boolean any = false; for (var item : ITEMS) any |= !item.m_41619_();
        if (!any) return;
        drawHud(e.getGuiGraphics(), SharpnessRules.active(), expanded());
    }

    public static void drawHud(GuiGraphics g, SharpnessRules rules, boolean expand) {
        var mc = Minecraft.m_91087_();
        var pos = HudLayout.quick(rules, g.m_280182_(), g.m_280206_());
        int x = pos.x(), y = pos.y();
        g.m_280168_().m_85836_();
        // Everything after this is placed relative to the HudLayout position and scale for the
        // given rules, so x and y are reset to 0 below.
        g.m_280168_().m_252880_(x, y, 0.0F);
        float z = HudLayout.scale(rules, true, g.m_280182_(), g.m_280206_());
        g.m_280168_().m_85841_(z, z, 1.0F);
        x = 0;
        y = 0;
        RenderSystem.enableBlend();
        if (expand) {
            // order lists the non-empty slots plus the selected one even when empty, so the
            // selected slot is always found. Up to two neighbours on each side are drawn 27 px
            // apart; offsets beyond half the list are skipped, and with an even count the leftmost
            // is dropped so no slot appears twice. With 4 entries and the selected one at position
            // 1, offsets -1, 1 and 2 draw positions 0, 2 and 3.
            int[] order = IntStream.range(0, 8).filter(i -> !display(i).m_41619_() || i == selected).toArray();
            int selectedAt = 0;
            for (int n = 0; n < order.length; n++) if (order[n] == selected) selectedAt = n;
            for (int offset = -2; offset <= 2; offset++) {
                if (offset == 0 || Math.abs(offset) > order.length / 2 || order.length % 2 == 0 && offset == -order.length / 2) continue;
                var index = order[Math.floorMod(selectedAt + offset, order.length)];
                drawSlot(g, x + 6 + offset * 27, y + 6, index, false);
            }
        }
        // The selected slot is drawn last, at the origin in the larger active frame, over its
        // neighbours.
        drawSlot(g, x, y, selected, true);
        var item = display(selected);
        var label = item.m_41619_() ? Component.m_237115_("hud.mhr.pouch.empty").getString() : display(selected).m_41786_().getString();
        label = mc.f_91062_.m_92834_(label, 104);
        sprite(g, "name_left", x - 35, y + 37, 52, 14, 108, 24);
        sprite(g, "name_right", x + 17, y + 37, 52, 14, 108, 24);
        // The label, cut by the font to 104 px, is centred on x+17, the middle of the 34 px active
        // frame, across the two name plates.
        g.m_280488_(mc.f_91062_, label, x + 17 - mc.f_91062_.m_92895_(label) / 2, y + 40, 0xffeee3bf);
        g.m_280509_(x + 11, y + 24, x + 23, y + 35, 0xcc171811);
        g.m_280430_(mc.f_91062_, USE.m_90863_(), x + 14, y + 25, 0xfff5edda);
        if (expand) {
            var key = BAR.m_90863_().getString();
            // Scales the bar key's name to fit 72 px, so a 96 px name gets 0.75; the max with 1
            // keeps a zero-width name from dividing by zero.
            var k = Math.min(1f, 72f / Math.max(1, mc.f_91062_.m_92895_(key)));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 17f, y - 18f, 0);
            g.m_280168_().m_85841_(k, k, 1);
            g.m_280488_(mc.f_91062_, key, -mc.f_91062_.m_92895_(key) / 2, 0, 0xffddd4ae);
            g.m_280168_().m_85849_();
            HudCanvas.image(g, "wirebug/mouse_middle", x + 58, y - 20, 14, 14, 32, 32);
        }

        RenderSystem.disableBlend();
        g.m_280168_().m_85849_();
    }

    private static void sprite(GuiGraphics g, String name, int x, int y, int w, int h, int sw, int sh) {
        g.m_280411_(new ResourceLocation("mhr", "textures/gui/pouch/" + name + ".png"), x, y, w, h, 0.0F, 0.0F, sw, sh, sw, sh);
    }

    private static void drawSlot(GuiGraphics g, int x, int y, int index, boolean active) {
        // Active slots are 34 px with a frame sprite, others 22 px with a line above and below;
        // the 16 px item is centred, at offset 9 in an active slot and 3 in a small one.
        int size = active ? 34 : 22;
        if (active) sprite(g, "frame", x, y, size, size, 68, 68);
        else {
            g.m_280509_(x - 1, y - 2, x + size + 1, y - 1, 0xff847b54);
            g.m_280509_(x - 1, y + size + 1, x + size + 1, y + size + 2, 0xff847b54);
        }
        var item = display(index);
        var mc = Minecraft.m_91087_();
        if (!item.m_41619_()) {
            int ix = x + (size - 16) / 2, iy = y + (size - 16) / 2;
            g.m_280480_(item, ix, iy);
            boolean empty = ITEMS[index].m_41619_(), unavailable = unavailable(index);
            // An unavailable slot gets a dark square and a red cross, built from 12 diagonal steps
            // of 2 px squares.
            if (unavailable) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
                g.m_280509_(ix, iy, ix + 16, iy + 16, 0x99101315);
                for (int i = 0; i < 12; i++) {
                    g.m_280509_(ix + 2 + i, iy + 2 + i, ix + 4 + i, iy + 4 + i, 0xffeb6c49);
                    g.m_280509_(ix + 14 - i, iy + 2 + i, ix + 16 - i, iy + 4 + i, 0xffeb6c49);
                }
                g.m_280168_().m_85849_();
            }
            // A ghost shows a count of 0, since the slot holds no real stack.
            g.m_280302_(mc.f_91062_, item, ix, iy, empty ? "0" : amount(ITEMS[index]));
        }
    }
}
