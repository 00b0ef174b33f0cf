/*
 * Places two HUD panels, the sharpness gauge and the quick-item panel, on a screen of given size.
 * scale picks a size from the screen and the user's percentage. point turns a design-space anchor
 * plus the user offset into a clamped anchor, and bounds gives the panel rectangle around that
 * anchor.
 */
package dev.mhr.equipment;

public final class HudLayout {
  public record Point(int x, int y) {}
  public record Box(int x, int y, int width, int height) { public boolean contains(double px, double py) { return px >= x && py >= y && px < x + width && py < y + height; } }

  private static final int SHARPNESS_WIDTH = 174;
  private static final int SHARPNESS_HEIGHT = 28;
  private static final int QUICK_WIDTH = 158;
  private static final int QUICK_HEIGHT = 81;
  private static final float SHARPNESS_BASE_SCALE = 0.54F;

  public static float scale(SharpnessRules rules, boolean quick, int width, int height) {
    // At 1920 × 1080 the factor min(2, 2) is 2, so the suggestion is 1.08 for the gauge and 2.5
    // for the panel. At 100% both stay under the fit cap, which for the gauge is min(1918/174,
    // 1078/28) ≈ 11.
    float suggested = (quick ? 1.25F : SHARPNESS_BASE_SCALE) * Math.min(width / 960.0F, height / 540.0F);
    return Math.min((quick ? rules.quickHudScale : rules.sharpnessHudScale) / 100.0F * suggested, Math.min(
        Math.max(1, width - 2) / (float) (quick ? QUICK_WIDTH : SHARPNESS_WIDTH),
        Math.max(1, height - 2) / (float) (quick ? QUICK_HEIGHT : SHARPNESS_HEIGHT)));
  }

  public static Point sharpness(SharpnessRules rules, int width, int height) { return point(rules, false, width, height); }
  public static Point quick(SharpnessRules rules, int width, int height) { return point(rules, true, width, height); }

  private static Point point(SharpnessRules rules, boolean quick, int width, int height) {
    float scale = scale(rules, quick, width, height);
    // The four extents sum to the panel size (10 + 164 = 174, 10 + 18 = 28; 62 + 96 = 158, 29 + 52
    // = 81), so clamping the anchor by them keeps the whole panel on screen.
    int leftMargin = (int) Math.ceil((quick ? 62 : 10) * scale);
    int rightMargin = (int) Math.ceil((quick ? 96 : 164) * scale);
    int topMargin = (int) Math.ceil((quick ? 29 : 10) * scale);
    int bottomMargin = (int) Math.ceil((quick ? 52 : 18) * scale);
    float designScale = Math.min(width / 1920.0F, height / 1080.0F);
    // Defaults come from a 1920 × 1080 layout: the gauge sits at 142, 140 from the top left, and
    // the panel sits 240, 150 in from the bottom right.
    int baseX = quick ? width - Math.round(240.0F * designScale) : Math.round(142.0F * designScale);
    int baseY = quick ? height - Math.round(150.0F * designScale) : Math.round(140.0F * designScale);
    return new Point(clamp(baseX + (quick ? rules.quickHudX : rules.sharpnessHudX), leftMargin, width - rightMargin),
      clamp(baseY + (quick ? rules.quickHudY : rules.sharpnessHudY), topMargin, height - bottomMargin));
  }

  public static Box bounds(SharpnessRules rules, boolean quick, int width, int height) {
    Point point = point(rules, quick, width, height);
    float scale = scale(rules, quick, width, height);
    int x = (int) Math.floor(point.x() - (quick ? 62 : 10) * scale);
    int y = (int) Math.floor(point.y() - (quick ? 29 : 10) * scale);
    return new Box(x, y, (int) Math.ceil(point.x() + (quick ? 96 : 164) * scale) - x,
        (int) Math.ceil(point.y() + (quick ? 52 : 18) * scale) - y);
  }

  /**
   * When max falls below min, as on a screen narrower than the panel, min wins.
   */
  private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(Math.max(min, max), value)); }
}
