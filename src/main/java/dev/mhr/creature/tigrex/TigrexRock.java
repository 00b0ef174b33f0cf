/*
 * A thrown rock that flies along an arc and hits blocks, ordinary living entities and multi-part
 * CombatBody entities. On each step sweptHit finds the nearest contact along this step's motion
 * and the matching hit handler deals 10 damage or ends the rock. Then the step adds the motion to
 * the position and lowers its vertical part by GRAVITY. The static reaches runs the same sweep on
 * a probe, so an aiming check follows the same path as a real throw. sweptHit stores a body-part
 * contact in bodyContact and bodyTarget, and hurtTarget reads them right after, so the two must
 * run within the same step.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.combat.AttackReactions;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.rig.CombatRigPart;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class TigrexRock extends Projectile {
   public static final double SOURCE_TO_BLOCK = 0.9861735307569086D * TigrexEntity.WORLD_RATIO;
   /**
    * SPEED, LIFT and GRAVITY are per-step values: each step moves by the current motion, and
    * GRAVITY is taken from its y part after the move.
    */
   static final double SPEED = 1.479260296135363D * TigrexEntity.WORLD_RATIO;
   static final double LIFT = 0.24654338268922715D * TigrexEntity.WORLD_RATIO;
   static final double GRAVITY = 0.029585205922707258D * TigrexEntity.WORLD_RATIO;
   /**
    * Set only by sweptHit when the nearest contact is a CombatBody part; hurtTarget uses it only
    * if bodyTarget matches the hit entity's m_19879_ id, and -1 means no body contact.
    */
   private CombatQueries.Contact bodyContact;
   private int bodyTarget = -1;
   private int life;
   private long attackSequence;

   void attackSequence(long sequence) { this.attackSequence = sequence; }
   public long attackSequence() { return this.attackSequence; }

   public TigrexRock(EntityType<? extends TigrexRock> type, Level level) { super(type, level); }
   @Override protected void m_8097_() {}
   @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

   @Override
   public void m_8119_() {
      super.m_8119_();
      // When f_46443_ is false, the rock ends once life exceeds 200, that is on its 201st step, or
      // when its owner is null or fails m_6084_.
      if (!this.m_9236_().f_46443_ && (++this.life > 200 || this.m_19749_() == null || !this.m_19749_().m_6084_()))
         this.m_146870_();
      else {
         Vec3 velocity = this.m_20184_();
         HitResult hit = sweptHit(velocity);
         // A non-miss hit goes to its handler first; if the handler ended the rock (m_213877_),
         // the rock must not move or take gravity afterwards.
         if (hit.m_6662_() != HitResult.Type.MISS) { this.m_6532_(hit); if (this.m_213877_()) return; }
         // Position advances by the same motion that was swept, and only then is GRAVITY
         // subtracted, so each sweep covers exactly the segment that is flown.
         this.m_146884_(this.m_20182_().m_82549_(velocity));
         this.m_20256_(velocity.m_82520_(0.0D, -GRAVITY, 0.0D));
      }
   }

   static boolean reaches(TigrexEntity actor, LivingEntity target, Vec3 mouth, float facingYaw) {
      // The probe is built from the rock entity type; if creation yields null, the check answers
      // false.
      TigrexRock probe = TigrexModule.ROCK.get().m_20615_(actor.m_9236_());
      if (probe == null) return false;
      // Making the actor the owner lets m_5603_ skip the actor and the entities it relates to
      // during the probe sweep.
      probe.m_5602_(actor);
      // Three throws are tried, straight and 18 degrees to either side of facingYaw, each from the
      // mouth with fresh motion; any one that reaches the target is enough.
      for (float offset : new float[] { -18.0F, 0.0F, 18.0F }) {
         probe.m_146884_(mouth);
         Vec3 motion = Vec3.m_82498_(0.0F, facingYaw + offset).m_82490_(SPEED).m_82520_(0.0D, LIFT, 0.0D);
         // Each path runs at most 35 steps and stops at the first non-miss that is not the target,
         // such as a wall or another creature.
         for (int tick = 0; tick < 35; tick++) {
            HitResult candidate = probe.sweptHit(motion);
            if (candidate instanceof EntityHitResult entity && entity.m_82443_() == target) return true;
            if (candidate.m_6662_() != HitResult.Type.MISS) break;
            probe.m_146884_(probe.m_20182_().m_82549_(motion));
            motion = motion.m_82520_(0.0D, -GRAVITY, 0.0D);
         }
      }
      return false;
   }

   private HitResult sweptHit(Vec3 motion) {
      // Cleared on every sweep so that a contact from an earlier step never applies to a later
      // hit.
      this.bodyContact = null;
      this.bodyTarget = -1;
      Vec3 start = this.m_20182_();
      Vec3 end = start.m_82549_(motion);
      double best = Double.POSITIVE_INFINITY;
      // Fallback result at the segment end; it stays the answer only when no box is hit on the
      // way.
      HitResult nearest = BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274446_(end));
      // The search box is the current box stretched along the motion and grown by 1.7, 1.6 and
      // 1.7, which covers the 1.1, 1.57 and 0.39 inflation used below.
      AABB sweep = this.m_20191_().m_82369_(motion).m_82377_(1.7D, 1.6D, 1.7D);
      // Block and entity boxes are inflated by the rock's size so the path can be traced as a point.
      for (VoxelShape shape : this.m_9236_().m_186434_(this, sweep)) for (AABB boxPart : shape.m_83299_()) {
         AABB expanded = new AABB(boxPart.f_82288_ - 1.1D, boxPart.f_82289_ - 1.57D, boxPart.f_82290_ - 1.1D, boxPart.f_82291_ + 1.1D, boxPart.f_82292_ + 0.39D, boxPart.f_82293_ + 1.1D);
         // If start already lies inside an inflated box, the hit is at start with distance 0;
         // otherwise the segment is clipped against the box.
         Optional<Vec3> block = expanded.m_82390_(start) ? Optional.of(start) : expanded.m_82371_(start, end);
         // Strict < keeps the first of equal distances, so at a tie blocks win over entities and
         // plain entities win over CombatBody parts, because they are checked in that order.
         if (block.isPresent() && block.get().m_82557_(start) < best) {
            best = block.get().m_82557_(start);
            nearest = new BlockHitResult(block.get(), Direction.UP, BlockPos.m_274446_(boxPart.m_82399_()), false);
         }
      }
      // CombatBody entities are left out here and are tested part by part in the next loop.
      for (Entity candidate : this.m_9236_().m_6249_(this, sweep, entity -> !(entity instanceof CombatBody) && m_5603_(entity))) {
         AABB box = candidate.m_20191_();
         AABB expanded = new AABB(box.f_82288_ - 1.1D, box.f_82289_ - 1.57D, box.f_82290_ - 1.1D, box.f_82291_ + 1.1D, box.f_82292_ + 0.39D, box.f_82293_ + 1.1D);
         Optional<Vec3> point = expanded.m_82390_(start) ? Optional.of(start) : expanded.m_82371_(start, end);
         if (point.isPresent() && point.get().m_82557_(start) < best) { best = point.get().m_82557_(start); nearest = new EntityHitResult(candidate, point.get()); }
      }
      for (LivingEntity candidate : CombatQueries.candidates(this.m_9236_(), sweep, entity -> entity instanceof CombatBody && m_5603_(entity))) {
         // CombatQueries.sweep tests the segment against the body's parts with the same 1.1
         // radius; the contact's center ranks the hit, while its part and point are kept for
         // damage.
         Optional<CombatQueries.SweepContact> found = CombatQueries.sweep(candidate, start, end, 1.1D);
         if (found.isPresent() && start.m_82557_(found.get().center()) < best) {
            CombatQueries.SweepContact contact = found.get(); best = start.m_82557_(contact.center());
            this.bodyContact = new CombatQueries.Contact(contact.part(), contact.point()); this.bodyTarget = candidate.m_19879_();
            nearest = new EntityHitResult(candidate, contact.center());
         }
      }
      return nearest;
   }

   @Override protected boolean m_5603_(Entity target) {
      // Accepts only living entities that pass m_6084_. CombatBody targets pass even when the base
      // check refuses them. Refused are TigrexPart and CombatRigPart pieces, the owner, entities
      // whose m_20202_ is the owner, entities for which the owner's m_7307_ is true, and players
      // with m_7500_ or m_5833_.
      return (target instanceof CombatBody || super.m_5603_(target)) && !(target instanceof TigrexPart) && !(target instanceof CombatRigPart) && target != this.m_19749_() && target.m_20202_() != this.m_19749_() && (this.m_19749_() == null || !this.m_19749_().m_7307_(target)) && target instanceof LivingEntity living && living.m_6084_() && (!(living instanceof Player player) || !player.m_7500_() && !player.m_5833_());
   }

   @Override protected void m_5790_(EntityHitResult hit) {
      if (!this.m_9236_().f_46443_) {
         // A reaction is applied only when the damage call returns true and the owner is living: a
         // Tigrex owner gives the ROCK reaction, any other owner QUICK_FLIGHT.
         if (hit.m_82443_() instanceof LivingEntity living && this.m_19749_() instanceof LivingEntity owner && this.hurtTarget(living, owner)) {
            if (owner instanceof TigrexEntity tigrex) AttackReactions.applyTigrex(TigrexEntity.Action.ROCK, living, this.m_20182_(), tigrex);
            else HitReaction.QUICK_FLIGHT.apply(living, this.m_20182_(), owner);
         }
         // The rock ends on any entity hit, whether or not damage landed.
         this.impact(); this.m_146870_();
      }
   }

   private boolean hurtTarget(LivingEntity target, LivingEntity owner) {
      DamageSource source = this.m_269291_().m_269299_(this, owner); float amount = 10.0F;
      // Damage goes through the stored part contact only when that contact belongs to this target;
      // otherwise the full 10 goes through m_6469_.
      return this.bodyContact != null && this.bodyTarget == target.m_19879_()
         ? this.bodyContact.hurt(target, source, amount) : target.m_6469_(source, amount);
   }

   private void impact() { if (this.m_9236_() instanceof ServerLevel server) server.m_8767_(TigrexModule.DUST.get(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D); }
   /**
    * The rock is moved to the hit point before the dust, so the effect appears at the surface.
    */
   @Override protected void m_8060_(BlockHitResult hit) { if (!this.m_9236_().f_46443_) { this.m_146884_(hit.m_82450_()); this.impact(); this.m_146870_(); } }
   @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("TigrexRockLife", this.life); tag.m_128356_("TigrexAttackSequence", this.attackSequence); }
   /**
    * A negative saved life is clamped to 0, and the 200-step limit continues from the saved count.
    */
   @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.life = Math.max(0, tag.m_128451_("TigrexRockLife")); this.attackSequence = tag.m_128454_("TigrexAttackSequence"); }
}
