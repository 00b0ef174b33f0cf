// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket {
}
