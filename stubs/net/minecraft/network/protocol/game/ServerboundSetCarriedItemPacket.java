// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket.
package net.minecraft.network.protocol.game;

public class ServerboundSetCarriedItemPacket {
}
