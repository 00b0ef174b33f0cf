/*
 * A bare entity with gravity off, no synced data and nothing read or written on save. Clients
 * learn of it through Forge's entity spawning packet.
 */
package dev.mhr.creature.ibushi;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class IbushiModelEntity extends Entity {

    public IbushiModelEntity(EntityType<? extends IbushiModelEntity> type, Level level) {
        super(type, level);
        // Gravity is off so the entity does not fall.
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
