/*
 * Builds BreakNotice packets from a monster's type and sends them to nearby players over
 * MonsterNoticeNetwork's channel.
 */
package dev.mhr.equipment;

import dev.mhr.hunting.MonsterNoticeNetwork;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** Sends part-break and ambush notices to nearby participating hunters. */
public final class PartBreakNotifications {
  public static EquipmentNetwork.BreakNotice message(LivingEntity monster, String part, EquipmentNetwork.NoticeKind kind) {
    // Carries the entity type's m_20676_ component and its registry key alongside the part and
    // kind.
    return new EquipmentNetwork.BreakNotice(monster.m_6095_().m_20676_(),
        ForgeRegistries.ENTITY_TYPES.getKey(monster.m_6095_()), part, kind);
  }

  public static void send(LivingEntity monster, String part, boolean severed, Predicate<UUID> participants) {
    // Does nothing outside a ServerLevel. A player gets the packet only if m_5833_ is false,
    // participants accepts their UUID, and m_20280_ to the monster is under 16_384 (128 × 128).
    if (!(monster.m_9236_() instanceof ServerLevel level)) return;
    var packet = message(monster, part, severed ? EquipmentNetwork.NoticeKind.SEVER : EquipmentNetwork.NoticeKind.BREAK);
    for (ServerPlayer player : level.m_6907_()) {
      if (!player.m_5833_() && participants.test(player.m_20148_()) && player.m_20280_(monster) < 16_384.0D)
        MonsterNoticeNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
  }

  public static void ambush(LivingEntity monster, LivingEntity target, Predicate<UUID> participants) {
    if (!(monster.m_9236_() instanceof ServerLevel level) || target == null) return;
    var packet = message(monster, "", EquipmentNetwork.NoticeKind.AMBUSH);
    for (ServerPlayer player : level.m_6907_()) {
      // Range is measured from the target rather than the monster, and the target is notified even
      // if participants rejects them. The part is empty for ambushes.
      if (!player.m_5833_() && player.m_20280_(target) < 16_384.0D
          && (player == target || participants.test(player.m_20148_())))
        MonsterNoticeNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
  }
}
