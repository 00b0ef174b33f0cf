/*
 * Draws the riding HUD each frame from RideController state: a time plate, gauge bar and fill,
 * punisher label, evade charge icons, key hints following current bindings, and extra move lines
 * for three creature classes. Sprite locations are resolved through a name-keyed cache. Movement
 * hint text lives in one static record that is rebuilt only when one of the five RidingInputIcon
 * cache entries it holds is replaced. Blending is enabled at the start of render and disabled at
 * the end, with the shader colour reset to white.
 */
package dev.mhr.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.hunting.RideController;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A compact riding HUD: timer, ride gauge, evade charges and input hints. */
public final class RidingHud {
    /**
     * ARGB colours, all with full alpha.
     */
    private static final int IVORY = 0xFFF3EDDF, AQUA = 0xFFA9EFD9, GOLD = 0xFFFFD578;

    /**
     * Grows by one entry per distinct sprite name and is never cleared.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    private static ResourceLocation texture(final String name) {
        return TEXTURES.computeIfAbsent(name, id -> new ResourceLocation("mhr",
                "textures/gui/riding/" + id + ".png"));
    }

    /** Movement icons and combined labels rebuild only when one of the five cached bindings changes. */
    private record MovementHints(RidingInputIcon.Cached move,
                                 RidingInputIcon.Cached up,
                                 RidingInputIcon.Cached left,
                                 RidingInputIcon.Cached down,
                                 RidingInputIcon.Cached right,
                                 String moveLine, String front, String others) {}

    /**
     * Null until the first render; afterwards it holds the last built hints.
     */
    private static MovementHints movement;

    private static MovementHints movementHints(final Minecraft minecraft) {
        final var move = RidingInputIcon.cached(HuntClient.MOVE);
        final var up = RidingInputIcon.cached(minecraft.f_91066_.f_92085_);
        final var left = RidingInputIcon.cached(minecraft.f_91066_.f_92086_);
        final var down = RidingInputIcon.cached(minecraft.f_91066_.f_92087_);
        final var right = RidingInputIcon.cached(minecraft.f_91066_.f_92088_);
        // Identity checks work because RidingInputIcon.cached returns the same record until a
        // binding, modifier, language or font changes.
        if (movement != null && movement.move() == move && movement.up() == up
                && movement.left() == left && movement.down() == down
                && movement.right() == right) return movement;

        // An unmodified left-shift move key reads "Shift"; with directions named W, A, S and D the
        // line becomes "Shift+WASD  " followed by the move label, front is "W" and others is
        // "S/A/D".
        final String movePrefix = move.key().m_84874_().equals("key.keyboard.left.shift")
                && !move.modified() ? "Shift" : move.fullName();
        final String compactDirections = up.fullName() + left.fullName()
                + down.fullName() + right.fullName();
        movement = new MovementHints(move, up, left, down, right,
                movePrefix + "+" + compactDirections + "  "
                        + Component.m_237115_("hud.mhr.action_move").getString(),
                up.fullName(), down.fullName() + "/" + left.fullName()
                        + "/" + right.fullName());
        return movement;
    }

    public static void render(final GuiGraphics graphics, final RideController controller) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final int width = graphics.m_280182_(), height = graphics.m_280206_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Time plate: start cap, six middle segments and an end cap.
        final int plateX = 12, plateY = 38;
        // The plate is 10 + 6 × 8 + 30 = 88 px wide, with the end cap at offset 58.
        sprite(graphics, "time_start", plateX, plateY, 10, 18);
        for (int i = 0; i < 6; i++) sprite(graphics, "time_middle", plateX + 10 + i * 8, plateY, 8, 18);
        sprite(graphics, "time_end", plateX + 58, plateY, 30, 18);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237115_("hud.mhr.ride_title"),
                plateX + 12, plateY - 10, IVORY, true);
        graphics.m_280614_(minecraft.f_91062_, Component.m_237110_("hud.mhr.ride_time",
                        (controller.time() + 19) / 20), plateX + 12, plateY + 5, IVORY, true);

        final int baseX = width / 2 - 76, barY = height - 94;
        // Nine 10 px segments reach baseX + 133, where the end cap starts; the diamond is drawn
        // afterwards so it covers the bar's left end.
        for (int i = 0; i < 9; i++) sprite(graphics, "bar_middle", baseX + 43 + i * 10, barY + 12, 10, 12);
        sprite(graphics, "bar_end", baseX + 133, barY + 12, 10, 12);
        sprite(graphics, "diamond", baseX, barY, 52, 36);
        // Fill width is round(94 × gaugeFill): 0.5 gives 47 px, and 0 skips the draw.
        final int filled = Math.round(94F * controller.gaugeFill());
        if (filled > 0) graphics.m_280163_(texture("bar_fill"), baseX + 42, barY + 15,
                0F, 0F, filled, 6, 98, 6);

        // Punisher label turns gold once the finisher is available.
        final int burstX = baseX + 21, burstY = barY + 6;
        sprite(graphics, "wirebug", burstX, burstY, 25, 21);
        // punisherAvailable picks both the label key and its colour.
        graphics.m_280653_(minecraft.f_91062_, Component.m_237115_(controller.punisherAvailable()
                        ? "hud.mhr.punisher_ready" : "hud.mhr.punisher"),
                width / 2 + 17, barY + 1, controller.punisherAvailable() ? GOLD : IVORY);

        // Evade charges; spent ones are dimmed.
        for (int i = 0; i < controller.evadeCapacity(); i++) {
            // Charges from index evadeStock upward are tinted; with capacity 3 and stock 1, icons
            // 1 and 2 are dimmed, and the colour is reset after each icon so later draws are not
            // tinted.
            if (i >= controller.evadeStock()) graphics.m_280246_(0.23F, 0.30F, 0.29F, 0.7F);
            sprite(graphics, "wirebug", width / 2 - 39 + i * 26, barY + 37, 25, 21);
            graphics.m_280246_(1F, 1F, 1F, 1F);
        }

        // Input hints follow the player's current key bindings.
        final int x = width - 126, y = Math.max(62, height / 2 - 40);
        final MovementHints hints = movementHints(minecraft);
        RidingInputIcon.draw(graphics, HuntClient.MOVE, x, y);
        graphics.m_280056_(minecraft.f_91062_, hints.moveLine(), x + 19, y + 4, IVORY, true);
        hint(graphics, minecraft.f_91066_.f_92096_, "hud.mhr.action_light", x, y + 17, IVORY, false);
        hint(graphics, minecraft.f_91066_.f_92095_, "hud.mhr.action_heavy", x, y + 34, IVORY, false);
        // While a recovery window is open the evade hint is aqua only if a wall recovery is
        // possible; otherwise it is aqua when charges remain or no gesture is playing, and grey
        // when neither holds.
        final int evadeColor = controller.recoveryWindow() > 0
                ? (controller.canRecoverFromWall() ? AQUA : 0xFF8B9993)
                : controller.evadeStock() > 0 || controller.gesture() == 0 ? AQUA : 0xFF8B9993;
        hint(graphics, HuntClient.EVADE,
                controller.recoveryWindow() > 0 ? "hud.mhr.action_recover" : "hud.mhr.action_evade",
                x, y + 51, evadeColor, true);
        hint(graphics, HuntClient.LAUNCH, "hud.mhr.action_launch", x, y + 68, IVORY, false);
        // The three creature blocks are independent checks sharing one position below the hints,
        // kept at least 8 px from the left edge.
        if (controller.entity() instanceof TigrexEntity) {
            final int moveX = Math.max(8, width - 210), moveY = y + 90;
            final String front = hints.front(), other = hints.others();
            graphics.m_280614_(minecraft.f_91062_, Component.m_237110_("hud.mhr.ride.tigrex.front", front),
                    moveX, moveY, IVORY, true);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237110_("hud.mhr.ride.tigrex.other", other),
                    moveX, moveY + 12, IVORY, true);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237115_("hud.mhr.ride.tigrex.combo"),
                    moveX, moveY + 24, AQUA, true);
        }
        if (controller.entity() instanceof BarrothEntity) {
            final int moveX = Math.max(8, width - 210), moveY = y + 90;
            final String front = hints.front(), other = hints.others();
            graphics.m_280614_(minecraft.f_91062_, Component.m_237110_("hud.mhr.ride.barroth.front", front),
                    moveX, moveY, IVORY, true);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237110_("hud.mhr.ride.barroth.other", other),
                    moveX, moveY + 12, IVORY, true);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237115_("hud.mhr.ride.combo"),
                    moveX, moveY + 24, AQUA, true);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237115_("hud.mhr.ride.wall_recovery"),
                    moveX, moveY + 36, IVORY, true);
        }
        if (controller.entity() instanceof KhezuEntity) {
            final int moveX = Math.max(8, width - 210), moveY = y + 90;
            final String front = hints.front(), other = hints.others();
            graphics.m_280614_(minecraft.f_91062_, Component.m_237110_("hud.mhr.ride.khezu.front", front),
                    moveX, moveY, IVORY, true);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237110_("hud.mhr.ride.khezu.other", other),
                    moveX, moveY + 12, IVORY, true);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237115_("hud.mhr.ride.combo"),
                    moveX, moveY + 24, AQUA, true);
        }
        // The boarding message takes precedence over the finisher combo prompt.
        if (controller.starting()) {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("hud.mhr.ride_boarding"), width / 2, barY - 14, AQUA);
        } else if (controller.punisherAvailable()) {
            final int comboX = width / 2 - 71;
            RidingInputIcon.draw(graphics, minecraft.f_91066_.f_92096_, comboX, barY - 23);
            graphics.m_280056_(minecraft.f_91062_, "+", comboX + 17, barY - 19, GOLD, true);
            RidingInputIcon.draw(graphics, minecraft.f_91066_.f_92095_, comboX + 23, barY - 23);
            graphics.m_280614_(minecraft.f_91062_, Component.m_237115_("hud.mhr.action_finish"),
                    comboX + 43, barY - 19, GOLD, true);
        }
        hint(graphics, HuntClient.DISMOUNT, "hud.mhr.action_dismount", width - 88, height - 22,
                0xFFBAC5BF, false);
        // Restores white colour and turns blending off so later GUI drawing is unaffected.
        graphics.m_280246_(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }

    /** Draws a key icon, optionally the key's full name, then the action label. */
    private static void hint(final GuiGraphics graphics, final KeyMapping mapping, final String action,
                             final int x, final int y, final int color, final boolean fullName) {
        // Label x is the icon's x + 16, plus 2 and the full-name width when fullName is set, then
        // 4 more; a 20 px name puts the label at x + 42.
        final RidingInputIcon.Cached icon = RidingInputIcon.draw(graphics, mapping, x, y);
        final Minecraft minecraft = Minecraft.m_91087_();
        int textX = x + 16;
        if (fullName) {
            graphics.m_280056_(minecraft.f_91062_, icon.fullName(), x + 18, y + 4, IVORY, true);
            textX += 2 + icon.fullWidth();
        }
        graphics.m_280614_(minecraft.f_91062_, Component.m_237115_(action), textX + 4, y + 4, color, true);
    }

    private static void sprite(final GuiGraphics graphics, final String name, final int x, final int y,
                               final int width, final int height) {
        // Draws the whole texture with its region size equal to the drawn size.
        graphics.m_280163_(texture(name), x, y, 0F, 0F, width, height, width, height);
    }

    private RidingHud() {}
}
