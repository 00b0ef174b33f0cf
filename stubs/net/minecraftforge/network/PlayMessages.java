// Stand-in for the host's net.minecraftforge.network.PlayMessages: Forge's own messages to a client.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.inventory.MenuType;

public class PlayMessages {
    /** A menu the server opened for the player, with the extra data it wrote for the client's menu. */
    public record OpenContainer(MenuType<?> type, int windowId, Component name, FriendlyByteBuf additionalData)
            implements Packet<ClientGamePacketListener> {
    }
}
