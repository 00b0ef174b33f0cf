// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A data slot of the open menu changed on the server: the client's copy of the menu takes the value. */
public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientGamePacketListener> {
}
