// Stand-in for the host's net.minecraft.world.level.levelgen.RandomState.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private RandomState() {
    }
}
