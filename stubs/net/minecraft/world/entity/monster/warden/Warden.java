// Stand-in for the host's net.minecraft.world.entity.monster.warden.Warden.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
