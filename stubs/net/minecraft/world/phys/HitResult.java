// Stand-in for the host's net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
        public static class BLOCK {
        }
        public static class MISS {
        }
    }
}
