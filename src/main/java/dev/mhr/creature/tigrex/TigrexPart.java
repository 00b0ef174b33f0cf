/*
 * A fixed one-by-one hitbox that belongs to a TigrexEntity and carries the integer part. The
 * parent moves it with place. Damage that passes the m_6673_ check goes to the parent, interaction
 * follows the parent's corpse lifecycle, and the tag methods store nothing.
 */
package dev.mhr.creature.tigrex;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.entity.PartEntity;

public final class TigrexPart extends PartEntity<TigrexEntity> {
  public final int part;
  public TigrexPart(TigrexEntity parent, int part) { super(parent); this.part = part; }
  @Override protected void m_8097_() {}
  @Override protected void m_7378_(CompoundTag tag) {}
  @Override protected void m_7380_(CompoundTag tag) {}
  @Override public boolean m_6087_() { return getParent().corpseLifecycle().canInteract(); }
  @Override public boolean m_5829_() { return false; }
  @Override public boolean m_6094_() { return false; }
  @Override public boolean m_7306_(Entity entity) { return entity == this || entity == getParent(); }
  @Override public boolean m_142391_() { return false; }
  @Override public boolean m_20223_(CompoundTag tag) { return false; }
  @Override public boolean m_20086_(CompoundTag tag) { return false; }
  @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(1, 1); }

  @Override public boolean m_6469_(DamageSource source, float amount) {
    if (m_6673_(source)) return false;
    return getParent().m_6469_(source, amount);
  }

  /**
   * Integer.MIN_VALUE means the part has never been placed, so the first place call counts as
   * initial.
   */
  private int lastPlacementTick = Integer.MIN_VALUE;

  public void place(AABB box) {
    boolean initial = lastPlacementTick == Integer.MIN_VALUE;
    // Only the first call for each parent f_19797_ value copies the current position into the
    // previous fields, so later calls in that tick keep those start values.
    if (lastPlacementTick != getParent().f_19797_) {
      f_19790_ = f_19854_ = m_20185_();
      f_19791_ = f_19855_ = m_20186_();
      f_19792_ = f_19856_ = m_20189_();
      lastPlacementTick = getParent().f_19797_;
    }
    // The position is the box centre in x and z but the box bottom, f_82289_, in y.
    m_6034_(box.m_82399_().f_82479_, box.f_82289_, box.m_82399_().f_82481_);
    m_20011_(box);
    // On first placement, or when m_20275_ from the stored previous fields exceeds 64*64 = 4096,
    // those fields are snapped to the new spot instead of keeping a far start point.
    if (initial || m_20275_(f_19854_, f_19855_, f_19856_) > 64D * 64D) {
      f_19790_ = f_19854_ = m_20185_();
      f_19791_ = f_19855_ = m_20186_();
      f_19792_ = f_19856_ = m_20189_();
    }
  }
}
