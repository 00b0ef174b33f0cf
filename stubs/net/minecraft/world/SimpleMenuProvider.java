// Stand-in for the host's net.minecraft.world.SimpleMenuProvider.
package net.minecraft.world;

public class SimpleMenuProvider {
}
