// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket: particles the server spawns, for a client to make.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(ParticleOptions particle, double x, double y, double z, float xDist, float yDist, float zDist,
        float maxSpeed, int count) implements Packet<ClientGamePacketListener> {
}
