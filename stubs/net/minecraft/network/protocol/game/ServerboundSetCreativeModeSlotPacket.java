// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * The item doesn't read back, unlike the host's.
 */
public class ServerboundSetCreativeModeSlotPacket implements Packet<ServerGamePacketListener> {
    private final int slot;
    private final ItemStack item;

    public ServerboundSetCreativeModeSlotPacket(int slot, ItemStack item) {
        this.slot = slot;
        this.item = item;
    }

    public int m_134561_() { return slot; }
}
