// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl (no wire: packets sent to the client are dropped, handlers do nothing).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }

    public void m_7798_(ServerboundSetCarriedItemPacket packet) {
    }

    public void m_5914_(ServerboundContainerClickPacket packet) {
    }

    public void m_7502_(ServerboundPlayerActionPacket packet) {
    }

    public void m_5964_(ServerboundSetCreativeModeSlotPacket packet) {
    }
}
