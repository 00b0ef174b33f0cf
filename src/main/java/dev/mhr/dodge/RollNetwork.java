/*
 * Defines the roll channel. A client sends a Request with a yaw, the server runs
 * HunterRoll.request on its main thread, and the server pushes Snapshot messages to the rolling
 * player and to everyone tracking them. A Snapshot carries entity id, UUID, dimension, an active
 * flag, age, yaw and variant. On the client it goes to RollClient.receive, and localState rebuilds
 * a HunterRoll.State against the local tick counter. register has to run before either message is
 * sent.
 */
package dev.mhr.dodge;

import dev.mhr.dodge.client.RollClient;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RollNetwork {
    public record Request(float yaw) {}
    public record Snapshot(int entity, UUID uuid, ResourceLocation dimension,
                           boolean active, int age, float yaw, RollMotion.Variant variant) {
        /**
         * Rebuilds start as tick minus elapsed, so the local age matches the server's. A
         * prediction with the same variant and a yaw within 1 degree keeps the larger age, so a
         * snapshot never pulls a matching roll backwards. Example: server age 3 and a prediction
         * started 5 ticks ago give start = tick - 5.
         */
        public HunterRoll.State localState(long tick, HunterRoll.State prediction) {
            // An inactive snapshot yields null, meaning no roll.
            if (!active) return null;
            int elapsed = Mth.m_14045_(age, 0, RollMotion.duration(variant));
            if (prediction != null && prediction.variant() == variant
                    && Math.abs(Mth.m_14177_(prediction.yaw() - yaw)) < 1) {
                long predictedAge = tick - prediction.start();
                // A prediction whose age is negative or past the duration is ignored.
                if (predictedAge >= 0 && predictedAge < RollMotion.duration(variant))
                    elapsed = Math.max(elapsed, (int) predictedAge);
            }
            return new HunterRoll.State(tick - elapsed, yaw, variant);
        }
    }

    /**
     * Each side accepts only the version string "2" from the other.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "hunter_roll"), () -> "2", value -> "2".equals(value), value -> "2".equals(value));

    /**
     * With no state the snapshot reports age 0, yaw 0 and FIELD. active is computed separately, so
     * a stored but finished roll reports inactive, and age is truncated to whole ticks.
     */
    private static Snapshot snapshot(ServerPlayer player) {
        var state = HunterRoll.state(player);
        return new Snapshot(player.m_19879_(), player.m_20148_(), player.m_9236_().m_46472_().m_135782_(),
                HunterRoll.active(player), state == null ? 0 : (int) HunterRoll.age(player, 0),
                state == null ? 0 : state.yaw(),
                state == null ? RollMotion.Variant.FIELD : state.variant());
    }
    /**
     * Reaches the player and every client tracking them, while syncTo targets a single viewer.
     */
    public static void sync(ServerPlayer player) { CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), snapshot(player)); }
    public static void syncTo(ServerPlayer viewer, ServerPlayer actor) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot(actor)); }

    public static void register() {
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> buffer.writeFloat(message.yaw))
                .decoder(buffer -> new Request(buffer.readFloat()))
                .consumerMainThread((message, context) -> {
                    var player = context.get().getSender();
                    // A refused request sends the sender its own snapshot, so that client receives
                    // the server's state after the refusal.
                    if (player != null && !HunterRoll.request(player, message.yaw)) syncTo(player, player);
                    context.get().setPacketHandled(true);
                }).add();

        CHANNEL.messageBuilder(Snapshot.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    // The write order must mirror the decoder's read order field for field.
                    buffer.m_130130_(message.entity);
                    buffer.m_130077_(message.uuid);
                    buffer.m_130085_(message.dimension);
                    buffer.writeBoolean(message.active);
                    buffer.m_130130_(message.age);
                    buffer.writeFloat(message.yaw);
                    buffer.m_130068_(message.variant);
                })
                .decoder(buffer -> new Snapshot(buffer.m_130242_(), buffer.m_130259_(),
                        buffer.m_130281_(), buffer.readBoolean(),
                        buffer.m_130242_(), buffer.readFloat(), buffer.m_130066_(RollMotion.Variant.class)))
                .consumerMainThread((message, context) -> {
                    // The client handler runs only on the client dist, so RollClient is only
                    // reached there.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RollClient.receive(message));
                    context.get().setPacketHandled(true);
                }).add();
    }

    private RollNetwork() {}
}
