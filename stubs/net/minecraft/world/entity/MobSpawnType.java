// Stand-in for the host's net.minecraft.world.entity.MobSpawnType.
package net.minecraft.world.entity;

public class MobSpawnType {
}
