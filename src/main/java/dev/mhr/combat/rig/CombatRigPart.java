/*
 * Collision part that belongs to a parent entity: its CompoundTag read, write and save hooks do
 * nothing or return false, it reports a match for its parent as well as itself, and it hands
 * damage to the parent unless m_6673_ rejects the source first. The owner moves it by calling
 * place with a box. The part watches the parent's f_19797_ value to decide when to carry its
 * stored previous coordinates forward.
 */
package dev.mhr.combat.rig;

import dev.mhr.combat.CombatBody;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

/** Fixed-slot multipart collider that forwards damage to its parent and is never saved. */
public final class CombatRigPart<T extends LivingEntity & CombatBody> extends PartEntity<T> {
    public final int part;
    /**
     * Integer.MIN_VALUE marks a part that place has never positioned; after that it holds the
     * parent's f_19797_ value from the last roll-forward.
     */
    private int lastTick = Integer.MIN_VALUE;
    public CombatRigPart(T parent, int part) { super(parent); this.part = part; }
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public boolean m_6087_() { return getParent().m_6084_(); }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_7306_(Entity other) { return other == this || other == getParent(); }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_20223_(CompoundTag tag) { return false; }
    @Override public boolean m_20086_(CompoundTag tag) { return false; }
    @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(1F, 1F); }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        return getParent().m_6469_(source, amount);
    }
    public void place(AABB box) {
        boolean firstPlacement = lastTick == Integer.MIN_VALUE;
        // Previous coordinates roll forward only once for each distinct parent f_19797_ value, so
        // a second place call with the same value keeps the earlier previous position.
        if (lastTick != getParent().f_19797_) {
            f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
            lastTick = getParent().f_19797_;
        }
        // The horizontal position comes from the x and z of the box's m_82399_, and the vertical
        // position from its f_82289_. The collider is then set to the box itself.
        m_6034_(box.m_82399_().f_82479_, box.f_82289_, box.m_82399_().f_82481_);
        m_20011_(box);
        // On first placement or after a large jump, reset the previous position so the
        // move is not treated as a traversed path.
        if (firstPlacement || m_20275_(f_19854_, f_19855_, f_19856_) > 4096D) {
            f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        }
    }
}
