// Stand-in for the host's net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
        public static class COLLIDER {
        }
    }
    public static class Fluid {
        public static class NONE {
        }
    }
}
