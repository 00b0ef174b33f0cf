/*
 * Picks where a side panel goes next to the inventory screen, trying four layouts in a fixed order
 * and returning the first that fits. It also provides helpers that draw the panel and its slots
 * through HunterArtsPanel. Placement carries the position, column count and size.
 */
package dev.mhr.equipment.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * インベントリ画面の脇に付けるパネルの配置を決める。右、左、画面右端の縦1列、上下の横4列の順に収まる場所を探す。
 */
public final class InventoryAttachment {

    public record Placement(int x, int y, int columns, int width, int height) {
    }

    private static final int GAP = 8;
    private static final int EDGE = 4;

    /**
     * sw and sh are the screen size, and the other four values describe the inventory box.
     * Example: sw 480, leftX 152, imageW 176 give rightX 336, and 336 + 60 ≤ 476, so a two-column
     * 60×122 panel goes at x 336.
     */
    public static Placement place(int sw, int sh, int leftX, int topY, int imageW, int imageH, boolean leftAvailable) {
        int leftW = 60;
        int leftH = 122;
        int rightX = leftX + imageW + GAP;

        // 右側に2列で置ける。
        if (rightX + leftW <= sw - EDGE) {
            return new Placement(rightX, clamp(topY, EDGE, sh - leftH - EDGE), 2, leftW, leftH);
        }
        // 左側に2列で置ける。
        if (leftAvailable && leftX >= leftW + GAP + EDGE) {
            return new Placement(leftX - leftW - GAP, clamp(topY, EDGE, sh - leftH - EDGE), 2, leftW, leftH);
        }
        // 画面右端に縦1列。
        if (sw - rightX >= 28) {
            int pieceH = 180;
            return new Placement(sw - 28, clamp(topY, EDGE, sh - pieceH - EDGE), 1, 24, pieceH);
        }
        // 下、入らなければ上に横4列。
        int pieceW = 104;
        int belowY = topY + imageH + GAP;
        // The panel goes below if its 70 px height fits there; otherwise it goes above and is
        // clamped onto the screen.
        int y = belowY + 70 <= sh - EDGE ? belowY : clamp(topY - 70 - GAP, EDGE, sh - 70 - EDGE);
        return new Placement(clamp(leftX, EDGE, sw - pieceW - EDGE), y, 4, pieceW, 70);
    }

    private static int clamp(int v, int lo, int hi) {
        // hi is raised to lo when it is smaller, so a screen that is too small yields lo; for
        // example, clamp(50, 4, −10) gives 4.
        return Math.max(lo, Math.min(Math.max(lo, hi), v));
    }

    /** パネル本体を描く。 */
    public static void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        HunterArtsPanel.panel(graphics, 0, 0, w, h);
        graphics.m_280168_().m_85849_();
    }

    /** 22pxのスロット。選択中は外枠を付ける。 */
    public static void slot(GuiGraphics graphics, int x, int y, boolean selected) {
        HunterArtsPanel.slot(graphics, x, y, 22, selected, false);
        if (selected) {
            // The outline sits 1 px outside the 22 px slot, making it 24 across.
            graphics.m_280637_(x - 1, y - 1, 24, 24, 0xFF547B38);
        }
    }
}
