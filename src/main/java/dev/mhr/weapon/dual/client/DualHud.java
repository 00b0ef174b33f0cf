/*
 * Draws the Dual Blades gauge HUD and supplies the nine-slice panel used by the skills screen. hud
 * lays out in a 1920 by 1080 reference space scaled to the GUI size. It draws a tinted outline in
 * demon or archdemon state, then the base, then a fill bar whose width follows the gauge.
 */
package dev.mhr.weapon.dual.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

/** Dual Blades HUD drawn from GUI textures. */
public final class DualHud {
    /**
     * Draws the whole u by v texture stretched to w by h.
     */
    public static void image(GuiGraphics g, String name, int x, int y, int w, int h, int u, int v) {
        g.m_280411_(new ResourceLocation("mhr","textures/gui/dual/"+name+".png"), x,y,w,h,0,0,u,v,u,v);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Nine-slice panel: fixed corners, stretched edges and centre.
        RenderSystem.enableBlend();
        // Corners are 12 pixels but at most a third of the smaller side, e.g. a 30-high panel uses
        // 10.
        int e = Math.min(12, Math.min(w,h)/3);
        // Maps grid positions, row by row, to texture numbers, e.g. panel_4 is the top right
        // corner.
        int[] id={0,1,4,2,3,5,8,7,6};
        int[] xs={x,x+e,x+w-e},ys={y,y+e,y+h-e};
        int[] ws={e,w-e*2,e},hs={e,h-e*2,e};
        for(int py=0;py<3;py++)for(int px=0;px<3;px++)image(g,"panel_"+id[py*3+px],xs[px],ys[py],ws[px],hs[py],32,32);
    }

    public static void hud(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || !DualBlades.equipped(p) || p.m_5833_() || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        DualState s = DualBlades.state(p);
        float scale = Math.min(g.m_280182_()/1920f, g.m_280206_()/1080f);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1);
        RenderSystem.enableBlend();
        if (s.demon || s.archdemon) { g.m_280246_(0.9411765f,0.4509804f,0.4509804f, s.demon ? .80f : .35f); image(g,"outline",331,121,189,48,189,48); g.m_280246_(1,1,1,1); }
        image(g,"base",334,124,183,42,183,42);
        // A gauge of 100 fills 125 pixels, e.g. 50 gives round(62.5) = 63. A zero width draws
        // nothing.
        int width = Math.round(125f * s.gauge / 100f);
        g.m_280246_(s.archdemon?1:.92f,s.archdemon?.25f:.58f,s.archdemon?.30f:.28f,1);
        if (width > 0) g.m_280163_(new ResourceLocation("mhr","textures/gui/dual/fill.png"),387,141,0,0,width,17,125,17);
        g.m_280246_(1,1,1,1);
        g.m_280168_().m_85849_();
        RenderSystem.disableBlend();
    }
    private DualHud() {}
}
