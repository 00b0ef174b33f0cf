// Stand-in for the host's net.minecraftforge.network.NetworkHooks.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** No remote client connects to the stand-in host, so there is no spawn packet to build. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }

    /** Screens are client GUI, which the stand-in host does not run. */
    public static void openScreen(ServerPlayer player, SimpleMenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
    }

    public static void openScreen(ServerPlayer player, SimpleMenuProvider containerSupplier, BlockPos pos) {
    }
}
