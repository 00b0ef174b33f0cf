/*
 * Defines a single server-to-client message that carries a menu id and an NBT snapshot over the
 * mhr:guild channel.
 */
package dev.mhr.guild;

import dev.mhr.guild.client.GuildClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GuildNetwork {
    public record Snapshot(int menu, CompoundTag data) {}

    /**
     * Both version predicates accept only "1", so a peer reporting any other version is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("mhr", "guild"),
            () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    public static void register() {
        // The encoder writes the var-int menu id, then the tag, and the decoder reads them in that
        // order. The handler runs on the main thread, passes the message to GuildClient.receive
        // only on the client, and marks it handled.
        CHANNEL.messageBuilder(Snapshot.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, buf) -> { buf.m_130130_(msg.menu); buf.m_130079_(msg.data); })
                .decoder(buf -> new Snapshot(buf.m_130242_(), buf.m_130260_()))
                .consumerMainThread((msg, ctx) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuildClient.receive(msg)); ctx.get().setPacketHandled(true); })
                .add();
    }

    private GuildNetwork() {}
}
