/*
 * Defines the hunter_actions network channel and its three messages. Request (id 0) carries a
 * client action with a forward/side input to the server, which hands it to HunterActions.request.
 * Snapshot (id 1) and Impact (id 2) travel from server to client. register must run before any
 * send, and both ends must report protocol "2" or the channel is refused. Snapshot bundles the
 * saved HunterActions state with the weapon carry flag; sync sends it to every tracker and the
 * player, while syncTo sends it to one viewer.
 */
package dev.mhr.weapon.action;

import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.action.client.ActionClient;
import dev.mhr.weapon.action.client.ActionImpactClient;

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

/** Compact authoritative action requests and the existing client-visible state snapshot. */
public final class ActionNetwork {

	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("mhr", "hunter_actions"), () -> "2",
			version -> "2".equals(version), version -> "2".equals(version)
	);

	/**
	 * action is an integer code interpreted by HunterActions; forward and side are the player's
	 * movement input.
	 */
	public record Request(int action, float forward, float side) {
	}
	/**
	 * The entity id, UUID and dimension let the client find the right player. state is the
	 * serialized action state.
	 */
	public record Snapshot(int entity, UUID uuid, ResourceLocation dimension,
						   CompoundTag state, boolean sheathed) {
	}
	public record Impact(int entity, UUID uuid, ResourceLocation dimension,
						 int ticks) {
	}

	/**
	 * The state is saved into a fresh tag at send time, so later changes on the server are not
	 * reflected in a snapshot already sent.
	 */
	public static Snapshot snapshot(ServerPlayer player) {
		return new Snapshot(
				player.m_19879_(), player.m_20148_(),
				player.m_9236_().m_46472_().m_135782_(),
				HunterActions.state(player).save(),
				WeaponCarry.sheathed(player)
		);
	}

	public static void sync(ServerPlayer player) {
		// The snapshot goes to the player themselves as well as everyone tracking them, so the
		// acting client also sees the authoritative state.
		CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
				snapshot(player));
	}

	public static void syncTo(ServerPlayer viewer, ServerPlayer player) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), snapshot(player));
	}

	public static void register() {
		// For each message, the decoder reads fields in the same order the encoder writes them;
		// changing one side without the other corrupts the stream.
		CHANNEL.messageBuilder(Impact.class, 2, NetworkDirection.PLAY_TO_CLIENT)
				.encoder((message, buffer) -> {
					buffer.m_130130_(message.entity());
					buffer.m_130077_(message.uuid());
					buffer.m_130085_(message.dimension());
					buffer.m_130130_(message.ticks());
				})
				.decoder(buffer -> new Impact(buffer.m_130242_(), buffer.m_130259_(),
						buffer.m_130281_(), buffer.m_130242_()))
				.consumerMainThread((message, context) -> {
					// The nested supplier keeps client-only classes unloaded on a dedicated
					// server.
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
							() -> () -> ActionImpactClient.receive(message));
					context.get().setPacketHandled(true);
				})
				.add();
		CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
				.encoder((message, buffer) -> {
					buffer.m_130130_(message.action());
					buffer.writeFloat(message.forward());
					buffer.writeFloat(message.side());
				})
				.decoder(buffer -> new Request(buffer.m_130242_(), buffer.readFloat(), buffer.readFloat()))
				.consumerMainThread((message, context) -> {
					// A missing sender means the packet did not come from a connected player, so
					// the request is dropped but still marked handled.
					var player = context.get().getSender();
					if (player != null)
						HunterActions.request(player, message.action(), message.forward(), message.side());
					context.get().setPacketHandled(true);
				})
				.add();
		CHANNEL.messageBuilder(Snapshot.class, 1, NetworkDirection.PLAY_TO_CLIENT)
				.encoder((message, buffer) -> {
					buffer.m_130130_(message.entity());
					buffer.m_130077_(message.uuid());
					buffer.m_130085_(message.dimension());
					buffer.m_130079_(message.state());
					buffer.writeBoolean(message.sheathed());
				})
				.decoder(buffer -> new Snapshot(buffer.m_130242_(), buffer.m_130259_(),
						buffer.m_130281_(), buffer.m_130260_(), buffer.readBoolean()))
				.consumerMainThread((message, context) -> {
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
							() -> () -> ActionClient.receive(message));
					context.get().setPacketHandled(true);
				})
				.add();
	}

	private ActionNetwork() {
	}
}
