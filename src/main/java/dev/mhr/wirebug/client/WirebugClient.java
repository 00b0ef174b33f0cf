/*
 * Client-side wirebug control: registers two key mappings, polls raw key state at the start of
 * each client tick, and turns fresh presses into numbered action requests sent to the server with
 * a view direction. Vanilla clicks and two movement input flags are suppressed while the player is
 * aiming or busy. The vanilla crosshair is hidden while aiming and the gauge HUD is drawn each
 * frame. Server snapshots are applied to the matching player's state. Press detection relies on
 * the four static booleans that tick rewrites every tick.
 */
package dev.mhr.wirebug.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mhr.weapon.action.client.ActionClient;
import dev.mhr.weapon.dual.client.DualClient;
import dev.mhr.wirebug.WirebugNetwork;
import dev.mhr.wirebug.WirebugState;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

public final class WirebugClient {
    /**
     * AIM defaults to mouse button code 2 and TARGET to code 3; Setup.keys registers both.
     */
    public static final KeyMapping AIM = key("wirebug_aim", InputConstants.Type.MOUSE, 2);
    public static final KeyMapping TARGET = key("wirebug_target", InputConstants.Type.MOUSE, 3);
    /**
     * These hold each binding's value from the previous tick, so a press is "held now, not
     * before". tick resets them to false whenever it bails out, so a key still held when control
     * returns counts as a new press.
     */
    private static boolean left;
    private static boolean right;
    private static boolean target;
    private static boolean jump;

    private WirebugClient() {}

    private static KeyMapping key(String name, InputConstants.Type type, int code) {
        return new KeyMapping("key.mhr." + name, KeyConflictContext.IN_GAME, type, code, "key.categories.mhr");
    }

    // Polls the physical key state directly so held keys are seen even when the mapping is not ticking.
    public static boolean down(KeyMapping key) {
        Minecraft mc = Minecraft.m_91087_();
        // Any failed gate check returns false outright. Otherwise mouse bindings are read from
        // GLFW button state and keyboard bindings from raw key state, each falling back to the
        // mapping's own m_90857_ flag; any other input type uses only that flag.
        if (mc.f_91080_ != null || !mc.m_91302_() || key.m_90862_() || !key.isConflictContextAndModifierActive()) {
            return false;
        }
        InputConstants.Key code = key.getKey();
        if (code.m_84868_() == InputConstants.Type.MOUSE) {
            // GLFW reports a pressed button as 1.
            return GLFW.glfwGetMouseButton(mc.m_91268_().m_85439_(), code.m_84873_()) == 1 || key.m_90857_();
        }
        if (code.m_84868_() == InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(mc.m_91268_().m_85439_(), code.m_84873_()) || key.m_90857_();
        }
        return key.m_90857_();
    }

    public static boolean aiming() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && !p.m_20159_() && !p.m_5833_() && down(AIM);
    }

    public static void receive(WirebugNetwork.Snapshot m) {
        var mc = Minecraft.m_91087_();
        // The snapshot is dropped unless a level is loaded and its dimension matches. The uuid
        // check below stops an entity id that now resolves to a different player from receiving
        // another player's state.
        if (mc.f_91073_ == null || m.state() == null
                || !mc.f_91073_.m_46472_().m_135782_().equals(m.dimension())) return;
        if (mc.f_91073_.m_6815_(m.entity()) instanceof Player p && p.m_20148_().equals(m.uuid())) {
            Wirebugs.state(p).read(m.state(), true);
        }
    }

    public static void send(int action) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        float yaw = p.m_146908_();
        float pitch = p.m_146909_();
        if (Wirebugs.recoverable(p)) {
            // Recovery jumps follow the held movement direction at a fixed upward pitch.
            Options options = Minecraft.m_91087_().f_91066_;
            // forward and side are each -1, 0 or 1, taken from two pairs of opposed bindings.
            int forward = (down(options.f_92085_) ? 1 : 0) - (down(options.f_92087_) ? 1 : 0);
            int side = (down(options.f_92086_) ? 1 : 0) - (down(options.f_92088_) ? 1 : 0);
            if (forward != 0 || side != 0) {
                // Worked examples: forward=1, side=0 adds 0°; forward=0, side=1 gives atan2(-1, 0)
                // and adds -90°; forward=-1, side=0 adds 180°. With no direction held, the camera
                // yaw is kept.
                yaw += (float) Math.toDegrees(Math.atan2(-side, forward));
            }
            pitch = -20.0F;
        }
        WirebugNetwork.CHANNEL.sendToServer(new WirebugNetwork.Request(action, yaw, pitch));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Handling only the START phase makes this run once per tick rather than twice.
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91080_ != null || mc.m_91104_() || !mc.m_91302_()) {
            jump = target = right = left = false;
            return;
        }
        boolean l = down(mc.f_91066_.f_92096_);
        boolean r = down(mc.f_91066_.f_92095_);
        boolean t = down(TARGET);
        boolean j = down(mc.f_91066_.f_92089_);
        // While another weapon's client logic owns the wire, key states are only recorded, so no
        // stale edges fire when control returns here.
        if (DualClient.ownsWire(p) || ActionClient.ownsWire(p)) {
            left = l;
            right = r;
            target = t;
            jump = j;
            return;
        }
        if (!p.m_20159_()) {
            WirebugState s = Wirebugs.state(p);
            if (aiming()) {
                // A press counts when the key rises since the last tick or when the mapping has
                // queued clicks, and the loop drains that queue.
                boolean lp = l && !left;
                boolean rp = r && !right;
                while (mc.f_91066_.f_92096_.m_90859_()) lp = true;
                while (mc.f_91066_.f_92095_.m_90859_()) rp = true;
                // At most one request is sent per tick. In the recoverable state only a jump press
                // sends 0. Otherwise the precedence is TARGET (0), then left (1), then right (2).
                if (Wirebugs.recoverable(p)) {
                    if (j && !jump) send(0);
                } else if (!DualClient.ownsWire(p)) {
                    if (t && !target) send(0);
                    else if (lp) send(1);
                    else if (rp) send(2);
                }
                // Swallow pending clicks so vanilla does not act on them while aiming.
                while (mc.f_91066_.f_92097_.m_90859_()) {}
                while (mc.f_91066_.f_92096_.m_90859_()) {}
                while (mc.f_91066_.f_92095_.m_90859_()) {}
            } else if (s.phase == WirebugState.Phase.HANG) {
                // While hanging, a jump press (5) wins over a right press (4) in the same tick.
                if (j && !jump) send(5);
                else if (r && !right) send(4);
            } else if (s.phase == WirebugState.Phase.COAST && r && !right) {
                send(3);
            }
        }
        // Stored only after the branches above, so the comparisons in this tick use last tick's
        // values.
        left = l;
        right = r;
        target = t;
        jump = j;
    }

    /**
     * HIGHEST priority cancels the interaction before lower-priority listeners see it, and the
     * hand swing is suppressed too. Use-item is blocked only during COAST, while aiming or busy
     * blocks every interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void click(InputEvent.InteractionKeyMappingTriggered e) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || p.m_20159_()) return;
        if (aiming()
                || Wirebugs.busy(p)
                || e.isUseItem() && Wirebugs.state(p).phase == WirebugState.Phase.COAST) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        // && binds tighter, so the flags are cleared when busy, or when aiming while recoverable.
        if (Wirebugs.busy(e.getEntity()) || aiming() && Wirebugs.recoverable(e.getEntity())) {
            e.getInput().f_108572_ = false;
            e.getInput().f_108573_ = false;
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        var mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || p.m_5833_() || p.m_20159_() || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        WirebugHud.render(e.getGuiGraphics(), p);
    }

    @SubscribeEvent
    public static void crosshair(RenderGuiOverlayEvent.Pre e) {
        // Only the vanilla crosshair overlay is cancelled; WirebugHud draws its own reticle while
        // aiming.
        if (aiming() && e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) e.setCanceled(true);
    }

    public static final class Setup {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(AIM);
            e.register(TARGET);
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers e) {
            for (String skin : e.getSkins()) {
                // Every skin whose renderer is a PlayerRenderer gets a HandLayer.
                if ((Object) e.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.m_115326_(new WirebugRender.HandLayer(renderer));
                }
            }
        }
    }
}
