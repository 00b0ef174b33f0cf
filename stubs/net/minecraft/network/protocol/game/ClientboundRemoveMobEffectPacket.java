// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

public class ClientboundRemoveMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final MobEffect effect;

    /**
     * Neither field reads back, unlike the host's getters.
     */
    public ClientboundRemoveMobEffectPacket(int entity, MobEffect effect) {
        this.entity = entity;
        this.effect = effect;
    }
}
