/*
 * Defines a versioned channel with two messages: a snapshot the server pushes to one client,
 * carrying that player's id, dimension, stamina and accepted-hunt tag, and a selection the client
 * sends back naming a monster id. register must run before either message is sent, because it
 * binds each record to its id, direction, encoder and decoder. The server builds snapshots in
 * sync, which tick calls on a five-tick cadence and QuestHud calls after changing a hunt. A
 * received snapshot goes to HunterHud.receive only on the client, and a selection reaches
 * QuestHud.select after a once-per-tick limit.
 */
package dev.mhr.hunter;

import dev.mhr.hunter.client.HunterHud;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Server-to-client snapshot for the stamina and accepted-hunt HUD, plus client hunt target selection. */
public final class HunterHudNetwork {
    /**
     * Both the client and server acceptance tests are VERSION::equals, so a peer reporting any
     * other version string is refused.
     */
    private static final String VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "hunter_hud"), () -> VERSION,
            VERSION::equals, VERSION::equals);

    public record Snapshot(UUID player, ResourceLocation dimension, float stamina, CompoundTag quest) {}
    public record Select(UUID monster) {}

    public static void register() {
        // Ids 0 and 1 tell the two messages apart. Each decoder must read fields in exactly the
        // order its encoder writes them, or every later field comes out misaligned.
        CHANNEL.messageBuilder(Snapshot.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, buf) -> {
                    buf.m_130077_(msg.player);
                    buf.m_130085_(msg.dimension);
                    buf.writeFloat(msg.stamina);
                    buf.m_130079_(msg.quest);
                }).decoder(buf -> new Snapshot(buf.m_130259_(), buf.m_130281_(),
                        buf.readFloat(), buf.m_130260_()))
                .consumerMainThread((msg, ctx) -> {
                    // The nested supplier keeps HunterHud from being touched unless the code is
                    // running on the client side.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HunterHud.receive(msg));
                    ctx.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Select.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((msg, buf) -> buf.m_130077_(msg.monster))
                .decoder(buf -> new Select(buf.m_130259_()))
                .consumerMainThread((msg, ctx) -> {
                    // getSender can return null; the packet is then only marked handled and
                    // otherwise ignored.
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        CompoundTag data = player.getPersistentData();
                        // The last accepted tick is kept in the player's persistent data. A second
                        // packet handled at the same tick value, for example two packets at tick
                        // 1200, is dropped after the first one applies.
                        long tick = player.m_9236_().m_46467_();
                        // At most one selection per game tick.
                        if (!data.m_128441_("MhrHudSelectTick")
                                || tick != data.m_128454_("MhrHudSelectTick")) {
                            data.m_128356_("MhrHudSelectTick", tick);
                            QuestHud.select(player, msg.monster);
                        }
                    }
                    ctx.get().setPacketHandled(true);
                }).add();
    }

    public static void sync(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Snapshot(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(),
                        HunterStamina.value(player), QuestHud.snapshot(player)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Running at END means the snapshot carries this tick's stamina changes. The modulo limits
        // syncing to f_19797_ values 0, 5, 10 and so on instead of every tick.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player && player.f_19797_ % 5 == 0)
            sync(player);
    }

    private HunterHudNetwork() {}
}
