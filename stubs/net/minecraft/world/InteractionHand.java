// Stand-in for the host's net.minecraft.world.InteractionHand.
package net.minecraft.world;

public class InteractionHand {
    public static class MAIN_HAND {
    }
}
