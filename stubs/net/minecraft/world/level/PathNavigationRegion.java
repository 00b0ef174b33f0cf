// Stand-in for the host's net.minecraft.world.level.PathNavigationRegion.
package net.minecraft.world.level;

public class PathNavigationRegion {
}
