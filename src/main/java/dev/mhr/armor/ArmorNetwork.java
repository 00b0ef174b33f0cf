/*
 * Sends each player's recoverable health from the server to that player's client. register has to
 * run before sync, because sync sends on the channel whose RedHealth message register declares;
 * sync takes the amount from ArmorSkills.recoverable, and the client passes each decoded message
 * to ArmorClient.receive.
 */
package dev.mhr.armor;

import dev.mhr.armor.client.ArmorClient;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ArmorNetwork {
    public record RedHealth(UUID player, ResourceLocation dimension, float value) {}
    /**
     * A connection is accepted only when the other side also reports version "1".
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "armor"), () -> "1", "1"::equals, "1"::equals);

    public static void register() {
        // The decoder reads UUID, location and float in the order the encoder writes them, so
        // changing one side alone corrupts every message.
        CHANNEL.messageBuilder(RedHealth.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> { buffer.m_130077_(message.player); buffer.m_130085_(message.dimension); buffer.writeFloat(message.value); })
                .decoder(buffer -> new RedHealth(buffer.m_130259_(), buffer.m_130281_(), buffer.readFloat()))
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArmorClient.receive(message)); context.get().setPacketHandled(true); }).add();
    }

    public static void sync(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RedHealth(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), ArmorSkills.recoverable(player)));
    }

    private ArmorNetwork() {}
}
