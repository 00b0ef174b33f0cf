/*
 * Adds a pouch panel to the vanilla player inventory screen through Forge screen events. It draws
 * the panel, eight slots and tooltips after the screen renders, takes mouse presses and releases
 * over it, and moves the mob-effect list aside. Every position comes from layout, which asks
 * InventoryAttachment to place the panel from the screen's current size and GUI bounds on each
 * call, so drawing, hit tests and clicks share one geometry. Slot contents and the selected index
 * are read from QuickItemClient, and clicks are reported to the server as QuickRequest code 21.
 */
package dev.mhr.equipment.client;

import dev.mhr.equipment.EquipmentModule;
import dev.mhr.equipment.EquipmentNetwork;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Draws the Hunter Pouch items beside the vanilla player inventory. */
public final class QuickInventoryPanel {
    private static final ResourceLocation INVENTORY = new ResourceLocation("minecraft", "textures/gui/container/inventory.png");
    private static final ResourceLocation WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
    public static final int WIDTH = 60, HEIGHT = 122;

    /**
     * Panel origin, slot column count and outer size, copied from InventoryAttachment's placement.
     */
    private record Layout(int x, int y, int columns, int width, int height) {}

    /**
     * Rebuilt on every call rather than cached, so it follows the screen's current width, height
     * and GUI bounds.
     */
    private static Layout layout(InventoryScreen s) {
        var p = InventoryAttachment.place(s.f_96543_, s.f_96544_, s.getGuiLeft(), s.getGuiTop(), s.getXSize(), s.getYSize(), !s.m_5564_().m_100385_());
        return new Layout(p.x(), p.y(), p.columns(), p.width(), p.height());
    }

    public static int x(InventoryScreen s) { return layout(s).x; }
    public static int y(InventoryScreen s) { return layout(s).y; }

    private static void patch(GuiGraphics g, int x, int y, int w, int h, int u, int v, int sw, int sh) {
        g.m_280411_(INVENTORY, x, y, w, h, u, v, sw, sh, 256, 256);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) { InventoryAttachment.panel(g, x, y, w, h); }

    public static void slot(GuiGraphics g, int x, int y, boolean active) { InventoryAttachment.slot(g, x, y, active); }

    /**
     * Maps a mouse position to one of eight 22 px cells, or -1. With one column the cells start at
     * (1, 2) inside the panel and run downward; otherwise they start at (8, 21), below the title,
     * and i % columns and i / columns give column and row. With 2 columns, index 5 is column 1,
     * row 2, at x+30, y+65. render uses the same arithmetic, so the two must change together.
     */
    public static int slotAt(InventoryScreen s, double mx, double my) {
        var l = layout(s);
        for (int i = 0; i < 8; i++) {
            int a = l.x + (l.columns == 1 ? 1 : 8) + i % l.columns * 22, b = l.y + (l.columns == 1 ? 2 : 21) + i / l.columns * 22;
            if (mx >= a && mx < a + 22 && my >= b && my < b + 22) return i;
        }
        return -1;
    }

    /**
     * Half-open on the right and bottom edges, like the per-slot test.
     */
    public static boolean inside(InventoryScreen s, double mx, double my) { var l = layout(s); return mx >= l.x && mx < l.x + l.width && my >= l.y && my < l.y + l.height; }

    /**
     * Reacts to every screen's post-render event but draws only on the inventory screen.
     */
    @SubscribeEvent public static void render(ScreenEvent.Render.Post e) {
        if (!(e.getScreen() instanceof InventoryScreen s)) return;
        var g = e.getGuiGraphics();
        var mc = Minecraft.m_91087_();
        int x = x(s), y = y(s);
        var l = layout(s);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 210.0F);
        panel(g, x, y, l.width, l.height);
        // The title appears only in the multi-column layout, whose slots start at y+21 to leave
        // room for it; the one-column strip has no title.
        if (l.columns != 1) g.m_280614_(mc.f_91062_, Component.m_237115_("gui.mhr.pouch.title"), x + 6, y + 8, 0x404040, false);
        for (int i = 0; i < 8; i++) {
            int a = x + (l.columns == 1 ? 1 : 8) + i % l.columns * 22, b = y + (l.columns == 1 ? 2 : 21) + i / l.columns * 22;
            // The slot whose index equals QuickItemClient.selected is drawn in its active style.
            slot(g, a, b, i == QuickItemClient.selected);
            var item = QuickItemClient.ITEMS[i];
            if (!item.m_41619_()) {
                g.m_280480_(item, a + 3, b + 3);
                // The count text comes from QuickItemClient.amount, so a whetstone shows an
                // infinity sign rather than a number.
                g.m_280302_(mc.f_91062_, item, a + 3, b + 3, QuickItemClient.amount(item));
            }
        }
        // Hovering a slot with nothing carried shows a tooltip: an insert hint for an empty slot,
        // or the item's name, a retrieve or unlimited line and a split hint for a filled one. With
        // a carried stack, that stack is drawn at the cursor, shifted 8 px up and left.
        int hovered = slotAt(s, e.getMouseX(), e.getMouseY());
        var carried = s.m_6262_().m_142621_();
        if (hovered >= 0) {
            if (carried.m_41619_()) {
                var item = QuickItemClient.ITEMS[hovered];
                if (item.m_41619_()) g.m_280557_(mc.f_91062_, Component.m_237115_("gui.mhr.pouch.insert"), e.getMouseX(), e.getMouseY());
                else g.m_280677_(mc.f_91062_, List.of(
                        item.m_41786_(),
                        Component.m_237115_(item.m_150930_(EquipmentModule.WHETSTONE.get()) ? "gui.mhr.pouch.unlimited" : "gui.mhr.pouch.retrieve"),
                        Component.m_237115_("gui.mhr.pouch.split")), Optional.empty(), e.getMouseX(), e.getMouseY());
            } else {
                g.m_280480_(carried, e.getMouseX() - 8, e.getMouseY() - 8);
                g.m_280370_(mc.f_91062_, carried, e.getMouseX() - 8, e.getMouseY() - 8);
            }
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Returns true when the press is consumed. Any press inside the panel is consumed, even
     * between slots; a press on a slot also selects it locally and sends code 21 with JSON such as
     * {"slot":3,"button":1,"shift":false}. Outside the panel, a shift left-click on one of the
     * player's own slots with index below 36, whose 16 px square holds the cursor, sends code 21
     * with {"inventory":index}.
     */
    public static boolean click(InventoryScreen s, double mx, double my, int button) {
        int index = slotAt(s, mx, my);
        if (inside(s, mx, my)) { if (index >= 0) {
            QuickItemClient.select(index);
            EquipmentNetwork.CHANNEL.sendToServer(new EquipmentNetwork.QuickRequest(21,
                    "{\"slot\":" + index + ",\"button\":" + button + ",\"shift\":" + Screen.m_96638_() + "}"));
        } return true; }
        if (Screen.m_96638_() && button == 0 && s.m_6262_().m_142621_().m_41619_()) {
            var p = Minecraft.m_91087_().f_91074_;
            for (var slot : s.m_6262_().f_38839_) if (slot.f_40218_ == p.m_150109_() && slot.m_150661_() < 36 && mx >= s.getGuiLeft() + slot.f_40220_ && mx < s.getGuiLeft() + slot.f_40220_ + 16 && my >= s.getGuiTop() + slot.f_40221_ && my < s.getGuiTop() + slot.f_40221_ + 16 && !slot.m_7993_().m_41619_()) {
                EquipmentNetwork.CHANNEL.sendToServer(new EquipmentNetwork.QuickRequest(21,
                        "{\"inventory\":" + slot.m_150661_() + "}")); return true;
            }
        }
        return false;
    }

    /**
     * Cancelling keeps the vanilla screen from also handling a press the panel consumed.
     */
    @SubscribeEvent public static void click(ScreenEvent.MouseButtonPressed.Pre e) {
        if (e.getScreen() instanceof InventoryScreen s && click(s, e.getMouseX(), e.getMouseY(), e.getButton())) e.setCanceled(true);
    }

    /** Keeps mouse releases over the panel from reaching the vanilla screen. */
    @SubscribeEvent public static void release(ScreenEvent.MouseButtonReleased.Pre e) {
        if (e.getScreen() instanceof InventoryScreen s && inside(s, e.getMouseX(), e.getMouseY())) e.setCanceled(true);
    }

    @SubscribeEvent public static void effects(ScreenEvent.RenderInventoryMobEffects e) {
        if (!(e.getScreen() instanceof InventoryScreen s)) return;
        // The effects start 3 px past whichever edge is further right: the panel's, using the
        // fixed WIDTH, or the GUI's.
        int right = Math.max(x(s) + WIDTH, s.getGuiLeft() + s.getXSize()) + 3;
        // Effects move right of the panel and the GUI when at least 34 px remain, and go compact
        // below 120 px. With width 400 and right edge 300, 100 px remain, so they are compact.
        // Otherwise they sit left of the GUI, always compact.
        if (s.f_96543_ - right >= 34) { e.setHorizontalOffset(right); e.setCompact(s.f_96543_ - right < 120); }
        else { e.setHorizontalOffset(s.getGuiLeft() - 35); e.setCompact(true); }
    }
}
