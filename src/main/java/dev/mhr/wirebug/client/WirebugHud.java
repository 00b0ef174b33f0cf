/*
 * Draws the wirebug HUD: a centred row of slot gauges, each showing a ready icon or a pie of
 * cooldown progress, with an extra bar under slot index 2. While aiming it adds a four-piece
 * reticle at screen centre, tinted when nothing is available or the player is blocked. Next to the
 * reticle it shows either a binding hint or, when a weapon owns the wire, two lines naming the
 * left and right skills with their costs. Layout is sized against a 1920x1080 reference, and every
 * pose push is paired with a pop.
 */
package dev.mhr.wirebug.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mhr.hunter.client.HudCanvas;
import dev.mhr.weapon.action.ActionState;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.action.client.ActionClient;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualState;
import dev.mhr.weapon.dual.client.DualClient;
import dev.mhr.wirebug.WirebugState;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

public final class WirebugHud {
    private static final ResourceLocation READY = texture("ready");
    private static final ResourceLocation COVER = texture("gauge_cover");
    private static final ResourceLocation[] AIM = {
        texture("aim_0"), texture("aim_1"), texture("aim_2"), texture("aim_3")
    };
    private static final ResourceLocation[] MOUSE = {
        texture("mouse_left"), texture("mouse_right"), texture("mouse_middle"), texture("mouse_side")
    };

    private WirebugHud() {}

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("mhr", "textures/gui/wirebug/" + name + ".png");
    }

    public static void render(GuiGraphics g, Player player) {
        Minecraft mc = Minecraft.m_91087_();
        WirebugState state = Wirebugs.state(player);
        // The smaller axis ratio keeps the layout inside the screen; a 960x540 GUI gives unit 0.5.
        float unit = Math.min(g.m_280182_() / 1920.0F, g.m_280206_() / 1080.0F);
        float y = HudCanvas.wireY(g) * HudCanvas.scale(g);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(g.m_280182_() / 2.0F, y, 0.0F);
        g.m_280168_().m_85841_(unit, unit, 1.0F);
        for (int i = 0; i < state.slots(); i++) {
            g.m_280168_().m_85836_();
            // Centres the row on x=0 at 60-unit spacing. With 3 slots the offsets are -60, 0 and
            // 60; with 2 slots they are -30 and 30.
            g.m_280168_().m_252880_((i - (state.slots() - 1) / 2.0F) * 60.0F, 0.0F, 0.0F);
            g.m_280168_().m_85841_(1.5F, 1.5F, 1.0F);
            if (state.cooldown[i] == 0) {
                sprite(g, READY, -25, -25, 50, 42);
            } else {
                // Fraction of the cooldown already elapsed, clamped to 0..1. A cooldown of 30 with
                // a maximum of 120 gives 0.75.
                float progress = Mth.m_14036_(1.0F - (float) state.cooldown[i] / state.maximum[i], 0.0F, 1.0F);
                // A full dark disc is drawn behind a slightly smaller orange slice, so a dark rim
                // stays visible. The cover is then drawn with a black tint, and the tint is reset
                // to opaque white so later sprites are not darkened.
                disc(g, 13.0F, 1.0F, 0, 0, 0, 154);
                disc(g, 12.5F, progress, 235, 107, 76, 255);
                g.m_280246_(0.0F, 0.0F, 0.0F, 1.0F);
                sprite(g, COVER, -14, -14, 28, 28);
                g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            }
            if (i == 2) {
                g.m_280509_(-22, 23, 22, 26, 0x99322E28);
                // The fill width scales 44 units by wildTicks/1800. For example, 900 ticks gives
                // 22, so the bar spans -22 to 0 over a full-width backing.
                g.m_280509_(-22, 23, -22 + Math.round(44 * state.wildTicks / 1800.0F), 26, 0xFF81D9C1);
            }
            g.m_280168_().m_85849_();
        }
        g.m_280168_().m_85849_();
        if (WirebugClient.aiming()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(g.m_280182_() / 2.0F, g.m_280206_() / 2.0F, 0.0F);
            g.m_280168_().m_85841_(unit, unit, 1.0F);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85841_(1.5F, 1.5F, 1.0F);
            // The tint applies to all four reticle quarters and is reset right after them.
            if (state.available() == 0 || Wirebugs.blocked(player)) g.m_280246_(0.8F, 0.4F, 0.35F, 1.0F);
            // Four 18x18 quarters meet at the origin to form a 36x36 reticle.
            sprite(g, AIM[0], -18, -18, 18, 18);
            sprite(g, AIM[1], 0, -18, 18, 18);
            sprite(g, AIM[2], 0, 0, 18, 18);
            sprite(g, AIM[3], -18, 0, 18, 18);
            g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            g.m_280168_().m_85849_();
            // The hint sits up and to the right of the reticle at 0.55 scale; the pop below undoes
            // this transform and any scale applied inside key.
            g.m_280168_().m_252880_(35.0F, -27.0F, 0.0F);
            g.m_280168_().m_85841_(0.55F, 0.55F, 1.0F);
            boolean weaponSkill = ActionClient.ownsWire(player) || DualClient.ownsWire(player);
            if (!weaponSkill) {
                // The jump binding is shown in the recoverable state and TARGET otherwise,
                // matching the press that WirebugClient.tick turns into action 0.
                key(g, Wirebugs.recoverable(player) ? mc.f_91066_.f_92089_ : WirebugClient.TARGET);
            }
            g.m_280168_().m_85849_();
            if (weaponSkill) {
                String x;
                String a;
                int costX = 1;
                int costA = 1;
                if (DualBlades.equipped(player)) {
                    DualState s = DualBlades.state(player);
                    x = s.tower ? "铁虫斩丝（跳跃）" : "铁虫斩丝";
                    if (s.tower) {
                        x = "翔虫腾跃";
                    }
                    a = "胧翔";
                } else {
                    ActionState s = HunterActions.state(player);
                    // When HunterActions.gs holds, the X skill costs 1 with adamant and 2 without.
                    // In the other branch the A skill costs 2.
                    if (HunterActions.gs(player)) {
                        x = s.adamant ? "金刚蓄力斩" : "狩猎锋刃";
                        costX = s.adamant ? 1 : 2;
                        a = "强化纳刀";
                    } else {
                        x = s.sakura ? "樱花铁虫气刃斩" : "飞翔踢";
                        a = "水月架势";
                        costA = 2;
                    }
                }
                int cx = g.m_280182_() / 2;
                int cy = g.m_280206_() / 2 + 20;
                // Each line is the binding's display name followed by the skill and its cost. It
                // is drawn warm white when available() covers the cost and red otherwise; for
                // example, 1 available against a cost of 2 is red.
                g.m_280653_(mc.f_91062_, mc.f_91066_.f_92096_.m_90863_().m_6881_().m_130946_("：" + x + "（" + costX + "翔虫）"), cx, cy, state.available() >= costX ? 0xFFEEE3BF : 0xFFFF7777);
                g.m_280653_(mc.f_91062_, mc.f_91066_.f_92095_.m_90863_().m_6881_().m_130946_("：" + a + "（" + costA + "翔虫）"), cx, cy + 12, state.available() >= costA ? 0xFFEEE3BF : 0xFFFF7777);
            }
        }
        // Resets the tint and blend state so later GUI drawing is unaffected.
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    // Shows a mouse icon for mouse bindings, otherwise the key's name.
    private static void key(GuiGraphics g, KeyMapping key) {
        // Only these four mouse keys have icons; any other binding, including other mouse buttons,
        // falls through to text.
        int mouse = switch (key.getKey().m_84874_()) {
            case "key.mouse.left" -> 0;
            case "key.mouse.right" -> 1;
            case "key.mouse.middle" -> 2;
            case "key.mouse.4" -> 3;
            default -> -1;
        };
        if (mouse >= 0) {
            sprite(g, MOUSE[mouse], -16, -16, 32, 32);
            return;
        }
        // This scale is left applied; the caller's pop at the end of the hint block removes it.
        g.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
        g.m_280653_(Minecraft.m_91087_().f_91062_, key.m_90863_(), 0, -4, 0xFFF4F4ED);
    }

    private static void sprite(GuiGraphics g, ResourceLocation texture, int x, int y, int w, int h) {
        // Passing the drawn size as the texture size maps the whole image onto the rectangle.
        g.m_280163_(texture, x, y, 0.0F, 0.0F, w, h, w, h);
    }

    // Filled pie slice starting at the top, covering the given fraction of a full circle.
    private static void disc(GuiGraphics g, float radius, float fraction, int r, int green, int b, int a) {
        // A zero or negative fraction draws nothing.
        if (fraction <= 0.0F) return;
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        out.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        out.m_252986_(matrix, 0.0F, 0.0F, 0.0F).m_6122_(r, green, b, a).m_5752_();
        // Rim segments scale with the fraction, at least 1. A fraction of 0.75 gives ceil(24) = 24
        // segments and 25 rim vertices after the centre vertex.
        int steps = Math.max(1, (int) Math.ceil(32.0F * fraction));
        for (int i = 0; i <= steps; i++) {
            // Angles run from the far end of the sweep back to 270°, which points straight up
            // because screen y grows downward. A fraction of 0.25 sweeps from 360° down to 270°.
            double angle = Math.toRadians(270.0) + Math.PI * 2 * fraction * (steps - i) / steps;
            out.m_252986_(matrix, (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, 0.0F)
                    .m_6122_(r, green, b, a)
                    .m_5752_();
        }
        BufferUploader.m_231202_(out.m_231175_());
    }
}
