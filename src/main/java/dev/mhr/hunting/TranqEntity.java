/*
 * Thrown tranquilizer: on impact, server side only, it tranquilizes each Khezu with a body part
 * within 3 blocks of the impact and no block in between, then each capture target that reports
 * contact. It then shows particles and discards itself; unhit, it expires after 100 ticks.
 */
package dev.mhr.hunting;

import dev.mhr.Mhr;
import dev.mhr.entity.KhezuEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class TranqEntity extends ThrowableItemProjectile {

  public TranqEntity(EntityType<? extends TranqEntity> type, Level level) {
    super(type, level);
  }

  public TranqEntity(Level level, LivingEntity owner) {
    super(Mhr.TRANQ_ENTITY.get(), owner, level);
  }

  @Override
  protected Item m_7881_() { return Mhr.TRANQ_BOMB.get(); }

  @Override
  protected void m_6532_(HitResult result) {
    if (!(m_9236_() instanceof ServerLevel server)) return;
    Vec3 center = result.m_82450_();
    for (KhezuEntity k : m_9236_().m_45976_(KhezuEntity.class,
        new AABB(center, center).m_82400_(12.0))) {
      boolean contact = false;
      for (PartEntity<?> part : k.getParts()) {
        AABB b = part.m_20191_();
        // Nearest point of the part's box to the impact, found by clamping each axis: x 0 against
        // a box spanning 2..4 gives 2. A squared distance up to 9 means within 3 blocks.
        Vec3 q = new Vec3(Mth.m_14008_(center.f_82479_, b.f_82288_, b.f_82291_),
            Mth.m_14008_(center.f_82480_, b.f_82289_, b.f_82292_), Mth.m_14008_(center.f_82481_, b.f_82290_, b.f_82293_));
        if (center.m_82557_(q) <= 9.0D && m_9236_().m_45547_(new ClipContext(center, q,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS)
          { contact = true; break; }
      }
      // Credits the owner only when it is a ServerPlayer; the break limits each Khezu to one
      // tranquilization per impact.
      if (contact) k.hunt.tranq(m_19749_() instanceof ServerPlayer p ? p : null);
    }
    for (LivingEntity creature : m_9236_().m_6443_(LivingEntity.class,
        new AABB(center, center).m_82400_(20.0), e -> e instanceof CaptureTarget)) {
      CaptureTarget target = (CaptureTarget) creature;
      // Capture targets judge contact themselves with a 3-block radius, searched within 20 blocks.
      if (target.captureContact(center, 3.0D)) target.tranq(m_19749_() instanceof ServerPlayer p ? p : null);
    }
    server.m_8767_(ParticleTypes.f_123771_, center.f_82479_, center.f_82480_, center.f_82481_, 28, 1.0, 0.5, 1.0, 0.025);
    m_146870_();
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    // The expiry only runs when f_46443_ is false.
    if (f_19797_ > 100 && !m_9236_().f_46443_) m_146870_();
  }
}
