// Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
