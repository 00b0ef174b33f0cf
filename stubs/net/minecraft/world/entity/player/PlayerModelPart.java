// Stand-in for the host's net.minecraft.world.entity.player.PlayerModelPart.
package net.minecraft.world.entity.player;

public class PlayerModelPart {
}
