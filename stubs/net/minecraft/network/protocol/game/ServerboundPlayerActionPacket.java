// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
}
