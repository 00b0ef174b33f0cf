// Stand-in for the host's net.minecraft.world.SimpleContainer.
package net.minecraft.world;

public class SimpleContainer {
}
