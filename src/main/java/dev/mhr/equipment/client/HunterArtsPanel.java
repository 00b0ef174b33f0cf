/*
 * Draws panels of any size by nine-slicing the furnace GUI texture, and draws slot frames with
 * flat fills. The public panel translates to (x, y), and the private overload then works in local
 * coordinates from 0. patch stretches a source rectangle of the 256×256 texture over a target
 * rectangle.
 */
package dev.mhr.equipment.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * かまどのGUIテクスチャの縁を切り出して、任意の大きさのパネルとスロットを描く。
 */
public final class HunterArtsPanel {

    private static final ResourceLocation PANEL =
            new ResourceLocation("minecraft", "textures/gui/container/furnace.png");

    /** (x, y)にw×hのパネルを描く。 */
    public static void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        panel(graphics, w, h);
        graphics.m_280168_().m_85849_();
    }

    /**
     * 4pxの縁と四隅はテクスチャから切り出し、中央と縁の辺は引き伸ばして埋める。
     */
    private static void panel(GuiGraphics graphics, int w, int h) {
        // 中央
        patch(graphics, 4, 4, w - 8, h - 8, 5, 5, 1, 1);
        // 縁: 上下左右
        patch(graphics, 4, 0, w - 8, 4, 4, 0, 1, 4);
        // The bottom edge is sampled from row 162 and the right edge from column 172, which places
        // the four corner cuts at (0,0), (172,0), (0,162) and (172,162).
        patch(graphics, 4, h - 4, w - 8, 4, 4, 162, 1, 4);
        patch(graphics, 0, 4, 4, h - 8, 0, 4, 4, 1);
        patch(graphics, w - 4, 4, 4, h - 8, 172, 4, 4, 1);
        // 四隅
        patch(graphics, 0, 0, 4, 4, 0, 0, 4, 4);
        patch(graphics, w - 4, 0, 4, 4, 172, 0, 4, 4);
        patch(graphics, 0, h - 4, 4, 4, 0, 162, 4, 4);
        patch(graphics, w - 4, h - 4, 4, 4, 172, 162, 4, 4);
    }

    private static void patch(GuiGraphics g, int x, int y, int w, int h, int u, int v, int sw, int sh) {
        g.m_280411_(PANEL, x, y, w, h, u, v, sw, sh, 256, 256);
    }

    /** スロット枠を平塗りで描く。選択中とホバー中は内側を塗る。 */
    public static void slot(GuiGraphics graphics, int x, int y, int size, boolean selected, boolean hovered) {
        // The dark and light stripes stop one pixel short, so the top-right and bottom-left corner
        // pixels keep the base grey.
        graphics.m_280509_(x, y, x + size, y + size, 0xFF8B8B8B);  // 地
        graphics.m_280509_(x, y, x + size - 1, y + 1, 0xFF373737);   // 上・左(暗)
        graphics.m_280509_(x, y, x + 1, y + size - 1, 0xFF373737);
        graphics.m_280509_(x + 1, y + size - 1, x + size, y + size, 0xFFFFFFFF); // 下・右(明)
        graphics.m_280509_(x + size - 1, y + 1, x + size, y + size, 0xFFFFFFFF);
        // Selected takes priority over hovered, and both fills leave the 1 px border uncovered.
        if (selected) {
            graphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, 0x99DCE9C1);
        } else if (hovered) {
            graphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, 0x33FFFFFF);
        }
    }
}
