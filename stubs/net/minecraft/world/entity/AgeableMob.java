// Stand-in for the host's net.minecraft.world.entity.AgeableMob.
package net.minecraft.world.entity;

public class AgeableMob {
}
