// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) { this.slot = slot; }

    public int slot() { return slot; }
}
