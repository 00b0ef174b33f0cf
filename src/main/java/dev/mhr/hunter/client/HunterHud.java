/*
 * Client-side hunter HUD: server snapshots supply stamina and a quest tag, and render draws the
 * player's name, status icons, stamina bar, up to two Felyne buddies and the hunt targets on the
 * HudCanvas canvas. The static state (quest, world, scan, cats) is wiped by check whenever the
 * client level object changes, and check runs at the end of each client tick and before most
 * reads. The key handler only asks the server to change the target, and the highlight moves when a
 * later snapshot carries the new selected UUID. overlay and boss hide the vanilla effect icons and
 * boss bars that this HUD replaces.
 */
package dev.mhr.hunter.client;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.client.MonsterIcons;
import dev.mhr.combat.Blights;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.felyne.FelyneEntity;
import dev.mhr.hunter.HunterHudNetwork;
import dev.mhr.hunter.HunterStamina;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class HunterHud {
    public static final KeyMapping TARGET = new KeyMapping("key.mhr.hunt_target", 81, "key.categories.mhr");
    /**
     * Holds the latest quest snapshot; an empty tag reads as inactive, because the "active" flag
     * then reads false.
     */
    private static CompoundTag quest = new CompoundTag();
    private static Object world;
    /**
     * Stores p.f_19797_ at the last buddy rescan; -1 forces a rescan on the next render.
     */
    private static int scan = -1;
    /**
     * Keeps up to two buddies, in the order they were first found, so their HUD rows stay in place
     * across rescans.
     */
    private static final List<FelyneEntity> cats = new ArrayList<>();

    private static void check() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            world = level;
            quest = new CompoundTag();
            cats.clear();
            scan = -1;
        }
    }

    public static void receive(HunterHudNetwork.Snapshot packet) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        // Drops snapshots addressed to another player or another dimension, so a packet that
        // arrives after a dimension change cannot overwrite the new state.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_20148_().equals(packet.player()) || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        HunterStamina.set(mc.f_91074_, packet.stamina());
        quest = packet.quest() == null ? new CompoundTag() : packet.quest().m_6426_();
    }

    public static boolean active() {
        check();
        return quest.m_128471_("active");
    }

    public static int targetCount() {
        // Counts at most five targets, the same cap that cycle and renderQuest use.
        return active() ? Math.min(5, quest.m_128437_("targets", 10).size()) : 0;
    }

    public static UUID selected() {
        return active() && quest.m_128403_("selected") ? quest.m_128342_("selected") : null;
    }

    public static int catCount() {
        return cats.size();
    }

    public static boolean cycle() {
        if (!active()) {
            return false;
        }
        ListTag rows = quest.m_128437_("targets", 10);
        ArrayList<UUID> selectable = new ArrayList<>();
        for (int i = 0; i < Math.min(5, rows.size()); i++) {
            CompoundTag r = rows.m_128728_(i);
            // Done targets and rows without a uuid cannot be selected.
            if (!r.m_128471_("done") && r.m_128403_("uuid")) {
                selectable.add(r.m_128342_("uuid"));
            }
        }
        if (selectable.isEmpty()) {
            return false;
        }
        // indexOf gives -1 when nothing is selected, so selection starts at the first target; with
        // [A, B, C] and C selected, (2 + 1) mod 3 = 0 wraps back to A.
        UUID next = selectable.get(Math.floorMod(selectable.indexOf(selected()) + 1, selectable.size()));
        HunterHudNetwork.CHANNEL.sendToServer(new HunterHudNetwork.Select(next));
        return true;
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Action 1 is a key press; this reacts only with no screen open and an active quest.
        if (event.getAction() == 1 && mc.f_91080_ == null && mc.f_91074_ != null && TARGET.m_90832_(event.getKey(), event.getScanCode()) && active()) {
            // consume pending clicks so a shared binding does not also trigger its vanilla action
            if (cycle() && TARGET.getKey().equals(mc.f_91066_.f_92094_.getKey())) {
                while (mc.f_91066_.f_92094_.m_90859_()) {
                }
            }
            // Drains TARGET's own queued clicks so the same press is not handled again elsewhere.
            while (TARGET.m_90859_()) {
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase == TickEvent.Phase.END) {
            check();
        }
    }

    @SubscribeEvent
    public static void overlay(RenderGuiOverlayEvent.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the same conditions under which render draws effect icons, so the vanilla potion
        // icons are hidden only while this HUD shows them itself.
        if (!CreatureOnlyRuntime.ENABLED && mc.f_91074_ != null && mc.f_91073_ != null && !mc.f_91074_.m_5833_() && !mc.f_91066_.f_92062_ && mc.f_91080_ == null && e.getOverlay().id().equals(VanillaGuiOverlay.POTION_ICONS.id())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void boss(CustomizeGuiOverlayEvent.BossEventProgress e) {
        if (!active()) {
            return;
        }
        for (Tag t : quest.m_128437_("targets", 10)) {
            if (t instanceof CompoundTag row && row.m_128403_("boss") && row.m_128342_("boss").equals(e.getBossEvent().m_18860_())) {
                e.setCanceled(true);
                // Sets the increment to zero so the hidden bar leaves no gap for the bars below
                // it.
                e.setIncrement(0);
                return;
            }
        }
    }

    private static Component name(CompoundTag row) {
        try {
            // A null result or a parse exception both fall back to the translated unknown label,
            // so a bad name never breaks rendering.
            MutableComponent c = Component.Serializer.m_130701_(row.m_128461_("name"));
            return c == null ? Component.m_237115_("hud.mhr.hunt.unknown") : c;
        } catch (Exception ignored) {
            return Component.m_237115_("hud.mhr.hunt.unknown");
        }
    }

    public static void render(GuiGraphics g) {
        if (CreatureOnlyRuntime.ENABLED) {
            return;
        }
        check();
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || p.m_5833_() || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        HudCanvas.begin(g);
        HudCanvas.text(g, p.m_5446_(), 100, 18, 110, 0xFFF6F1DD);
        int x = 214, y = 16;
        HashSet<MobEffect> own = new HashSet<>();
        for (Blights.Type type : Blights.Type.values()) {
            // Blight icons come first, and their effects are stored in own so they are not drawn a
            // second time among the plain effects.
            if (Blights.has(p, type)) {
                icon(g, type.name().toLowerCase(Locale.ROOT), x, y);
                x += 19;
                own.add(Blights.effect(type));
            }
        }
        for (StatusType type : List.of(StatusType.POISON, StatusType.PARALYSIS, StatusType.SLEEP, StatusType.STUN)) {
            if (StatusEngine.active(p, type)) {
                icon(g, type.key(), x, y);
                x += 19;
            }
        }
        ArrayList<MobEffectInstance> effects = new ArrayList<>(p.m_21220_());
        // Sorts by registry id so the icon order stays stable from frame to frame.
        effects.sort(Comparator.comparing(e -> ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_()).toString()));
        int count = 0;
        for (MobEffectInstance effect : effects) {
            // Skips blight effects already drawn and any effect whose m_19575_ is false.
            if (own.contains(effect.m_19544_()) || !effect.m_19575_()) {
                continue;
            }
            // When x passes the right limit, icons continue on a new row 20 units lower that
            // starts at x = 400, not at the row's first x.
            if (x > Math.min(650, HudCanvas.width(g) - 35)) {
                x = 400;
                y += 20;
            }
            // The counter rises before the check, so the 25th effect is the first one left out.
            if (++count > 24) {
                break;
            }
            g.m_280509_(x - 1, y - 1, x + 17, y + 17, effect.m_19544_().m_19486_() ? 0x88213621 : 0x88432121);
            g.m_280159_(x, y, 0, 16, 16, mc.m_91306_().m_118732_(effect.m_19544_()));
            x += 19;
        }
        // energy is the fraction of maximum stamina; 0.5 gives a fill width of round(298 × 0.5) =
        // 149 over the full-width dark track drawn just before it.
        float energy = HunterStamina.value(p) / HunterStamina.maximum(p);
        g.m_280246_(0, 0, 0, 0.80f);
        HudCanvas.image(g, "dual/stamina_fill", 80, 47, 298, 5, 4, 6);
        // Below 20% stamina the fill turns red instead of amber.
        g.m_280246_(energy < 0.2f ? 1f : 0.94f, energy < 0.2f ? 0.35f : 0.81f, 0.20f, 1f);
        HudCanvas.image(g, "dual/stamina_fill", 80, 47, Math.round(298 * energy), 5, 4, 6);
        g.m_280246_(0, 0, 0, 1);
        HudCanvas.image(g, "dual/stamina_18", 74, 43, 12, 12, 16, 16);
        HudCanvas.image(g, "dual/stamina_16", 86, 43, 286, 12, 4, 16);
        HudCanvas.image(g, "dual/stamina_17", 372, 43, 12, 12, 16, 16);
        g.m_280246_(1, 1, 1, 1);
        // Rescans every 10 ticks, and at once if p.f_19797_ is lower than the stored value.
        if (scan < 0 || p.f_19797_ < scan || p.f_19797_ - scan >= 10) {
            scan = p.f_19797_;
            // 16384 is 128 squared, which matches the 128-block search box below, so the removal
            // and the search use the same range.
            cats.removeIf(c -> c.m_213877_() || !c.m_6084_() || !c.m_21830_(p) || c.m_20280_(p) > 16384);
            List<FelyneEntity> available = mc.f_91073_.m_6443_(FelyneEntity.class, p.m_20191_().m_82400_(128), c -> c.m_21830_(p) && c.m_6084_());
            // Sorting by UUID picks the same two buddies each time; cats already in the list keep
            // their slot even if a new buddy has a lower UUID.
            available.sort(Comparator.comparing(Entity::m_20148_));
            for (FelyneEntity c : available) {
                if (cats.size() < 2 && !cats.contains(c)) {
                    cats.add(c);
                }
            }
        }
        for (int i = 0; i < cats.size(); i++) {
            FelyneEntity cat = cats.get(i);
            int cy = 106 + i * 27;
            g.m_280246_(1f, 0.23f, 0.13f, 1f);
            HudCanvas.image(g, "hunter/cat", 61, cy, 15, 16, 32, 32);
            g.m_280246_(1, 1, 1, 1);
            HudCanvas.text(g, cat.m_5446_(), 80, cy, 140, 0xFFF6F1DD);
            g.m_280509_(80, cy + 15, 150, cy + 18, 0xCC101714);
            // The health bar is 70 units wide, clamped at zero, and turns tan while the buddy is
            // resting.
            g.m_280509_(80, cy + 15, 80 + Math.round(70 * Math.max(0f, cat.m_21223_() / cat.m_21233_())), cy + 18, cat.restTicks() > 0 ? 0xFFB99C62 : 0xFF8FEBAA);
            if (cat.restTicks() > 0) {
                HudCanvas.text(g, Component.m_237115_("hud.mhr.buddy.rest"), 225, cy, 75, 0xFFDCC080);
            }
        }
        if (active()) {
            renderQuest(g);
        }
        HudCanvas.end(g);
    }

    private static void icon(GuiGraphics g, String name, int x, int y) {
        HudCanvas.image(g, "attributes/" + name, x, y, 16, 16, 32, 32);
    }

    private static void monsterIcon(GuiGraphics g, CompoundTag row, int x, int y, int size) {
        ResourceLocation species = ResourceLocation.m_135820_(row.m_128461_("species"));
        ResourceLocation icon = MonsterIcons.get(species);
        if (icon != null) {
            g.m_280411_(icon, x, y, size, size, 0, 0, 32, 32, 32, 32);
        } else {
            HudCanvas.text(g, Component.m_237115_("hud.mhr.hunt.unknown"), x, y, size, 0xFFEEE3BF);
        }
    }

    private static void renderQuest(GuiGraphics g) {
        // A guild gather quest shows only item rows, up to five, and returns before any target
        // cards are drawn.
        if (quest.m_128441_("guildGather")) {
            ListTag items = quest.m_128437_("guildGather", 10);
            int y = 205;
            for (int i = 0; i < Math.min(5, items.size()); i++) {
                CompoundTag row = items.m_128728_(i);
                ResourceLocation id = ResourceLocation.m_135820_(row.m_128461_("item"));
                // Rows whose item id fails to parse are skipped, and y advances only for rows that
                // are drawn.
                if (id != null) {
                    ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
                    g.m_280509_(9, y - 3, 235, y + 15, 0x77101414);
                    HudCanvas.text(g, Component.m_237110_("hud.mhr.hunt.count", row.m_128451_("count"), row.m_128451_("total")), 16, y, 45, 0xFFF6F1DD);
                    g.m_280480_(stack, 63, y - 3);
                    HudCanvas.text(g, stack.m_41786_(), 85, y, 145, 0xFFF6F1DD);
                    y += 23;
                }
            }
            return;
        }
        ListTag rows = quest.m_128437_("targets", 10);
        int width = HudCanvas.width(g);
        int n = Math.min(5, rows.size());
        // Right-aligns the 47-unit target cards: a width of 960 with three targets starts at 803,
        // and the last 42-unit card ends at 939.
        int start = width - 16 - n * 47;
        int objectiveY = 205;
        LinkedHashMap<String, int[]> groups = new LinkedHashMap<>();
        HashMap<String, CompoundTag> names = new HashMap<>();
        for (int i = 0; i < n; i++) {
            CompoundTag row = rows.m_128728_(i);
            boolean selected = row.m_128403_("uuid") && row.m_128342_("uuid").equals(selected());
            int x = start + i * 47;
            // Unloaded targets get a faded base, and done targets get a faded icon.
            g.m_280246_(0.65f, 0.64f, 0.55f, row.m_128471_("loaded") ? 1 : 0.45f);
            HudCanvas.image(g, "hunter/target_base", x, 14, 42, 41, 62, 60);
            g.m_280246_(1, 1, 1, row.m_128471_("done") ? .35f : 1);
            monsterIcon(g, row, x + 4, 18, 34);
            g.m_280246_(1, 1, 1, 1);
            if (selected) {
                HudCanvas.image(g, "hunter/target_frame", x - 1, 12, 44, 44, 62, 63);
            }
            if (row.m_128471_("weak")) {
                g.m_280246_(0.25f, 0.65f, 1f, 1);
                HudCanvas.image(g, "hunter/capture", x + 15, 57, 12, 11, 23, 23);
                g.m_280246_(1, 1, 1, 1);
            }
            if (row.m_128471_("done")) {
                HudCanvas.text(g, Component.m_237115_("hud.mhr.hunt.done"), x, 56, 43, 0xFFA8E5A8);
            }
            // Only the selected target's state name is shown, stretched across the width of the
            // target strip.
            if (selected && row.m_128441_("stateName")) {
                try {
                    MutableComponent stateName = Component.Serializer.m_130701_(row.m_128461_("stateName"));
                    if (stateName != null) {
                        HudCanvas.text(g, stateName, start, 78, n * 47 - 32, 0xFFEEE3BF);
                    }
                } catch (Exception ignored) {
                }
            }
            if (row.m_128471_("objective")) {
                String key = row.m_128461_("species");
                // Groups objective rows by species in first-seen order; counts[0] is the number
                // done and counts[1] the total, and names keeps the last row of each species for
                // its icon and name.
                int[] counts = groups.computeIfAbsent(key, k -> new int[2]);
                counts[1]++;
                if (row.m_128471_("done")) {
                    counts[0]++;
                }
                names.put(key, row);
            }
        }
        // Shows the current key bound to TARGET beside the target strip.
        HudCanvas.text(g, TARGET.m_90863_(), width - 30, 76, 28, 0xFFEEE3BF);
        for (Map.Entry<String, int[]> entry : groups.entrySet()) {
            CompoundTag row = names.get(entry.getKey());
            int[] counts = entry.getValue();
            g.m_280509_(9, objectiveY - 3, 210, objectiveY + 15, 0x77101414);
            HudCanvas.text(g, Component.m_237110_("hud.mhr.hunt.count", counts[0], counts[1]), 16, objectiveY, 40, 0xFFF6F1DD);
            monsterIcon(g, row, 61, objectiveY - 2, 17);
            HudCanvas.text(g, name(row), 82, objectiveY, 125, 0xFFF6F1DD);
            objectiveY += 23;
        }
    }

    private HunterHud() {
    }

    public static class Registration {
        /**
         * TARGET only works after this handler has registered it.
         */
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(HunterHud.TARGET);
        }
    }
}
