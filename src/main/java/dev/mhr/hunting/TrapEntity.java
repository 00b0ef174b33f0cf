/*
 * A placed trap that arms itself after a short delay and then, on some ticks, looks for a Khezu
 * whose body touches a low box around it, or for any CaptureTarget that reports contact. It passes
 * the catch to that target's trap call, together with the owning server player when one can be
 * found. Once a catch succeeds, it removes itself. The expiry check removes it as well. Age, owner
 * and the pitfall flag go into the saved tag; the armed flag lives only in synced data.
 */
package dev.mhr.hunting;

import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.combat.SoundCatalog;
import dev.mhr.entity.KhezuEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public final class TrapEntity extends Entity {
    public static final double FIELD_RADIUS = 1.5;

    private static final EntityDataAccessor<Boolean> ARMED =
            SynchedEntityData.m_135353_(TrapEntity.class, EntityDataSerializers.f_135035_);
    public boolean armed() { return f_19804_.m_135370_(ARMED); }
    private static final EntityDataAccessor<Boolean> PITFALL =
            SynchedEntityData.m_135353_(TrapEntity.class, EntityDataSerializers.f_135035_);
    public UUID owner;
    /**
     * Ticks counted on the server. It is saved, so a reloaded trap keeps its place in the lifetime
     * and the arming schedule.
     */
    private int age;
    public boolean pitfall() { return f_19804_.m_135370_(PITFALL); }
    public void pitfall(boolean value) { f_19804_.m_135381_(PITFALL, value); }

    public TrapEntity(EntityType<? extends TrapEntity> type, Level level) { super(type, level); }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(ARMED, false);
        f_19804_.m_135372_(PITFALL, false);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;

        BlockPos ground = m_20183_().m_7495_();
        age++;
        // expires after its lifetime, without sturdy ground below, or when standing in fluid
        if (age > 1200 || !m_9236_().m_8055_(ground).m_60783_(m_9236_(), ground, Direction.UP)
                || !m_9236_().m_6425_(m_20183_()).m_76178_()) { m_146870_(); return; }

        // Age 20 is the first armed tick and also the first scan, since 20 % 4 == 0; later scans
        // run at 24, 28 and so on. ARMED is not saved, so after a load this line sets it again.
        if (age >= 20 && !armed()) f_19804_.m_135381_(ARMED, true);
        if (age < 20 || age % 4 != 0) return;

        // The box is 3 by 3 wide, centred on the trap, and reaches from its base up 0.7.
        AABB field = new AABB(m_20185_() - FIELD_RADIUS, m_20186_(), m_20189_() - FIELD_RADIUS,
                m_20185_() + FIELD_RADIUS, m_20186_() + 0.7, m_20189_() + FIELD_RADIUS);
        for (KhezuEntity k : m_9236_().m_45976_(KhezuEntity.class, m_20191_().m_82400_(20.0))) {
            if (!k.m_6084_() || k.hunt.captured() || k.attachment() != 0) continue;
            boolean contact = false;
            AABB[] bounds = k.partBounds(0.0F);
            // The cheap box overlap runs first, so the posed-rig test only runs for parts that are
            // already near.
            for (int part = 0; part < bounds.length; part++) if (bounds[part].m_82381_(field)
                    && RigPoseLibrary.intersects(k.poseMatrices(0.0F), k.m_20182_(),
                    k.f_20883_, k.surfaceAngle(0.0F), part, field)) { contact = true; break; }
            if (!contact) continue;
            // Without an owner, or when the owner UUID resolves to no ServerPlayer, null is
            // passed.
            boolean trapped = k.hunt.trap(owner == null ? null
                            : m_9236_().m_46003_(owner) instanceof ServerPlayer p ? p : null);
            if (!trapped) continue;
            // Only a non-pitfall trap plays the sound on a Khezu catch.
            if (!pitfall()) {
                SoundCatalog.effect(m_9236_(), m_20182_(), "discharge", 0.8F);
            }
            m_146870_();
            break;
        }
        // Skips the second scan once the trap was removed above, so one trap catches at most one
        // target per tick.
        if (m_213877_()) return;
        for (LivingEntity creature : m_9236_().m_6443_(LivingEntity.class,
                m_20191_().m_82400_(20.0), e -> e instanceof CaptureTarget)) {
            CaptureTarget target = (CaptureTarget) creature;
            if (!target.captureContact(m_20182_().m_82520_(0.0, 0.4, 0.0), FIELD_RADIUS)) continue;
            // Here the pitfall flag goes to the target instead of choosing a sound.
            boolean trapped = target.trap(owner == null ? null
                    : m_9236_().m_46003_(owner) instanceof ServerPlayer p ? p : null, pitfall());
            if (!trapped) continue;
            m_146870_();
            break;
        }
    }

    /**
     * A negative stored age is clamped to 0, and a missing Owner leaves owner null.
     */
    @Override protected void m_7378_(CompoundTag tag) { age = Math.max(0, tag.m_128451_("Age")); owner = tag.m_128403_("Owner") ?
                tag.m_128342_("Owner") : null; pitfall(tag.m_128471_("Pitfall")); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Age", age); tag.m_128379_("Pitfall", pitfall()); if (owner != null) tag.m_128362_("Owner", owner); }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
