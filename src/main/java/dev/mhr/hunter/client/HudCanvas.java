/*
 * Draws HUD elements on a virtual 960 by 540 canvas that is scaled to fit the real GUI size, so
 * callers lay out in fixed units. begin must run before any drawing and end after it: begin
 * applies the scale, blending and a white tint, and end resets the tint and undoes the scale.
 * image and text draw inside that span, and text adds its own nested scale for labels.
 */
package dev.mhr.hunter.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class HudCanvas {
    public static float scale(GuiGraphics g) {
        // Takes the smaller ratio so the whole canvas fits on screen: values of 1920 and 1200 give
        // min(2, 2.22) = 2, so width returns 960 and height returns 600.
        return Math.min(g.m_280182_() / 960f, g.m_280206_() / 540f);
    }

    public static int width(GuiGraphics g) {
        return Math.round(g.m_280182_() / scale(g));
    }

    public static int height(GuiGraphics g) {
        return Math.round(g.m_280206_() / scale(g));
    }

    public static float textScale(GuiGraphics g) {
        // Ignores g and is the same at every screen size; the canvas scale from begin is applied
        // on top of it.
        return 1.25f;
    }

    public static void begin(GuiGraphics g) {
        g.m_280168_().m_85836_();
        float s = scale(g);
        g.m_280168_().m_85841_(s, s, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(1, 1, 1, 1);
    }

    public static void end(GuiGraphics g) {
        g.m_280246_(1, 1, 1, 1);
        g.m_280168_().m_85849_();
        RenderSystem.disableBlend();
    }

    public static void image(GuiGraphics g, String path, int x, int y, int w, int h, int sw, int sh) {
        RenderSystem.enableBlend();
        g.m_280411_(new ResourceLocation("mhr", "textures/gui/" + path + ".png"), x, y, w, h, 0, 0, sw, sh, sw, sh);
    }

    public static void text(GuiGraphics g, Component label, int x, int y, int width, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        float s = textScale(g);
        // Wraps at width divided by the text scale so the scaled line stays within width canvas
        // units (110 becomes 88). Only the first wrapped line is drawn, and the minimum of 1 keeps
        // a zero width valid.
        List<FormattedCharSequence> lines = font.m_92923_(label, Math.max(1, (int) (width / s)));
        if (lines.isEmpty()) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(s, s, 1);
        g.m_280649_(font, lines.get(0), 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    public static int wireY(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        boolean survival = mc.f_91072_ != null && mc.f_91072_.m_105205_();
        // Stays 52 raw units above the bottom when m_105205_ is true and 28 otherwise, capped at
        // 30 units above the canvas bottom. With a raw height of 1080 and scale 2 that is min(510,
        // 514) = 510.
        return Math.min(height(g) - 30, Math.round((g.m_280206_() - (survival ? 52 : 28)) / scale(g)));
    }

    private HudCanvas() {
    }
}
