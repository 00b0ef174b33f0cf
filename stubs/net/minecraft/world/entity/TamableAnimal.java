// Stand-in for the host's net.minecraft.world.entity.TamableAnimal.
package net.minecraft.world.entity;

public class TamableAnimal {
}
