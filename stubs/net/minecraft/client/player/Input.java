// Stand-in for the host's net.minecraft.client.player.Input.
package net.minecraft.client.player;

public class Input {
}
