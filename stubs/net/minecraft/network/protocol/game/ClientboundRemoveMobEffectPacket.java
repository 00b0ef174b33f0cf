// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket.
package net.minecraft.network.protocol.game;

public class ClientboundRemoveMobEffectPacket {
}
