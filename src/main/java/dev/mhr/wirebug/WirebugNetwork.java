/*
 * Carries wirebug traffic over one channel. Clients send Request messages, which the server passes
 * to Wirebugs.request. The server sends Snapshot messages holding a player's entity id, UUID,
 * dimension and full state including flight, and clients pass these to WirebugClient.receive.
 * register has to run before sync or syncTo can send.
 */
package dev.mhr.wirebug;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.wirebug.client.WirebugClient;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class WirebugNetwork {
    /**
     * Both sides accept only protocol version "2", so a peer with any other value is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "wirebugs"), () -> "2", value -> "2".equals(value), value -> "2".equals(value));

    public record Request(int action, float yaw, float pitch) {}
    public record Snapshot(int entity, UUID uuid, ResourceLocation dimension, CompoundTag state) {}

    private static Snapshot snapshot(ServerPlayer p) {
        // save(true) includes the flight fields, so receivers get the phase and vectors as well as
        // the slots.
        return new Snapshot(p.m_19879_(), p.m_20148_(), p.m_9236_().m_46472_().m_135782_(), Wirebugs.state(p).save(true));
    }

    public static void sync(ServerPlayer p) {
        // Reaches the player itself and every client tracking it.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), snapshot(p));
    }

    public static void syncTo(ServerPlayer viewer, ServerPlayer actor) {
        // Sends one actor's state to a single viewer only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot(actor));
    }

    public static void register() {
        // Ids 0 and 1 are fixed; each decoder must read its fields in the order its encoder writes
        // them.
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> { buffer.m_130130_(message.action); buffer.writeFloat(message.yaw); buffer.writeFloat(message.pitch); })
                .decoder(buffer -> new Request(buffer.m_130242_(), buffer.readFloat(), buffer.readFloat()))
                .consumerMainThread((message, context) -> {
                    var player = context.get().getSender();
                    // Wirebug requests are ignored while the creature-only runtime is enabled.
                    if (player != null && !CreatureOnlyRuntime.ENABLED)
                        Wirebugs.request(player, message.action, message.yaw, message.pitch);
                    // The packet is marked handled even when the request is dropped.
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Snapshot.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> { buffer.m_130130_(message.entity); buffer.m_130077_(message.uuid); buffer.m_130085_(message.dimension); buffer.m_130079_(message.state); })
                .decoder(buffer -> new Snapshot(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130281_(), buffer.m_130260_()))
                .consumerMainThread((message, context) -> {
                    // The nested lambda keeps WirebugClient from being touched unless running on
                    // the client.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WirebugClient.receive(message));
                    context.get().setPacketHandled(true);
                }).add();
    }

    private WirebugNetwork() {}
}
