// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundContainerClickPacket.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClickPacket {
}
