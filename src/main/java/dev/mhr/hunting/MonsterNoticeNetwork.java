/*
 * Sets up a dedicated channel that carries equipment break notices from server to client, where
 * they are shown on the HUD. Both sides accept only protocol version "1", so a peer reporting any
 * other version string fails the check. register must run before any notice is sent, because it
 * binds message id 0 to the notice's encoder, decoder and handler.
 */
package dev.mhr.hunting;

import dev.mhr.equipment.EquipmentNetwork;
import dev.mhr.equipment.client.EquipmentHud;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class MonsterNoticeNetwork {
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "monster_notices"), () -> "1",
            version -> "1".equals(version), version -> "1".equals(version));
    private MonsterNoticeNetwork() {}
    public static void register() {
        CHANNEL.messageBuilder(EquipmentNetwork.BreakNotice.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EquipmentNetwork.BreakNotice::encode).decoder(EquipmentNetwork.BreakNotice::decode)
                .consumerMainThread((message, context) -> {
                    // The handler runs on the main thread. DistExecutor keeps the client-only HUD
                    // class from loading on a dedicated server, and the packet is marked handled
                    // on either side.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> EquipmentHud.notice(message));
                    context.get().setPacketHandled(true);
                }).add();
    }
}
