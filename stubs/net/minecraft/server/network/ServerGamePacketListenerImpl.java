// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl (no wire: packets go to a client in the same process, if one runs).
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    public ServerPlayer f_9743_;
    private Consumer<Packet<?>> client = packet -> {
    };

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** The client end of the connection, when a client runs in this process (single player); a dedicated server drops what it sends. */
    public void connectClient(Consumer<Packet<?>> client) {
        this.client = client;
    }

    public void m_9829_(Packet<?> packet) {
        client.accept(packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }

    /** The client selected another hotbar slot. */
    public void m_7798_(ServerboundSetCarriedItemPacket packet) {
        if (packet.m_134498_() >= 0 && packet.m_134498_() < 9) f_9743_.m_150109_().f_35977_ = packet.m_134498_();
    }

    /** A click on a slot of the open menu: the server's menu takes it (the carried stack is the server's, which the client copies). */
    public void m_5914_(ServerboundContainerClickPacket packet) {
        AbstractContainerMenu menu = f_9743_.f_36096_;
        if (packet.m_133959_() == menu.f_38840_) menu.m_150399_(packet.m_133962_(), packet.m_133963_(), packet.m_133966_(), f_9743_);
    }

    /** A drop of one of the held stack or all of it, thrown by the player; a released use stops the player's item use. */
    public void m_7502_(ServerboundPlayerActionPacket packet) {
        ItemStack held = f_9743_.m_21205_();
        switch (packet.m_134285_()) {
            case RELEASE_USE_ITEM -> f_9743_.m_5810_();
            case DROP_ITEM -> { if (!f_9743_.m_5833_()) f_9743_.m_36176_(held.m_41620_(1), true); }
            case DROP_ALL_ITEMS -> { if (!f_9743_.m_5833_()) f_9743_.m_36176_(held.m_41620_(held.m_41613_()), true); }
            default -> { }
        }
    }

    public void m_5964_(ServerboundSetCreativeModeSlotPacket packet) {
    }
}
