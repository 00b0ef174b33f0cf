// Stand-in for the host's net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

/**
 * Each instance holds no id or colour value, unlike the host's MapColor, where each has both.
 */
public final class MapColor {
    public static final MapColor f_283808_ = new MapColor();
    public static final MapColor f_283761_ = new MapColor();
    public static final MapColor f_283818_ = new MapColor();
    public static final MapColor f_283947_ = new MapColor();

    private MapColor() {
    }
}
