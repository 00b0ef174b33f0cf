// Stand-in for the host's net.minecraft.world.entity.monster.Monster.
package net.minecraft.world.entity.monster;

public class Monster {
}
