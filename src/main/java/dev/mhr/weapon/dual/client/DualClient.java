/*
 * Turns client input into numbered Dual Blades action requests and keeps each player's blade state
 * in step with server snapshots. At the start of each client tick, input reads keys and buttons,
 * compares them with the flags stored on the previous tick to find fresh presses, and walks a
 * priority chain to choose an action. It then hands the action to send, which adds the current
 * movement keys and sends it to the server. Vanilla attack and use events are cancelled while the
 * blades are equipped, so only these requests act. Movement input can request a cancel once per
 * move serial, or be zeroed. SkillsScreen picks one of two options in each of three skill slots,
 * also through send, and Setup registers the key mappings and a pose reload listener.
 */
package dev.mhr.weapon.dual.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mhr.client.HuntClient;
import dev.mhr.compat.bettercombat.HunterCombatState;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualNetwork;
import dev.mhr.weapon.dual.DualState;
import dev.mhr.wirebug.Wirebugs;
import dev.mhr.wirebug.client.WirebugClient;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

public final class DualClient {
    public static final KeyMapping MODE = key("dual_mode", InputConstants.Type.MOUSE, 4);
    public static final KeyMapping DANCE = key("dual_dance", InputConstants.Type.MOUSE, 3);
    public static final KeyMapping SHEATHE = key("dual_sheathe", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E);
    public static final KeyMapping SKILLS = key("dual_skills", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K);
    /**
     * Previous-tick held states. input compares each one with the current reading, so a held key
     * fires only on the tick it goes down. All of them are reset while input is blocked.
     */
    private static boolean left;
    private static boolean right;
    private static boolean mode;
    private static boolean dance;
    private static boolean sheathe;
    private static boolean jump;
    private static boolean skills;
    /**
     * Blade Spin repeats go out only while this is negative, and each branch that sets it uses -1.
     */
    private static int pending = -1;
    private static int pendingTicks;
    /**
     * Tick of the last request other than a spin repeat. Starting at -10 lets the first repeat
     * pass its gap check, e.g. at tick 0, 0 - (-10) = 10 > 1.
     */
    private static int lastActionTick = -10;
    /**
     * Move serial that last got a movement cancel (action 12). Starting at -1 lets the first
     * cancel go out for any other serial.
     */
    private static int cancelSerial = -1;

    /**
     * Builds a mapping with a key.mhr. translation key in the mod's category, using the IN_GAME
     * conflict context.
     */
    private static KeyMapping key(String name, InputConstants.Type type, int key) {
        return new KeyMapping("key.mhr." + name, KeyConflictContext.IN_GAME, type, key, "key.categories.mhr");
    }
    /**
     * True only when the blades are equipped and drawn, and both the m_20159_ check and
     * Wirebugs.recoverable are false. input then turns wire-aim clicks into actions 6 and 7.
     */
    public static boolean ownsWire(Player p) { return DualBlades.equipped(p) && DualBlades.state(p).drawn && !p.m_20159_() && !Wirebugs.recoverable(p); }

    /**
     * Applies a server snapshot to the matching player's state. It drops the snapshot when no
     * level is loaded, the snapshot has no state, its dimension differs from the client level's,
     * or the entity id resolves to a player with another UUID, so it never lands on a different
     * player.
     */
    public static void receive(DualNetwork.Snapshot s) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || s.state() == null || !mc.f_91073_.m_46472_().m_135782_().equals(s.dimension())) return;
        if (mc.f_91073_.m_6815_(s.entity()) instanceof Player p && p.m_20148_().equals(s.uuid())) DualBlades.state(p).readSnapshot(s.state());
    }

    public static void send(int action) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Blade Spin repeats (action 11) do not count as a new action.
        if (action != 11) lastActionTick = mc.f_91074_.f_19797_;
        // Each axis is -1, 0 or 1 from two opposing keys, e.g. only the first key of a pair gives
        // 1 - 0 = 1, and both keys held give 0.
        float vertical = (down(mc.f_91066_.f_92085_) ? 1 : 0) - (down(mc.f_91066_.f_92087_) ? 1 : 0);
        float horizontal = (down(mc.f_91066_.f_92086_) ? 1 : 0) - (down(mc.f_91066_.f_92088_) ? 1 : 0);
        DualNetwork.CHANNEL.sendToServer(new DualNetwork.Request(action, vertical, horizontal));
    }

    /**
     * Key reads go through WirebugClient.down, so blade and wire input use the same rule for
     * "held".
     */
    private static boolean down(KeyMapping key) {
        return WirebugClient.down(key);
    }
    /**
     * Calls m_90859_ until it returns false, so several presses queued in one tick count as one
     * click and none carry over.
     */
    private static boolean clicked(KeyMapping key) { boolean any = false; while (key.m_90859_()) any = true; return any; }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void input(TickEvent.ClientTickEvent e) {
        // Runs at START with HIGH priority, ahead of handlers with normal priority on the same
        // tick.
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // A screen, pause, the m_91302_ check or missing blades clears every held flag, so a key
        // still down when play resumes is seen as a fresh press.
        if (p == null || mc.f_91080_ != null || mc.m_91104_() || !mc.m_91302_() || !DualBlades.equipped(p)) {
            skills = jump = sheathe = dance = mode = right = left = false;
            pending = -1;
            return;
        }
        boolean l = down(mc.f_91066_.f_92096_), r = down(mc.f_91066_.f_92095_);
        boolean m = down(MODE), d = down(DANCE), s = down(SHEATHE), j = down(mc.f_91066_.f_92089_), skillDown = down(SKILLS);
        // While aiming a wire this weapon does not own, clicks are not blade inputs.
        boolean wireSideUse = WirebugClient.aiming() && !ownsWire(p);
        // A click is either a queued click or a key down now that was up last tick. When
        // wireSideUse is true, the short-circuit skips clicked, so queued clicks are left
        // unconsumed here.
        boolean leftClick = !wireSideUse && (clicked(mc.f_91066_.f_92096_) || (l && !left));
        boolean rightClick = !wireSideUse && (clicked(mc.f_91066_.f_92095_) || (r && !right));

        // A click that mounts a target takes priority over every dual-blade action.
        if ((leftClick || rightClick) && HuntClient.tryMountTarget()) { left = l; right = r; pending = -1; return; }
        // Only one branch of this chain runs per tick, in this order. An incapacitated player, or
        // one that passes the m_20159_ check, gets no action at all.
        if (HunterCombatState.incapacitated(p) || p.m_20159_()) { pending = -1; }
        else if (skillDown && !skills) { mc.m_91152_(new SkillsScreen()); pending = -1; }
        else if (m && !mode) { send(3); pending = -1; }
        else if (s && !sheathe && !Screen.m_96638_()) { send(4); pending = -1; }
        else if (WirebugClient.aiming()) { pending = -1; if (ownsWire(p)) { if (leftClick) send(6); else if (rightClick) send(7); } }
        else if (d && !dance || ((l || leftClick) && (r || rightClick) && (leftClick || rightClick))) { send(2); pending = -1; }
        else if (leftClick) send(0);
        else if (rightClick) send(1);
        // Repeat Blade Spin every third tick while nothing else is pending.
        if (DualBlades.state(p).move.spinning() && p.f_19797_ % 3 == 0 && p.f_19797_ - lastActionTick > 1 && pending < 0) send(11);
        // Stored last so that next tick compares against this one. The mount branch returns early
        // and stores only left and right.
        left = l; right = r; mode = m; dance = d; sheathe = s; jump = j; skills = skillDown;
    }

    // Vanilla attack and use are suppressed while Dual Blades are equipped.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void click(InputEvent.InteractionKeyMappingTriggered e) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // setSwingHand(false) also stops the hand swing that the triggered interaction would show.
        if (p != null && DualBlades.equipped(p) && (e.isAttack() || e.isUseItem())) { e.setCanceled(true); e.setSwingHand(false); }
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        Player p = e.getEntity();
        if (!DualBlades.equipped(p)) return;
        DualState s = DualBlades.state(p);
        Input i = e.getInput();
        // A cancel needs canMoveCancel, combined absolute input above .01 and a serial not yet
        // cancelled. For example, inputs .3 and 0 sum to .3 and send 12, and later updates stay
        // silent until the state's serial changes.
        if (DualBlades.canMoveCancel(p) && Math.abs(i.f_108566_) + Math.abs(i.f_108567_) > .01f && cancelSerial != s.serial) {
            send(12);
            cancelSerial = s.serial;
        }
        // A zero movement scale zeroes both axes and clears the f_108572_ flag, so this update
        // carries no movement.
        if (DualBlades.movementScale(p) == 0) { i.f_108566_ = 0; i.f_108567_ = 0; i.f_108572_ = false; }
    }
    @SubscribeEvent public static void hud(RenderGuiEvent.Post e) { DualHud.hud(e.getGuiGraphics()); }

    /**
     * The first column lists the three skill slots, the second shows the two options of the
     * selected slot, and the third describes that slot. Choosing an option sends 8 + slot.
     */
    public static final class SkillsScreen extends Screen {
        private int selected;
        private int[] columns = new int[3];
        private int[] widths = new int[3];
        private int top;
        private int bottom;
        /**
         * Indexed as CHOICES[slot][option]. Option 1 is shown as current when the slot's DualState
         * flag is true.
         */
        private static final String[][] CHOICES = {{"demon_mode", "feral_mode"}, {"flurry_rush", "demon_flight"}, {"piercing_bind", "tower_vault"}};
        public SkillsScreen() { super(Component.m_237115_("gui.mhr.dual.skills")); }
        /**
         * Slot 0 reads feral, slot 1 reads flight, and any other index reads tower.
         */
        private boolean choice(int index) { DualState s = DualBlades.state(Minecraft.m_91087_().f_91074_); return index == 0 ? s.feral : index == 1 ? s.flight : s.tower; }
        private Component label(int column, int option) { return Component.m_237115_("move.mhr.dual." + CHOICES[column][option]); }
        /**
         * Choices may change only while the blades are sheathed and no move is active. Option
         * buttons render inactive otherwise.
         */
        private boolean allowed() { LocalPlayer p = Minecraft.m_91087_().f_91074_; return p != null && !DualBlades.state(p).drawn && !DualBlades.state(p).active(); }
        @Override protected void m_7856_() {
            // Layout uses a 1515 by 783 reference area scaled to fit the screen. For example, a
            // 959 by 480 screen gives min(943/1515, 425/783) ≈ .543 and imageLeft (959 - 822) / 2
            // = 68.
            float scale = Math.min((this.f_96543_ - 16) / 1515f, (this.f_96544_ - 55) / 783f);
            int imageLeft = (this.f_96543_ - Math.round(1515f * scale)) / 2;
            int imageXs[] = {0,451,902}, imageWidths[] = {440,440,578}; top=30; bottom=this.f_96544_-30;
            for (int i=0; i<3; i++) { columns[i]=imageLeft+Math.round(imageXs[i]*scale); widths[i]=Math.round(imageWidths[i]*scale); }
            // The slot buttons capture the copy column, since a lambda cannot capture the changing
            // loop variable i.
            for (int i=0; i<3; i++) { int column=i; this.m_142416_(new SkillButton(columns[0]+6, top+22+i*36, widths[0]-12, 32, label(i, choice(i)?1:0), b -> selected=column, false, i)); }
            // An option button sends only when the stored choice differs from its row. For
            // example, with selected 1 and flight false, row 1 sends 9 and row 0 sends nothing.
            // Labels are replaced on each render.
            for (int row=0; row<2; row++) { int choice=row; this.m_142416_(new SkillButton(columns[1]+6, top+22+row*42, widths[1]-12, 38, label(selected,row), b -> { if (choice(selected)!=(choice==1)) send(8+selected); }, true, row)); }
            this.m_142416_(new SkillButton(this.f_96543_/2-40, this.f_96544_-25, 80, 20, Component.m_237115_("gui.done"), b -> this.m_7379_(), false, -1));
        }
        @Override public boolean m_7043_() { return false; }
        private final class SkillButton extends Button {
            private final boolean option; private final int index;
            SkillButton(int x, int y, int width, int height, Component text, OnPress press, boolean option, int index) { super(x,y,width,height,text,press,f_252438_); this.option=option; this.index=index; }
            @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                // Each render recomputes the label and the active flag, so the buttons follow the
                // current selection and the synced state. Slot buttons stay active.
                if (index >= 0) { f_93623_ = !option || allowed(); m_93666_(label(option?selected:index, option?index:(choice(index)?1:0))); }
                // Highlighted when it is the selected slot, or the option that matches the stored
                // choice for the selected slot.
                boolean current = index >= 0 && (option ? choice(selected) == (index == 1) : selected == index);
                if (current || this.m_274382_()) { g.m_280246_(1f, .78f, .35f, f_93623_ ? 1f : .5f); DualHud.panel(g, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_()); g.m_280246_(1f,1f,1f,1f); }
                if (!option && index >= 0) g.m_280430_(f_96547_, Component.m_237113_(Integer.toString(index+1)), this.m_252754_()+4, this.m_252907_()+5, 0xFFD4AD56);
                // Wraps the text to the width minus 14 and centres it at 9 pixels per line. For
                // example, two lines in a 38-high button start (38 - 18) / 2 = 10 below the top.
                List<FormattedCharSequence> lines = f_96547_.m_92923_(this.m_6035_(), this.m_5711_()-14); int y=this.m_252907_()+(this.m_93694_()-lines.size()*9)/2;
                for (FormattedCharSequence line : lines) { g.m_280648_(f_96547_, line, this.m_252754_()+(this.m_5711_()-f_96547_.m_92724_(line))/2, y, f_93623_?0xFFEEE3BF:0xFF80796A); y+=9; }
            }
        }
        @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            this.m_280273_(g); g.m_280653_(f_96547_, this.f_96539_, this.f_96543_/2, 12, 0xFFEAD599);
            for (int i=0; i<3; i++) { DualHud.panel(g, columns[i], top, widths[i], bottom-top); g.m_280653_(f_96547_, Component.m_237115_("gui.mhr.dual.column"+i), columns[i]+widths[i]/2, top+8, 0xFFD4AD56); }
            int textLeft=columns[2]+10, y=top+27, width=widths[2]-20; g.m_280554_(f_96547_, label(selected, choice(selected)?1:0), textLeft, y, width, 0xFFEAD599); g.m_280554_(f_96547_, Component.m_237115_("gui.mhr.dual.description"+selected), textLeft, y+30, width, 0xFFE6DCC2); g.m_280554_(f_96547_, Component.m_237110_("gui.mhr.dual.skills_hint", SHEATHE.m_90863_()), textLeft, bottom-46, width, allowed()?0xFFE6DCC2:0xFFE8A584);
            super.m_88315_(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Registers the four key mappings and the DualPose.Reload listener through their registration
     * events.
     */
    public static final class Setup {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) { e.register(MODE); e.register(DANCE); e.register(SHEATHE); e.register(SKILLS); }
        @SubscribeEvent public static void resources(RegisterClientReloadListenersEvent e) { e.registerReloadListener(new DualPose.Reload()); }
    }
    private DualClient() {}
}
