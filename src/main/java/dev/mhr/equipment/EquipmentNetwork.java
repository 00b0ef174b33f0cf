/*
 * Declares the equipment channel, its message records and a handler for each, plus helpers that
 * send them. Clients send Request (id 0) to start or cancel sharpening and QuickRequest (id 5) for
 * quick-item actions. The server answers with Reply, Action, Rules and BreakNotice, and each is
 * handed on the main thread to a client-only receiver through DistExecutor. Every codec writes and
 * reads its fields in the same order and with the same string limits, and the ids must match on
 * both sides.
 */
package dev.mhr.equipment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.equipment.client.Actions;
import dev.mhr.equipment.client.ClientEvents;
import dev.mhr.equipment.client.EquipmentHud;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class EquipmentNetwork {
  private static final String VERSION = "3";
  /**
   * Both sides accept only the exact VERSION string, so a client and server holding different
   * values refuse each other on this channel.
   */
  public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      new ResourceLocation(EquipmentModule.ID, "equipment"), () -> VERSION, VERSION::equals, VERSION::equals);

  public record Reply(int action, String json) {}
  public record Action(int entity, int action, int duration, int elapsed) {}

  public static void send(int action) {
    // Action 0 sends a start request and 3 sends a cancel. Any other value goes out as a
    // QuickRequest with an empty payload.
    if (action == 0 || action == 3) CHANNEL.sendToServer(new Request(action == 3));
    else CHANNEL.sendToServer(new QuickRequest(action, ""));
  }

  public record QuickRequest(int action, String json) {}
  public static void reply(ServerPlayer player, int action, String json) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Reply(action, json));
  }
  public static void animate(ServerPlayer player, int action, int duration) {
    // Goes to the player and everyone tracking them, always with elapsed 0. By contrast,
    // animationFor sends a single viewer an animation that carries a given elapsed count.
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new Action(player.m_19879_(), action, duration, 0));
  }
  public static void animationFor(ServerPlayer viewer, ServerPlayer actor, int action, int duration, int elapsed) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new Action(actor.m_19879_(), action, duration, elapsed));
  }

  public record Request(boolean cancel) {
    public Request() { this(false); }
    static void encode(Request pkt, FriendlyByteBuf buf) { buf.writeBoolean(pkt.cancel); }
    static Request decode(FriendlyByteBuf buf) { return new Request(buf.readBoolean()); }
  }

  public record Rules(String json) {
    /**
     * The 256 * 1024 limit (262,144 characters) is used on both write and read.
     */
    static void encode(Rules pkt, FriendlyByteBuf buf) { buf.m_130072_(pkt.json, 256 * 1024); }
    static Rules decode(FriendlyByteBuf buf) { return new Rules(buf.m_130136_(256 * 1024)); }
  }

  public enum NoticeKind { BREAK, SEVER, AMBUSH }

  /** Break, sever and ambush notices shown on the HUD. */
  public record BreakNotice(Component monster, ResourceLocation species, String part, NoticeKind kind) {
    /**
     * Field order here is the order decode reads them back, and the part name is capped at 64
     * characters both ways.
     */
    public static void encode(BreakNotice p, FriendlyByteBuf b) {
      b.m_130083_(p.monster);
      b.m_130085_(p.species);
      b.m_130072_(p.part, 64);
      b.m_130068_(p.kind);
    }
    public static BreakNotice decode(FriendlyByteBuf b) {
      return new BreakNotice(b.m_130238_(), b.m_130281_(), b.m_130136_(64), b.m_130066_(NoticeKind.class));
    }
  }

  public static void register() {
    CHANNEL.messageBuilder(QuickRequest.class, 5, NetworkDirection.PLAY_TO_SERVER)
      .encoder((msg, buf) -> { buf.writeInt(msg.action); buf.m_130072_(msg.json, 128); })
      .decoder(buf -> new QuickRequest(buf.readInt(), buf.m_130136_(128)))
      .consumerMainThread((msg, ctx) -> {
        ServerPlayer player = ctx.get().getSender();
        // Actions 20 and 22 parse the payload as an int, so a non-numeric string throws
        // NumberFormatException, which is an IllegalArgumentException, and the catch drops it. A
        // missing slot or button key yields null from get, and that NullPointerException is
        // dropped too. Unknown actions do nothing, and the packet is marked handled in every case.
        if (player != null) try {
          switch (msg.action) {
            case 20 -> QuickItems.use(player, Integer.parseInt(msg.json));
            case 21 -> {
              // A click with an inventory key is a transfer of that index. Otherwise slot and
              // button are required, and shift counts as false when absent.
              JsonObject click = JsonParser.parseString(msg.json).getAsJsonObject();
              if (click.has("inventory")) QuickItems.transfer(player, click.get("inventory").getAsInt());
              else QuickItems.click(player, click.get("slot").getAsInt(), click.get("button").getAsInt(),
                click.has("shift") && click.get("shift").getAsBoolean());
            }
            case 22 -> QuickItems.select(player, Integer.parseInt(msg.json));
            case 23 -> QuickItems.cancel(player);
          }
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException ignored) {}
        ctx.get().setPacketHandled(true);
      }).add();
    CHANNEL.messageBuilder(Reply.class, 3, NetworkDirection.PLAY_TO_CLIENT)
      .encoder((msg, buf) -> { buf.writeInt(msg.action); buf.m_130072_(msg.json, 200_000); })
      .decoder(buf -> new Reply(buf.readInt(), buf.m_130136_(200_000)))
      .consumerMainThread((msg, ctx) -> {
        // Reply payloads may run to 200,000 characters on both write and read.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientEvents.receive(msg));
        ctx.get().setPacketHandled(true); }).add();
    CHANNEL.messageBuilder(Action.class, 4, NetworkDirection.PLAY_TO_CLIENT)
      .encoder((msg, buf) -> { buf.writeInt(msg.entity); buf.writeInt(msg.action); buf.writeInt(msg.duration); buf.writeInt(msg.elapsed); })
      .decoder(buf -> new Action(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()))
      .consumerMainThread((msg, ctx) -> {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Actions.receive(msg));
        ctx.get().setPacketHandled(true); }).add();
    CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
      .encoder(Request::encode)
      .decoder(Request::decode)
      .consumerMainThread((msg, ctx) -> {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
          // Packets without a sending player are ignored but still marked handled.
          if (msg.cancel) SharpnessCombat.cancel(player);
          else SharpnessCombat.start(player);
        }
        ctx.get().setPacketHandled(true);
      })
      .add();
    CHANNEL.messageBuilder(Rules.class, 1, NetworkDirection.PLAY_TO_CLIENT)
      .encoder(Rules::encode)
      .decoder(Rules::decode)
      .consumerMainThread((msg, ctx) -> {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SharpnessRules.client(msg.json));
        ctx.get().setPacketHandled(true);
      })
      .add();
    CHANNEL.messageBuilder(BreakNotice.class, 2, NetworkDirection.PLAY_TO_CLIENT)
      .encoder(BreakNotice::encode).decoder(BreakNotice::decode)
      .consumerMainThread((msg, ctx) -> {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EquipmentHud.notice(msg));
        ctx.get().setPacketHandled(true);
      })
      .add();
  }

  public static void sync(ServerPlayer player) {
    // Serialises the server's current rules with SharpnessRules.JSON and sends them to one player,
    // where the id 1 handler passes the string to SharpnessRules.client.
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Rules(SharpnessRules.JSON.toJson(SharpnessRules.server())));
  }
}
