// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket.
package net.minecraft.network.protocol.game;

public class ServerboundSetCreativeModeSlotPacket {
}
