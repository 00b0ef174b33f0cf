/*
 * Runs the local player's sharpening and bounce timers from server replies on a client tick clock.
 * While either timer runs, interaction keys are cancelled. While sharpening, movement input is
 * zeroed and any attempt to move or attack is reported to the server. It also replaces the
 * first-person hand during sharpening, adds sharpness lines to weapon tooltips and draws the
 * sharpness bar.
 */
package dev.mhr.equipment.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mhr.equipment.EquipmentNetwork;
import dev.mhr.equipment.HudLayout;
import dev.mhr.equipment.Sharpness;
import dev.mhr.equipment.SharpnessRules;
import dev.mhr.hunter.client.HudCanvas;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientEvents {
    /**
     * -1000 marks a timer as idle. clock counts up from 0, so start >= 0 only after a reply sets
     * it, and clock - bounceStart far exceeds any bounce length.
     */
    private static int clock, start = -1000, duration = 80, bounceStart = -1000,
            bounceDuration = 12;
    private static ItemStack sword = ItemStack.f_41583_;
    private static int slot;
    /**
     * A value of 0 or more replaces real progress here and in Actions.get().
     */
    public static double preview = -1;
    public static boolean configEditable;
    public static String status = "";

    public static int animationTick() { return clock; }

    public static void receive(EquipmentNetwork.Reply message) {
        Minecraft mc = Minecraft.m_91087_();
        switch (message.action()) {
            case 0 -> SharpnessRules.client(message.json());
            case 2 -> { start = clock;
                // The reply text carries the duration in ticks; a non-numeric value throws
                // NumberFormatException. Recording the slot lets tick() cancel when the slot
                // changes.
                duration = Integer.parseInt(message.json()); sword = mc.f_91074_.m_21205_().m_41777_();
                slot = mc.f_91074_.m_150109_().f_35977_; }
            case 3, 4 -> { start = -1000;
                sword = ItemStack.f_41583_; }
            case 8 -> QuickItemClient.receive(message.json());
            case 9 -> QuickItemClient.using(message.json().equals("1"));
            case 6 -> { bounceStart = clock;
                bounceDuration = Integer.parseInt(message.json());
                sword = mc.f_91074_.m_21205_().m_41777_(); slot = mc.f_91074_.m_150109_().f_35977_; }
            default -> { }
        }
    }

    public static boolean sharpening() { return preview >= 0 || start >= 0; }
    public static boolean bouncing() { return clock - bounceStart < bounceDuration; }

    public static float progress(float partial) {
        // Capped at .995 so a running sharpen never shows as done; with duration 80 and 40 ticks
        // in, it gives 0.5.
        return preview >= 0 ? (float) preview : Math.min(.995f, (clock - start + partial) / duration);
    }

    public static float bounceProgress(float partial) {
        return Math.min(1, (clock - bounceStart + partial) / bounceDuration);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) { bounceStart = -1000; start = -1000; preview = -1; return; }
        // The clock stands still while m_91104_ is true, so the timers do not run out then.
        if (!mc.m_91104_()) clock++;
        // Switching slot or holding an unmanaged item cancels both timers.
        if (slot != mc.f_91074_.m_150109_().f_35977_ || !Sharpness.managed(mc.f_91074_.m_21205_()))
        { bounceStart = -1000; start = -1000; }
        if (sharpening() && !mc.f_91074_.m_20159_()) {
            mc.f_91074_.m_6858_(false);
            mc.f_91074_.f_108618_.f_108567_ = 0; mc.f_91074_.f_108618_.f_108566_ = 0;
            mc.f_91074_.f_108618_.f_108572_ = false;
        }
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (sharpening() && !event.getEntity().m_20159_()) {
            // Any non-zero input is reported with 3 on every update while it is held, then zeroed
            // so the player stays put.
            if (event.getInput().f_108567_ != 0 || event.getInput().f_108566_ != 0 || event.getInput().f_108572_)
                EquipmentNetwork.send(3);
            event.getInput().f_108567_ = 0; event.getInput().f_108566_ = 0;
            event.getInput().f_108572_ = false;
        }
    }

    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancelled interactions also suppress the hand swing; only an attack during sharpening is
        // reported.
        if (sharpening() || bouncing()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (sharpening() && event.isAttack()) EquipmentNetwork.send(3);
        }
    }

    @SubscribeEvent
    public static void renderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !sharpening()) return;
        if (!Sharpness.managed(mc.f_91074_.m_21205_())) return;
        // Both hands are cancelled while sharpening with a managed item, but FirstPerson draws
        // only the main hand.
        event.setCanceled(true);
        if (event.getHand() == InteractionHand.MAIN_HAND)
            FirstPerson.render(event, mc.f_91074_.m_21205_(), sharpening(),
                    sharpening() ? progress(event.getPartialTick())
                                 : bounceProgress(event.getPartialTick()));
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (Sharpness.managed(event.getItemStack())) {
            var stack = event.getItemStack();
            event.getToolTip().add(
                    Component.m_237110_("tooltip.mhr.sharpness_detail",
                            Component.m_237115_("sharpness.mhr."
                                    + Sharpness.NAMES[Sharpness.level(stack)]),
                            Sharpness.remaining(stack), Sharpness.capacity(stack),
                            Sharpness.multiplier(stack))
                            .m_130940_(ChatFormatting.AQUA));
            event.getToolTip().add(Component.m_237110_(
                    "tooltip.mhr.sharpen_key", EquipmentClient.SHARPEN.m_90863_())
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while f_91066_.f_92062_ is set or a screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        ItemStack stack = mc.f_91074_.m_21205_();
        if (!Sharpness.managed(stack)) return;
        drawHud(event.getGuiGraphics(), SharpnessRules.active(), stack);
    }

    public static void drawHud(GuiGraphics graphics, SharpnessRules rules, ItemStack stack) {
        Minecraft mc = Minecraft.m_91087_();
        HudLayout.Point position = HudLayout.sharpness(rules, graphics.m_280182_(), graphics.m_280206_());
        int x = position.x(), y = position.y();
        // The pose is pushed, moved to the layout point and scaled, so everything below draws from
        // a local origin of 0,0 until the pop at the end.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        float scale = HudLayout.scale(rules, false, graphics.m_280182_(), graphics.m_280206_());
        graphics.m_280168_().m_85841_(scale, scale, 1);
        x = 0; y = 0;
        int w = 132, total = Sharpness.capacity(stack), acc = 0;
        RenderSystem.enableBlend();
        HudCanvas.image(graphics, "hunter/sharp_frame", x - 10, y - 9,
                174, 30, 116, 20);
        for (int i = 0; i < 7; i++) {
            int before = acc; acc += Sharpness.bands(stack)[i];
            // Edges come from running totals, so neighbouring bands share an edge with no gap.
            // With w 132 and bands 30,30,40,60 (total 160), the edges fall at 0, 25, 50, 83 and
            // 132.
            int left = x + Math.round(w * before / (float) total);
            int right = x + Math.round(w * acc / (float) total);
            // Masking with 0xfefefe before the shift drops each channel's low bit, so it cannot
            // spill into the next channel; this gives a half-brightness backdrop.
            graphics.m_280509_(left, y, right, y + 7, 0xff000000 | (Sharpness.COLORS[i] & 0xfefefe) >> 1);
            // The bright overlay covers only what remains: with 45 left, band 0 is fully lit and
            // band 1 is lit from 25 to 37.
            int live = Math.min(acc, Sharpness.remaining(stack));
            if (live > before)
                graphics.m_280509_(left, y, x + Math.round(w * live / (float) total), y + 7,
                        0xff000000 | Sharpness.COLORS[i]);
        }
        String label = sharpening() ? Component.m_237110_("hud.mhr.sharpen_progress",
                Math.min(100, Math.round(progress(0) * 100f))).getString() :
                bouncing() ? Component.m_237115_("effect.mhr.weapon_bounce").getString() :
                Component.m_237110_("hud.mhr.sharpness_band", Component.m_237115_("sharpness.mhr." + Sharpness.NAMES[Sharpness.level(stack)]), Sharpness.multiplier(stack)).getString();
        if (sharpening() || bouncing())
            graphics.m_280488_(mc.f_91062_, label, x, y - 12, bouncing() ? 0xffdb8b : 0xffeeeeee);
        graphics.m_280168_().m_85849_();
    }
}
