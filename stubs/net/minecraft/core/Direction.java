// Stand-in for the host's net.minecraft.core.Direction.
package net.minecraft.core;

public class Direction {
    public static class Axis {
        public static class Y {
        }
    }
}
