// Stand-in for the host's net.minecraft.world.level.pathfinder.Node.
package net.minecraft.world.level.pathfinder;

public class Node {
}
