// Stand-in for the host's net.minecraft.server.level.ServerChunkCache (tickets and packets are accepted and dropped).
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public void m_8445_(Entity entity, Packet<?> packet) {
    }
}
