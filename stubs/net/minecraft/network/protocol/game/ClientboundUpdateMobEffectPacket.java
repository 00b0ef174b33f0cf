// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final MobEffectInstance effect;

    public ClientboundUpdateMobEffectPacket(int entity, MobEffectInstance effect) {
        this.entity = entity;
        // Holds the live instance; the host snapshots its values.
        this.effect = effect;
    }
}
