/*
 * Defines the hunt network channel and its four message records. Each record has paired encode and
 * decode methods, which must read fields in the same order and with the same types they write.
 * Input and Mount travel from client to server and are checked against the sender before they act
 * on a RideController or an endemic creature. CarvePoint and RideClock travel to the client and
 * are handed to client-only code through DistExecutor. Every handler marks its packet handled
 * whatever the outcome.
 */
package dev.mhr.hunting;

import com.mojang.logging.LogUtils;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.client.CarvePose;
import dev.mhr.client.RideClockClient;
import dev.mhr.endemic.EndemicEntity;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class HuntNetwork {
    /**
     * Both peers must report version "7", and the two acceptance predicates reject any other
     * value, so all three literals change together.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "hunt"), () -> "7",
            v -> "7".equals(v), v -> "7".equals(v));

    public record RideClock(int entityId, long until) {
        public static void encode(RideClock p, FriendlyByteBuf b) {
            // Writes the entity id as a var-int, then the end time as a long; decode reads them
            // back in this order.
            b.m_130130_(p.entityId);
            b.writeLong(p.until);
        }

        public static RideClock decode(FriendlyByteBuf b) {
            return new RideClock(b.m_130242_(), b.readLong());
        }

        public static void handle(RideClock p, Supplier<NetworkEvent.Context> supplier) {
            // The inner supplier runs only on Dist.CLIENT, so a dedicated server never runs
            // RideClockClient.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> RideClockClient.receive(p.entityId, p.until));
            supplier.get().setPacketHandled(true);
        }
    }

    public record Mount(int entityId) {
        public static void encode(Mount p, FriendlyByteBuf b) {
            b.m_130130_(p.entityId);
        }
        public static Mount decode(FriendlyByteBuf b) {
            return new Mount(b.m_130242_());
        }
        public static void handle(Mount msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            ServerPlayer p = c.getSender();
            if (p != null) {
                // The id is resolved in the sender's own level.
                Entity mount = p.m_9236_().m_6815_(msg.entityId);
                // Endemic creatures are collected unless the creature-only runtime is on;
                // otherwise the entity is treated as a possible ride and used only when ready.
                if (!CreatureOnlyRuntime.ENABLED && mount instanceof EndemicEntity endemic) endemic.collect(p);
                else {
                    RideController ride = RideControllers.of(mount);
                    if (ride != null && ride.ready()) ride.interact(p);
                }
            }
            c.setPacketHandled(true);
        }
    }

    public record CarvePoint(int player, double x, double y, double z) {
        public static void encode(CarvePoint p, FriendlyByteBuf b) {
            // Writes the player entity id as a var-int, followed by three doubles.
            b.m_130130_(p.player);
            b.writeDouble(p.x);
            b.writeDouble(p.y);
            b.writeDouble(p.z);
        }
        public static CarvePoint decode(FriendlyByteBuf b) {
            return new CarvePoint(b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble());
        }
        public static void handle(CarvePoint p, Supplier<NetworkEvent.Context> supplier) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CarvePose.track(p.player, p.x, p.y, p.z));
            supplier.get().setPacketHandled(true);
        }
    }

    public record Input(int command, float forward, float sideways, float yaw, boolean running) {
        /**
         * The four-argument form sets running to true.
         */
        public Input(int command, float forward, float sideways, float yaw) {
            this(command, forward, sideways, yaw, true);
        }

        public static void encode(Input p, FriendlyByteBuf b) {
            // The command is written as one byte and read back unsigned, so values outside 0..255
            // wrap; for example, 300 arrives as 44 and -1 as 255.
            b.writeByte(p.command);
            b.writeFloat(p.forward);
            b.writeFloat(p.sideways);
            b.writeFloat(p.yaw);
            b.writeBoolean(p.running);
        }

        public static Input decode(FriendlyByteBuf b) {
            return new Input(b.readUnsignedByte(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readBoolean());
        }

        public static void handle(Input p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            ServerPlayer player = c.getSender();
            // The whole packet is dropped unless the sender passes m_6084_, fails m_5833_, and
            // RideSession.validInput accepts the raw values.
            if (player != null && player.m_6084_() && !player.m_5833_()
                    && RideSession.validInput(p.command, p.forward, p.sideways, p.yaw)) {
                long now = player.m_9236_().m_46467_();
                CompoundTag persistent = player.getPersistentData();
                // Only this copy may be lowered to 0; p.command keeps the raw value.
                int normalized = p.command;
                // Only one command other than 0 and 6 is accepted per game tick.
                if (normalized != 0 && normalized != 6
                        && persistent.m_128441_("MhrRideCommandTick")
                        && persistent.m_128454_("MhrRideCommandTick") == now) {
                    // For example, with two command-3 packets in one tick, the first stores now
                    // and the second becomes 0, which still passes its movement through.
                    normalized = 0;
                }
                // Command 6 also stores the tick, so a 6 followed by a 3 in one tick drops the 3,
                // while a 3 followed by a 6 keeps both.
                if (normalized != 0) persistent.m_128356_("MhrRideCommandTick", now);
                // Only the vehicle the player currently sits on is driven, and only when it is
                // controlled and RideAttachments.owns confirms this player.
                RideController ride = RideControllers.of(player.m_20202_());
                if (ride != null && ride.controlled() && RideAttachments.owns(ride.entity(), player)) {
                    // Axes are clamped to -1..1 and yaw is passed through Mth.m_14177_, since
                    // validInput saw only the raw values.
                    ride.input(player, normalized, Mth.m_14036_(p.forward, -1.0F, 1.0F),
                            Mth.m_14036_(p.sideways, -1.0F, 1.0F), Mth.m_14177_(p.yaw), p.running);
                    // Tracing needs the mhr.rideTrace system property and logs only when f_19797_
                    // is a multiple of 20.
                    if (Boolean.getBoolean("mhr.rideTrace") && player.f_19797_ % 20 == 0) {
                        LogUtils.getLogger().info(
                                "MHR ride server entity={} f={} s={} move={} yaw={} starting={} pos={} collision={} moving={}",
                                ride.entity().m_19879_(), p.forward, p.sideways, p.running, p.yaw,
                                ride.starting(), ride.entity().m_20182_(),
                                ride.entity().f_19862_, ride.moving());
                    }
                }
            }
            c.setPacketHandled(true);
        }
    }

    public static void register() {
        // Ids 0 to 3 must match on both peers; changing an id or a direction breaks messaging even
        // while the version string stays "7".
        CHANNEL.messageBuilder(Input.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Input::encode).decoder(Input::decode)
                .consumerMainThread(Input::handle).add();
        CHANNEL.messageBuilder(CarvePoint.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CarvePoint::encode).decoder(CarvePoint::decode)
                .consumerMainThread(CarvePoint::handle).add();
        CHANNEL.messageBuilder(Mount.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Mount::encode).decoder(Mount::decode)
                .consumerMainThread(Mount::handle).add();
        CHANNEL.messageBuilder(RideClock.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RideClock::encode).decoder(RideClock::decode)
                .consumerMainThread(RideClock::handle).add();
    }
}
