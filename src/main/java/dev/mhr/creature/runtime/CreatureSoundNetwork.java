/*
 * Sends creature sound cues and reset messages from the server to clients over the
 * mhr:creature_sound channel, which both sides accept only at protocol version 2. register adds
 * the two message types, Cue as id 0 and Reset as id 1, and must run before play or reset can
 * send. play and reset build a message from the owner's ids and dimension and send it to players
 * tracking the owner and to the owner itself. On receipt, the client hands the message to
 * CreatureSoundPlayback on its main thread.
 */
package dev.mhr.creature.runtime;

import dev.mhr.client.CreatureSoundPlayback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CreatureSoundNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "creature_sound"), () -> "2",
            version -> "2".equals(version), version -> "2".equals(version));
    private static boolean registered;

    /**
     * switches is copied on construction, so the sent map cannot change after the cue is built;
     * its keys must be decimal long strings.
     */
    public record Cue(int entity, UUID owner, ResourceLocation dimension, String species,
            String trigger, Vec3 point, float volume, Map<String, Long> switches) {
        public Cue {
            switches = Map.copyOf(switches);
        }
    }

    public record Reset(int entity, UUID owner, ResourceLocation dimension,
            boolean active) {
    }

    /**
     * Being synchronized and checking the registered flag makes repeated calls harmless; message
     * ids must match on both sides.
     */
    public static synchronized void register() {
        if (registered) return;
        CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130130_(message.entity);
                    buffer.m_130077_(message.owner);
                    buffer.m_130085_(message.dimension);
                    // Species is limited to 64 characters and trigger to 32, the same limits the
                    // decoder reads with.
                    buffer.m_130072_(message.species, 64);
                    buffer.m_130072_(message.trigger, 32);
                    buffer.writeDouble(message.point.f_82479_);
                    buffer.writeDouble(message.point.f_82480_);
                    buffer.writeDouble(message.point.f_82481_);
                    buffer.writeFloat(message.volume);
                    // Each entry costs two longs; the group key is parsed from its decimal string,
                    // so a non-numeric key throws while encoding.
                    buffer.m_130130_(message.switches.size());
                    message.switches.forEach((group, variant) -> { buffer.writeLong(Long.parseLong(group)); buffer.writeLong(variant); });
                })
                .decoder(buffer -> {
                    // Fields are read in exactly the order the encoder writes them; changing one
                    // side means changing the other and the version string.
                    int entity = buffer.m_130242_();
                    UUID owner = buffer.m_130259_();
                    ResourceLocation dimension = buffer.m_130281_();
                    String species = buffer.m_130136_(64);
                    String trigger = buffer.m_130136_(32);
                    Vec3 point = new Vec3(buffer.readDouble(), buffer.readDouble(),
                            buffer.readDouble());
                    float volumeScale = buffer.readFloat();
                    int count = buffer.m_130242_();
                    // A count outside 0..16 rejects the packet before any switch is read, bounding
                    // the map a client builds.
                    if (count < 0 || count > 16) throw new IllegalArgumentException("Native audio switch count");
                    HashMap<String, Long> switches = new HashMap<>();
                    for (int index = 0; index < count; index++) switches.put(Long.toString(buffer.readLong()), buffer.readLong());
                    return new Cue(entity, owner, dimension, species, trigger, point,
                            volumeScale, switches);
                })
                .consumerMainThread((message, context) -> {
                    // The nested supplier keeps CreatureSoundPlayback from being touched on a
                    // dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> CreatureSoundPlayback.receive(message));
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(Reset.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130130_(message.entity);
                    buffer.m_130077_(message.owner);
                    buffer.m_130085_(message.dimension);
                    buffer.writeBoolean(message.active);
                })
                .decoder(buffer -> new Reset(buffer.m_130242_(), buffer.m_130259_(),
                        buffer.m_130281_(), buffer.readBoolean()))
                .consumerMainThread((message, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> CreatureSoundPlayback.reset(message));
                    context.get().setPacketHandled(true);
                })
                .add();
        registered = true;
    }
    /**
     * Sends the cue with no switch values.
     */
    public static void play(Entity owner, String species, String trigger, Vec3 point,
            float volumeScale) {
        play(owner, species, trigger, point, volumeScale, Map.of());
    }

    public static void play(Entity owner, String species, String trigger, Vec3 point,
            float volumeScale, Map<String, Long> switches) {
        // Returns without sending when f_46443_ is true on the owner's level.
        if (owner.m_9236_().f_46443_) return;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                new Cue(owner.m_19879_(), owner.m_20148_(), owner.m_9236_()
                        .m_46472_().m_135782_(), species, trigger, point, volumeScale, switches));
    }

    /**
     * Reset carries only the owner's identity, dimension and an active flag; the client side
     * decides what it does.
     */
    public static void reset(Entity owner, boolean active) {
        if (owner.m_9236_().f_46443_) return;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                new Reset(owner.m_19879_(), owner.m_20148_(), owner.m_9236_()
                        .m_46472_().m_135782_(), active));
    }

    private CreatureSoundNetwork() {
    }
}
