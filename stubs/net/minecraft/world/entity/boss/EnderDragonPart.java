// Stand-in for the host's net.minecraft.world.entity.boss.EnderDragonPart.
package net.minecraft.world.entity.boss;

public class EnderDragonPart {
}
