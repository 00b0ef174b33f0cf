// Stand-in for the host's net.minecraft.world.entity.SpawnPlacements.
package net.minecraft.world.entity;

public class SpawnPlacements {
}
