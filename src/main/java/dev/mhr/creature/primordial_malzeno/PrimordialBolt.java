/*
 * A projectile fired by a PrimordialEntity. On the server it sweeps a sphere along each tick's
 * motion against blocks and living targets, and on the client it only moves in a straight line. On
 * a hit it turns into a stationary burst that lasts 8 ticks. Nova bolts are stationary, harmless
 * bursts from the start and last 40 ticks. Three synced values (impact, nova and effect start
 * time) let clients time the burst visuals. Effect age is saved rather than an absolute start
 * time.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.review.CreatureReview;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class PrimordialBolt extends Projectile {
  private float damage = 14.0F;
  private int sourceGeneration = -1;

  private static final EntityDataAccessor<Boolean> IMPACT =
      SynchedEntityData.m_135353_(PrimordialBolt.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Boolean> NOVA =
      SynchedEntityData.m_135353_(PrimordialBolt.class, EntityDataSerializers.f_135035_);
  /**
   * Game time when the current burst or flight effect began; −1 means not set yet, and effectAge
   * then reads 0.
   */
  private static final EntityDataAccessor<Long> EFFECT_START =
      SynchedEntityData.m_135353_(PrimordialBolt.class, EntityDataSerializers.f_244073_);

  public PrimordialBolt(final EntityType<? extends PrimordialBolt> type, final Level level) {
    super(type, level);
  }

  public PrimordialBolt(final PrimordialEntity owner, final Vec3 origin, final Vec3 velocity,
      final float damage) {
    this(PrimordialModule.BOLT.get(), owner.m_9236_());
    m_5602_(owner);
    m_146884_(origin);
    m_20256_(velocity);
    this.damage = damage;
    this.sourceGeneration = owner.generation();
    CreatureReview.inheritOwnership(owner, this);
  }

  @Override
  protected void m_8097_() {
    f_19804_.m_135372_(IMPACT, false);
    f_19804_.m_135372_(NOVA, false);
    f_19804_.m_135372_(EFFECT_START, -1L);
  }

  /**
   * Nova bursts have zero velocity and zero damage, and their effect clock starts at creation.
   */
  static PrimordialBolt nova(final PrimordialEntity owner, final Vec3 center) {
    final var burst = new PrimordialBolt(owner, center, Vec3.f_82478_, 0.0F);
    burst.f_19804_.m_135381_(NOVA, true);
    burst.f_19804_.m_135381_(EFFECT_START, owner.m_9236_().m_46467_());
    return burst;
  }

  public boolean nova() {
    return f_19804_.m_135370_(NOVA);
  }

  public boolean impacted() {
    return f_19804_.m_135370_(IMPACT);
  }

  public float effectAge(final float partial) {
    final var start = f_19804_.m_135370_(EFFECT_START);
    // Game time minus start plus the partial tick, floored at 0, so a start time ahead of the
    // clock never gives a negative age.
    return start < 0L ? 0.0F : Math.max(0.0F, m_9236_().m_46467_() - start + partial);
  }

  @Override
  public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }

  @Override
  public boolean m_6783_(final double distance) {
    // The value compared is a squared distance: 16384 = 128², so the bolt renders up to 128 blocks
    // away.
    return distance < 16_384.0D;
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (m_9236_().f_46443_) {
      if (!impacted() && !nova()) {
        // Clients extrapolate flight by one velocity step per tick; position changes from bursts
        // come from the server.
        m_146884_(m_20182_().m_82549_(m_20184_()));
      }
      return;
    }
    if (f_19804_.m_135370_(EFFECT_START) < 0L) {
      // A bolt in flight gets its effect start on its first server tick; burst() later sets it
      // again for the impact.
      f_19804_.m_135381_(EFFECT_START, m_9236_().m_46467_());
    }
    if (nova()) {
      if (effectAge(0.0F) >= 40.0F || !CreatureReview.current(this)) {
        m_146870_();
      }
      return;
    }
    if (impacted()) {
      if (effectAge(0.0F) >= 8.0F) {
        m_146870_();
      }
      return;
    }
    // Flight ends after 80 ticks of life, or when the owner is gone, dead or no longer current for
    // its review.
    if (f_19797_ > 80 || !(m_19749_() instanceof PrimordialEntity owner)
        || !owner.m_6084_() || !CreatureReview.current(this)) {
      m_146870_();
      return;
    }
    final var from = m_20182_();
    final var to = from.m_82549_(m_20184_());
    var wallTime = Double.POSITIVE_INFINITY;
    // Only block shapes inside the swept box, widened by the bolt radius, can stop the sphere; the
    // earliest fraction along the step wins.
    final var sweepBounds = new AABB(from, to).m_82400_(PrimordialScale.BOLT_RADIUS);
    for (final var shape : m_9236_().m_186434_(this, sweepBounds)) {
      for (final var box : shape.m_83299_()) {
        final var hit = CombatVolume.box(box)
            .sweepSphere(from, to, PrimordialScale.BOLT_RADIUS);
        if (hit.isPresent()) {
          wallTime = Math.min(wallTime, hit.get().fraction());
        }
      }
    }
    LivingEntity closest = null;
    Vec3 contact = null;
    Vec3 center = null;
    var part = -1;
    // Starting at the wall fraction means a target counts only if the sphere reaches it before any
    // block.
    var best = wallTime;
    for (final var target : m_9236_().m_6443_(LivingEntity.class,
        new AABB(from, to).m_82400_(12.0D), owner::validTarget)) {
      final var volumes = target instanceof CombatBody body
          ? body.poseVolumes(0.0F)
          : CombatVolume.optionalBox(target.m_20191_()).map(List::of).orElseGet(List::of);
      for (final var volume : volumes) {
        final var hit = volume.sweepSphere(from, to, PrimordialScale.BOLT_RADIUS);
        if (hit.isEmpty() || hit.get().fraction() >= best) {
          continue;
        }
        best = hit.get().fraction();
        closest = target;
        contact = hit.get().point();
        center = hit.get().center();
        part = volume.part();
      }
    }
    if (closest != null) {
      final var source = m_269291_().m_269299_(this, owner);
      final var hit = closest instanceof CombatBody body
          ? body.hurtContact(source, damage, part, contact)
          : closest.m_6469_(source, damage);
      if (hit) {
        // Riding feedback and Bloodblight apply only when the damage call reports a hit, but the
        // bolt bursts either way.
        owner.riding.projectileHit();
        PrimordialBloodblight.apply(closest, owner);
      }
      // The bolt stops where the sphere's centre was at contact, not at the surface point.
      m_146884_(center);
      burst();
    } else if (Double.isFinite(wallTime)) {
      // A wall fraction of 0.25 places the bolt a quarter of the way along this tick's step.
      m_146884_(from.m_165921_(to, wallTime));
      burst();
    } else {
      m_146884_(to);
    }
  }

  private void burst() {
    f_19804_.m_135381_(IMPACT, true);
    f_19804_.m_135381_(EFFECT_START, m_9236_().m_46467_());
    m_20256_(Vec3.f_82478_);
    // Setting this flag after zeroing velocity makes the server send the stopped motion to
    // clients.
    f_19812_ = true;
  }

  @Override
  protected void m_7380_(final CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128350_("Damage", damage);
    tag.m_128405_("Lifetime", f_19797_);
    tag.m_128405_("SourceGeneration", sourceGeneration);
    tag.m_128379_("Impact", impacted());
    tag.m_128379_("Nova", nova());
    // Storing age instead of the start time keeps bursts correct when the world's game time
    // differs on reload.
    tag.m_128350_("EffectAge", effectAge(0.0F));
  }

  @Override
  protected void m_7378_(final CompoundTag tag) {
    super.m_7378_(tag);
    // NOVA is read first so the damage line can tell a nova bolt (damage 0) from a normal one
    // (clamped to 1–100).
    f_19804_.m_135381_(NOVA, tag.m_128471_("Nova"));
    damage = nova() ? 0.0F : Math.max(1.0F, Math.min(100.0F, tag.m_128457_("Damage")));
    f_19797_ = Math.max(0, tag.m_128451_("Lifetime"));
    sourceGeneration = tag.m_128451_("SourceGeneration");
    f_19804_.m_135381_(IMPACT, tag.m_128471_("Impact"));
    final var age = tag.m_128457_("EffectAge");
    // The start is rebuilt from the saved age clamped to 0–80, with non-finite ages read as 80:
    // age 5 gives a start 5 ticks before now.
    f_19804_.m_135381_(EFFECT_START, m_9236_().m_46467_()
        - (long) Math.max(0.0F, Math.min(80.0F, Float.isFinite(age) ? age : 80.0F)));
    if (impacted() || nova()) {
      m_20256_(Vec3.f_82478_);
    }
  }
}
