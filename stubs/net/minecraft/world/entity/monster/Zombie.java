// Stand-in for the host's net.minecraft.world.entity.monster.Zombie.
package net.minecraft.world.entity.monster;

public class Zombie {
}
