/*
 * Sends combat rig profile JSON and hitbox debug settings from server to client over one channel,
 * whose version string must equal 3 on both sides. Profiles are gzip-compressed, with a
 * 2,000,000-byte limit on the decoded UTF-8 text and a 900,000-byte limit on the compressed form.
 * Both limits are checked when packing and when unpacking. register adds the two message types,
 * ids 0 and 1, that send and debug use.
 */
package dev.mhr.combat.rig;

import dev.mhr.combat.rig.client.CombatRigDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Bounded server-to-client synchronization of combat rig profiles. */
public final class CombatRigNetwork {
  /**
   * Limit on the decoded UTF-8 JSON, in bytes.
   */
  private static final int BYTES = 2_000_000;
  /**
   * Limit on the compressed payload, in bytes.
   */
  private static final int PACKET = 900_000;
  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("mhr", "combat_rigs"), () -> "3", "3"::equals, "3"::equals);

  public static byte[] compress(String json) {
    byte[] raw = json.getBytes(StandardCharsets.UTF_8);
    if (raw.length > BYTES) throw new IllegalArgumentException("Collision sync exceeds decoded byte budget");
    try (var gzip = new ByteArrayOutputStream();
         var stream = new GZIPOutputStream(gzip)) {
      // Closing before toByteArray writes the gzip trailer, so the packed bytes form a complete
      // stream.
      stream.write(raw); stream.close();
      byte[] packed = gzip.toByteArray();
      if (packed.length > PACKET) throw new IllegalArgumentException("Collision sync exceeds packet byte budget");
      return packed;
    } catch (IOException e) {
      throw new IllegalArgumentException("Collision sync compression", e);
    }
  }

  public static String expand(byte[] packed) {
    if (packed.length > PACKET) throw new IllegalArgumentException("Collision packet too large");
    try (var gzip = new GZIPInputStream(new ByteArrayInputStream(packed))) {
      // Reads at most one byte past the limit, so oversized content is detected without inflating
      // all of it.
      byte[] raw = gzip.readNBytes(BYTES + 1);
      if (raw.length > BYTES) throw new IllegalArgumentException("Collision sync exceeds decoded byte budget");
      return new String(raw, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid collision packet", e);
    }
  }

  private record Profiles(String json) {
    static void encode(Profiles p, FriendlyByteBuf b) {
      b.m_130087_(compress(p.json));
    }
    static Profiles decode(FriendlyByteBuf b) {
      // Reads the array with the compressed limit as its length cap before expanding it.
      return new Profiles(expand(b.m_130101_(PACKET)));
    }
  }

  private record DebugSettings(boolean enabled, String part, String mode) {}

  public static void register() {
    CHANNEL.messageBuilder(Profiles.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(Profiles::encode).decoder(Profiles::decode)
        .consumerMainThread((p, c) -> { CombatRigs.acceptClient(p.json); c.get().setPacketHandled(true); })
        .add();
    CHANNEL.messageBuilder(DebugSettings.class, 1, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((p, b) -> { b.writeBoolean(p.enabled); b.m_130072_(p.part, 64); b.m_130072_(p.mode, 16); })
        .decoder(b -> new DebugSettings(b.readBoolean(), b.m_130136_(64), b.m_130136_(16)))
        .consumerMainThread((p, c) -> {
          // The debug renderer is touched only on the client distribution.
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              CombatRigDebug.settings(p.enabled, p.part, p.mode));
          c.get().setPacketHandled(true);
        }).add();
  }

  public static void debug(ServerPlayer player, boolean enabled, String part) {
    debug(player, enabled, part, "");
  }

  public static void debug(ServerPlayer player, boolean enabled, String part, String mode) {
    // An empty part passes; otherwise it must be 1 to 64 letters, digits, underscores, slashes or
    // hyphens.
    if (!part.isEmpty() && !part.matches("[A-Za-z0-9_/-]{1,64}"))
      throw new IllegalArgumentException("Invalid part filter");
    if (!Set.of("", "outline", "wireframe").contains(mode))
      throw new IllegalArgumentException("Invalid debug mode");
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DebugSettings(enabled, part, mode));
  }

  public static void send(ServerPlayer player) {
    String json = CombatRigs.serverJson();
    // Counts characters, not bytes; compress repeats the check on the UTF-8 bytes while encoding.
    if (json.length() > BYTES) throw new IllegalStateException("Collision sync exceeds supported asset budget");
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Profiles(json));
  }

  private CombatRigNetwork() {}
}
