// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket.
package net.minecraft.network.protocol.game;

public class ClientboundSetEquipmentPacket {
}
