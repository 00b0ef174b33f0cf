// Stand-in for the host's net.minecraftforge.network.NetworkHooks.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** No remote client connects to the stand-in host, so there is no spawn packet to build. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }

    /**
     * The server's side of opening a screen: the open menu closes, the provider builds the server menu under the next
     * container id and it becomes the player's open menu; the player's client is sent the menu with the extra data written for it.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        player.m_9230_();
        player.m_9217_();
        AbstractContainerMenu menu = containerSupplier.m_7208_(player.f_8940_, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        player.f_36096_ = menu;
        if (player.f_8906_ == null) return;
        player.f_8906_.m_9829_(new PlayMessages.OpenContainer(menu.getType(), menu.f_38840_, containerSupplier.m_5446_(), extraData));
        menu.sendDataTo((id, value) -> player.f_8906_.m_9829_(new ClientboundContainerSetDataPacket(menu.f_38840_, id, value)));
        menu.m_38946_();
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }
}
