// Stand-in for the host's net.minecraft.world.level.pathfinder.Path.
package net.minecraft.world.level.pathfinder;

public class Path {
}
