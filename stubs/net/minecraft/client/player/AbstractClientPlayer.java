// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
