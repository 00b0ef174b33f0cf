/*
 * Turns the local player's key state into numbered hunter action requests sent to the server, and
 * applies server snapshots back onto players. The client tick runs at tick start with high
 * priority. It compares keys with the previous tick's flags and sends at most one action from a
 * priority chain, plus the separate actions 4 and 9. The interaction hook cancels vanilla attack
 * and use while a hunter weapon is equipped, so only this path acts on those buttons. The movement
 * hook sends a move cancel once per action serial and can freeze input, and the HUD and skills
 * screen read the same ActionState.
 */
package dev.mhr.weapon.action.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mhr.armor.ArmorSkills;
import dev.mhr.client.HuntClient;
import dev.mhr.dodge.client.RollClient;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.action.ActionNetwork;
import dev.mhr.weapon.action.ActionState;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.dual.client.DualClient;
import dev.mhr.wirebug.Wirebugs;
import dev.mhr.wirebug.client.WirebugClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ActionClient {
    public static final KeyMapping SPECIAL = new KeyMapping("key.mhr.weapon_special", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 4, "key.categories.mhr");
    /**
     * Key states seen on the previous tick; comparing them with the current state turns a held key
     * into a single press on its first tick and also detects releases.
     */
    private static boolean left;
    private static boolean right;
    private static boolean guard;
    private static boolean sheathe;
    private static boolean jump;
    private static boolean skills;
    private static boolean chord;
    private static int pending = -1;
    private static int pendingTicks;
    /**
     * Serial of the last action for which a move cancel was sent, so each action gets at most one
     * request; -1 until the first one.
     */
    private static int cancelSerial = -1;

    /**
     * True when the weapon may take wire input: equipped, drawn, failing the player's m_20159_
     * check and not recoverable by Wirebugs. In tick, wire aiming without this swallows attack and
     * use presses.
     */
    public static boolean ownsWire(Player player) {
        return HunterActions.equipped(player) && !WeaponCarry.sheathed(player)
                && !player.m_20159_() && !Wirebugs.recoverable(player);
    }

    /**
     * Drops snapshots that arrive before a world exists, carry no state or belong to another
     * dimension. It then applies one only if the entity id resolves to a player whose UUID also
     * matches, so a reused id can't take another player's state.
     */
    public static void receive(ActionNetwork.Snapshot message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || message.state() == null
                || !mc.f_91073_.m_46472_().m_135782_().equals(message.dimension())) return;
        if (mc.f_91073_.m_6815_(message.entity()) instanceof Player player
                && player.m_20148_().equals(message.uuid())) {
            HunterActions.state(player).readSnapshot(message.state());
            WeaponCarry.set(player, message.sheathed());
        }
    }

    private static boolean down(KeyMapping key) { return WirebugClient.down(key); }

    /** Drains all buffered presses; true if at least one was queued. */
    private static boolean clicked(KeyMapping key) {
        boolean pressed = false;
        while (key.m_90859_()) pressed = true;
        return pressed;
    }

    public static void send(int action) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Each axis is -1, 0 or 1; for example, both keys of an axis held give 0, and only the
        // first key gives 1.
        float forward = (down(mc.f_91066_.f_92085_) ? 1 : 0) - (down(mc.f_91066_.f_92087_) ? 1 : 0);
        float strafe = (down(mc.f_91066_.f_92086_) ? 1 : 0) - (down(mc.f_91066_.f_92088_) ? 1 : 0);
        ActionNetwork.CHANNEL.sendToServer(new ActionNetwork.Request(action, forward, strafe));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Without a player or hunter weapon, all flags reset without sending anything, so a later
        // equip starts with no key counted as held.
        if (player == null || !HunterActions.equipped(player)) {
            chord = skills = jump = sheathe = guard = right = left = false;
            pending = -1;
            return;
        }
        // When the game isn't taking input (a screen is open or one of the other two checks
        // fails), a held attack or special key gets the same 9 or 4 its release would send below.
        // All flags then reset so nothing is left half-held.
        if (mc.f_91080_ != null || mc.m_91104_() || !mc.m_91302_()) {
            if (left) send(9);
            if (guard) send(4);
            chord = skills = jump = sheathe = guard = right = left = false;
            pending = -1;
            return;
        }
        boolean attacking = down(mc.f_91066_.f_92096_);
        boolean using = down(mc.f_91066_.f_92095_);
        boolean specialDown = down(SPECIAL);
        boolean holster = down(DualClient.SHEATHE);
        boolean jumping = down(mc.f_91066_.f_92089_);
        boolean skillDown = down(DualClient.SKILLS);
        boolean chordDown = down(DualClient.DANCE);
        boolean aiming = WirebugClient.aiming();
        // Wire aiming claims the buttons only when the weapon doesn't own the wire.
        boolean wireOwnsInput = aiming && !ownsWire(player);

        // A press is either a buffered click or the first tick a key is held; both are blocked
        // while the wire owns input.
        boolean attackPress = !wireOwnsInput && (clicked(mc.f_91066_.f_92096_) || attacking && !left);
        boolean usePress = !wireOwnsInput && (clicked(mc.f_91066_.f_92095_) || using && !right);
        // Mounting takes precedence: if a press mounts a target, the held states are recorded so
        // the same hold doesn't count as a new press next tick, and no action is sent.
        if ((attackPress || usePress) && HuntClient.tryMountTarget()) {
            left = attacking;
            right = using;
            pending = -1;
            return;
        }

        // Releasing special sends 4 independently of the chain below.
        if (!specialDown && guard) send(4);
        // From here at most one branch sends, in this order: the skills screen on its key's first
        // tick, holster on its first tick while drawn, 7 or 8 while aiming, special with jump
        // (15), chord (2), special (3), then plain attack 0 or use 1.
        if (skillDown && !skills) { mc.m_91152_(new Skills()); pending = -1; }
        else if (holster && !sheathe && !Screen.m_96638_() && !WeaponCarry.sheathed(player)) {
            send(5);
            pending = -1;
        } else if (aiming) {
            pending = -1;
            if (!wireOwnsInput) {
                if (attackPress) send(7); else if (usePress) send(8);
            }
        } else if (!HunterActions.gs(player) && specialDown && jumping
                && (!guard || !jump)) {
            // Fires unless both special and jump were already held last tick. Pressing jump while
            // holding special triggers it once, and holding both doesn't repeat it; when gs() is
            // true this branch is skipped.
            send(15);
            pending = -1;
        }
        else if (chordDown && !chord
                || (attacking || attackPress) && (using || usePress) && (attackPress || usePress)) {
            // Chord is the first tick of the dance key, or attack and use both active with at
            // least one pressed this tick. For example, holding attack and clicking use gives
            // attacking and usePress, so 2 is sent instead of 1.
            send(2);
            pending = -1;
        } else if (specialDown && !guard) {
            send(3);
            pending = -1;
        } else if (attackPress) send(0);
        else if (usePress) send(1);
        // Sends 9 when attack was held last tick and is now up, or when a click arrived but the
        // key is already up; in the latter case 0 and 9 go out in the same tick.
        if (!attacking && (left || attackPress)) send(9);
        // Recorded last, after every comparison, so the next tick's presses are measured against
        // this one.
        left = attacking;
        right = using;
        guard = specialDown;
        sheathe = holster;
        jump = jumping;
        skills = skillDown;
        chord = chordDown;
    }

    /**
     * Cancelling vanilla attack and use, and the arm swing, at highest priority leaves the tick
     * handler as the only route for these buttons while a hunter weapon is equipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && HunterActions.equipped(player)
                && (event.isAttack() || event.isUseItem())) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void move(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        if (!HunterActions.equipped(player)) return;
        Input input = event.getInput();
        ActionState state = HunterActions.state(player);
        // A move cancel needs more than 0.01 of combined input on the two axes and fires once per
        // action serial, since cancelSerial changes only here.
        if (HunterActions.canMoveCancel(player)
                && Math.abs(input.f_108567_) + Math.abs(input.f_108566_) > 0.01F
                && cancelSerial != state.serial) {
            send(14);
            cancelSerial = state.serial;
        }
        // A zero movement scale freezes the player by zeroing both axes and clearing the input
        // flag.
        if (HunterActions.movementScale(player) == 0) {
            input.f_108566_ = input.f_108567_ = 0;
            input.f_108572_ = false;
        }
        // The special and jump combination that sends 15 in tick also has the input flag cleared
        // here whenever gs() is false.
        if (!HunterActions.gs(player) && down(SPECIAL)
                && down(Minecraft.m_91087_().f_91066_.f_92089_)) {
            input.f_108572_ = false;
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || !HunterActions.equipped(player) || mc.f_91066_.f_92062_) return;
        ActionState state = HunterActions.state(player);
        GuiGraphics g = event.getGuiGraphics();
        // Drawn at a fixed screen position; the track is 100 pixels wide and the fill width is the
        // rounded gauge.
        int x = 12, y = 82;
        if (!HunterActions.gs(player)) {
            g.m_280509_(x, y, x + 100, y + 5, 0xAA161616);
            int[] colors = {0xFF888888, 0xFFFFFFFF, 0xFFFFD24D, 0xFFFF5555};
            // Spirit indexes the four colours, so it must be 0 to 3.
            int color = colors[state.spirit];
            g.m_280509_(x, y, x + Math.round(state.gauge), y + 5, color);
            g.m_280430_(mc.f_91062_, Component.m_237113_("\u7ec3\u6c14 " + state.spirit), x, y + 8, color);
        } else if (state.charging()) {
            // Level counts whole charge steps, capped at 3; with a step of 20 ticks, 45 charge
            // ticks give level 2. The max(1, ...) guards against a zero step.
            int level = Math.min(3, state.chargeTicks / Math.max(1,
                    ArmorSkills.chargeTicks(player, 20)));
            g.m_280430_(mc.f_91062_, Component.m_237113_("\u84c4\u529b " + level), x, y, 0xFFFFD24D);
        }
    }

    /**
     * Screen for switching weapon skills. Each row shows one of two labels, chosen by the matching
     * ActionState flag, and clicking a row sends 10 plus its index.
     */
    private static final class Skills extends Screen {
        /**
         * Rows used when gs() is true (three) and when it is false (four); column 1 is shown when
         * selected() returns true.
         */
        private static final String[][] GS = {
                {"\u51b2\u649e\u653b\u51fb", "\u9632\u5fa1\u51b2\u649e"},
                {"\u771f\u00b7\u84c4\u529b\u65a9", "\u6fc0\u6602\u65a9"},
                {"\u72e9\u730e\u950b\u5203", "\u91d1\u521a\u84c4\u529b\u65a9"}};
        private static final String[][] LS = {
                {"\u98de\u7fd4\u8e22", "\u6a31\u82b1\u94c1\u866b\u6c14\u5203\u65a9"},
                {"\u8e0f\u6b65\u65a9", "\u62d4\u5200\u4e8c\u8fde\u65a9"},
                {"\u5927\u56de\u65cb\u65a9\u8fde\u6bb5", "\u65e0\u53cc\u65a9\u8fde\u6bb5"},
                {"\u7279\u6b8a\u7eb3\u5200", "\u795e\u5a01\u5c45\u5408"}};

        Skills() { super(Component.m_237113_("\u6b66\u5668\u66ff\u6362\u6280\u80fd")); }

        /**
         * Maps a row to its flag in the same order as the row arrays; for the four-row case, any
         * slot past 2 falls to the last flag.
         */
        private boolean selected(int slot) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            ActionState state = HunterActions.state(player);
            return HunterActions.gs(player) ? slot == 0 ? state.guardTackle
                    : slot == 1 ? state.rage : state.adamant
                    : slot == 0 ? state.sakura : slot == 1 ? state.drawDouble
                    : slot == 2 ? state.reckoning : state.sacred;
        }

        @Override protected void m_7856_() {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            String[][] options = HunterActions.gs(player) ? GS : LS;
            // Row buttons start blank and get their labels every frame in the render method.
            for (int i = 0; i < options.length; i++) {
                int slot = i;
                m_142416_(Button.m_253074_(Component.m_237113_(""),
                        b -> send(10 + slot)).m_252987_(f_96543_ / 2 - 115, 45 + i * 30, 230, 24).m_253136_());
            }
            m_142416_(Button.m_253074_(Component.m_237113_("\u5b8c\u6210"),
                    b -> m_7379_()).m_252987_(f_96543_ / 2 - 40, f_96544_ - 30, 80, 20).m_253136_());
        }

        @Override public boolean m_7043_() { return false; }

        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            m_280273_(g);
            g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 18, 0xFFEAD599);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            String[][] options = HunterActions.gs(player) ? GS : LS;
            int i = 0;
            // Labels only the first options.length buttons in child order, which works because
            // init adds the row buttons before the closing button.
            for (GuiEventListener child : m_6702_()) {
                if (child instanceof Button b && i < options.length) {
                    b.m_93666_(Component.m_237113_(options[i][selected(i) ? 1 : 0] + "  \u21c4"));
                    // Switching is allowed only while sheathed and not busy; it is rechecked every
                    // frame so the buttons follow the live state.
                    b.f_93623_ = WeaponCarry.sheathed(player) && !HunterActions.busy(player);
                    i++;
                }
            }
            g.m_280653_(f_96547_, Component.m_237113_("\u6536\u5200\u540e\u66f4\u6362\uff1b\u62d4\u5200\u65f6\u6309\u4f4f")
                    .m_7220_(WirebugClient.AIM.m_90863_())
                    .m_130946_("\uff0b\u5de6\uff0f\u53f3\u952e\uff1a\u94c1\u866b\u4e1d\u6280"), f_96543_ / 2, f_96544_ - 59, 0xFFD4AD56);
            g.m_280653_(f_96547_, Component.m_237113_("\u7279\u6b8a\u52a8\u4f5c\uff1a")
                    .m_7220_(SPECIAL.m_90863_())
                    .m_130946_(HunterActions.gs(player) ? "\uff1b\u56de\u907f\uff1a"
                            : "\uff0b\u8df3\u8dc3\uff1a\u8fde\u6bb5\u540e\u7279\u6b8a\u7eb3\u5200\uff1b\u56de\u907f\uff1a")
                    .m_7220_(RollClient.ROLL.m_90863_()), f_96543_ / 2, f_96544_ - 48, 0xFFD4AD56);
            super.m_88315_(g, mx, my, partial);
        }
    }

    private ActionClient() {}
    public static final class Setup {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) { event.register(SPECIAL); }
    }
}
