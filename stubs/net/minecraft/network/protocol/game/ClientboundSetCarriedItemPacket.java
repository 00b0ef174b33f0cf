// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket.
package net.minecraft.network.protocol.game;

public class ClientboundSetCarriedItemPacket {
}
