// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundBossEventPacket: a boss bar a player sees, changed or removed.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundBossEventPacket(UUID id, boolean remove, Component name, float progress) implements Packet<ClientGamePacketListener> {
}
