/*
 * Projectile whose behaviour comes from a synced mode clamped to 0..3 and, for mine modes, a
 * synced armed flag. On the server each tick ages it, runs an armed mine, and keeps a skimming
 * ball on the ground. It then sweeps the tick's motion and either handles the hit or moves on by
 * its velocity; the client only moves by velocity. Damage goes through hurtTarget, which uses the
 * combat-body contact sweptHit stored when the target matches. Bursts and shattering send event
 * byte 3, which the client turns into arc and flash particles.
 */
package dev.mhr.entity;

import dev.mhr.Mhr;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.ElementDamage;
import dev.mhr.combat.HitReaction;
import dev.mhr.combat.KhezuScale;
import dev.mhr.combat.RiseDamage;
import dev.mhr.combat.SoundCatalog;
import dev.mhr.creature.valstrax.combat.ValstraxEnergyCollision;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.NetworkHooks;

/** Thunder ball: ground roll (0), burst on impact (1), armed mine (2) and
 * slowing anchored mine (3). */
public final class ThunderBallEntity extends Projectile {
	/**
	 * Burst reach, used to grow the candidate box and as the sweep radius.
	 */
	private static final double RADIUS = 2.2;

	/**
	 * Set by sweptHit each tick; bodyTarget -1 means no body contact is stored.
	 */
	private CombatQueries.Contact bodyContact;
	private int bodyTarget = -1;

	/**
	 * Ticks since spawn; 0 also marks the first server tick for the launch sound.
	 */
	private int life;
	private int mineAge;
	/**
	 * True while rolling along a surface after a mode-0 landing.
	 */
	private boolean groundSkimming;
	private static final EntityDataAccessor<Integer> MODE =
			SynchedEntityData.m_135353_(ThunderBallEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Boolean> ARMED =
			SynchedEntityData.m_135353_(ThunderBallEntity.class, EntityDataSerializers.f_135035_);

	public ThunderBallEntity(EntityType<? extends ThunderBallEntity> type, Level level) {
		super(type, level);
		m_20242_(true); // gravity is applied per mode in the tick
	}

	@Override protected void m_8097_() {
		f_19804_.m_135372_(MODE, 0);
		f_19804_.m_135372_(ARMED, false);
	}

	public int mode() { return f_19804_.m_135370_(MODE); }

	/**
	 * Clamps into 0..3, so 7 becomes 3 and -2 becomes 0, including values loaded from NBT.
	 */
	public void setMode(int mode) { f_19804_.m_135381_(MODE, Math.max(0, Math.min(mode, 3))); }

	public boolean armed() { return f_19804_.m_135370_(ARMED); }

	@Override public void m_8119_() {
		super.m_8119_();
		// The client only moves by velocity; hits and state changes happen on the server.
		if (m_9236_().f_46443_) {
			var velocity = m_20184_();
			m_6034_(m_20185_() + velocity.f_82479_, m_20186_() + velocity.f_82480_,
					m_20189_() + velocity.f_82481_);
			return;
		}
		// No launch sound for mode 3 or when the owner is a KhezuEntity.
		if (life == 0 && mode() != 3 && !(m_19749_() instanceof KhezuEntity))
			SoundCatalog.effect(m_9236_(), m_20182_(), "ball_launch", 1.2f);
		// Anchored mines live longer than ordinary balls.
		if (++life > (mode() == 3 ? 180 : 100)) { m_146870_(); return; }
		// Armed mines neither move nor sweep. Life still counts, so a mode-3 mine ends at life 180
		// or mineAge 90, whichever comes first.
		if (armed()) {
			++mineAge;
			if (mode() == 3) {
				// Pulses at ages 1, 16, 31, 46, 61 and 76, giving six pulses before removal at 90.
				// Each pulse applies a 45-tick effect at amplifier 1 to eligible living entities
				// in the grown box.
				if (mineAge % 15 == 1) {
					for (var target : m_9236_().m_6443_(LivingEntity.class,
							m_20191_().m_82377_(KhezuScale.previous(1.3),
									KhezuScale.previous(.2), KhezuScale.previous(1.3)),
							this::eligible)) target.m_147207_(new MobEffectInstance(
									MobEffects.f_19597_, 45, 1),
									m_19749_() instanceof LivingEntity l ? l : null);
				}
				if (mineAge >= 90) m_146870_();
				return;
			}
			// A mode-2 mine bursts 25 ticks after arming.
			if (mineAge >= 25) { burst(); return; }
			return;
		}
		if (groundSkimming) {
			// Probes from 0.65 above to 1.3 below the next position, ignoring fluids. A block hit
			// holds the ball 0.2 above the surface; a miss ends skimming and adds a downward
			// nudge.
			var next = m_20182_().m_82549_(m_20184_());
			var surface = m_9236_().m_45547_(new ClipContext(
					next.m_82520_(0, .65, 0), next.m_82520_(0, -1.3, 0),
					ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, this));
			if (surface.m_6662_() == HitResult.Type.BLOCK)
				m_6034_(m_20185_(), surface.m_82450_().f_82480_ + .20, m_20189_());
			else {
				groundSkimming = false;
				m_20256_(m_20184_().m_82520_(0, -KhezuScale.previous(.12), 0));
			}
		}
		// Only mode 3 gains downward velocity here each tick.
		if (mode() == 3)
			m_20256_(m_20184_().m_82520_(0, -KhezuScale.previous(.025), 0));
		var hit = sweptHit();
		// On a hit the position is not advanced; m_6532_ places the ball.
		if (hit.m_6662_() != HitResult.Type.MISS) { m_6532_(hit); return; }
		var velocity = m_20184_();
		m_6034_(m_20185_() + velocity.f_82479_, m_20186_() + velocity.f_82480_,
				m_20189_() + velocity.f_82481_);
	}

	/** Sweeps this tick's motion against blocks and ordinary entities, then
	 * against combat bodies by their own contact shapes; the nearest hit wins. */
	private HitResult sweptHit() {
		// Cleared first so a contact from an earlier tick cannot be applied.
		bodyContact = null;
		bodyTarget = -1;
		Vec3 from = m_20182_();
		var to = from.m_82549_(m_20184_());
		// The ordinary pass skips CombatBody and PartEntity, which the second pass tests by their
		// own shapes.
		HitResult result = ProjectileUtil.m_278158_(this, entity ->
				!(entity instanceof CombatBody) && !(entity instanceof PartEntity)
				&& m_5603_(entity));
		// Distances are squared; a miss starts at infinity so any body contact can win.
		double best = result.m_6662_() == HitResult.Type.MISS
				? Double.POSITIVE_INFINITY : result.m_82450_().m_82557_(from);
		double radius = m_20205_() * .5;
		for (var target : CombatQueries.candidates(m_9236_(),
				new AABB(from, to).m_82400_(radius),
				candidate -> candidate instanceof CombatBody && eligible(candidate))) {
			var contact = CombatQueries.sweep(target, from, to, radius);
			// A body contact replaces the result only when its centre is nearer than the best so
			// far.
			if (contact.isPresent() && from.m_82557_(contact.get().center()) < best) {
				var selected = contact.get();
				best = from.m_82557_(selected.center());
				bodyContact = new CombatQueries.Contact(selected.part(), selected.point());
				bodyTarget = target.m_19879_();
				result = new EntityHitResult(target, selected.center());
			}
		}
		return result;
	}

	private boolean hurtTarget(LivingEntity target, float amount) {
		var source = ElementDamage.source(m_9236_(), this, m_19749_(), "thunder");
		// Uses the stored part contact only if it belongs to this target; otherwise plain damage.
		return bodyContact != null && bodyTarget == target.m_19879_()
				? bodyContact.hurt(target, source, amount) : target.m_6469_(source, amount);
	}

	/** Shared owner/rider/ally target filter for every ball mode. */
	private boolean eligible(LivingEntity candidate) {
		// Excludes the owner, entities failing validTarget, the owner's allies, entities a Khezu
		// owner treats as riderSafe, and Khezu whose hunt is settled.
		return candidate != m_19749_() && KhezuEntity.validTarget(candidate)
				&& (m_19749_() == null || !m_19749_().m_7307_(candidate))
				&& (!(m_19749_() instanceof KhezuEntity k) || !k.hunt.riderSafe(candidate))
				&& (!(candidate instanceof KhezuEntity other) || !other.hunt.settled());
	}

	@Override protected boolean m_5603_(Entity entity) {
		// Players for whom m_7500_ or m_5833_ holds, other thunder balls and ineligible living
		// entities are never hit; a KhezuPart is judged by its parent.
		if (entity instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
		if (entity instanceof ThunderBallEntity) return false;
		if (entity instanceof KhezuPart part) return eligible((LivingEntity) part.getParent());
		return entity instanceof LivingEntity l && !eligible(l) ? false : super.m_5603_(entity);
	}

	@Override protected void m_5790_(EntityHitResult hit) {
		super.m_5790_(hit);
		if (m_9236_().f_46443_) return;
		// Parts map to their parent so damage and effects land on the body.
		Entity target = hit.m_82443_() instanceof PartEntity<?> part ? part.getParent() : hit.m_82443_();
		if (target instanceof LivingEntity living) {
			var owner = m_19749_() instanceof LivingEntity l ? l : null;
			// The hit credit, paralysis and QUICK_FLIGHT reaction follow only when the damage call
			// succeeds.
			if (hurtTarget(living, RiseDamage.monster(20))) {
				if (owner instanceof KhezuEntity k) k.hunt.landedHit();
				living.m_147207_(new MobEffectInstance(Mhr.PARALYSIS.get(), 35, 0), m_19749_());
				HitReaction.QUICK_FLIGHT.apply(living, m_20182_(), owner);
			}
		}
	}

	@Override protected void m_6532_(HitResult hit) {
		// A rolling ball landing on a top face starts skimming along the ground.
		if (!m_9236_().f_46443_ && mode() == 0
				&& hit instanceof BlockHitResult block
				&& block.m_82434_() == Direction.UP) {
			var velocity = m_20184_();
			m_146884_(hit.m_82450_().m_82520_(0, .2, 0));
			// Near-zero motion skips skimming. Otherwise the motion is flattened and normalized to
			// a fixed speed of KhezuScale.previous(.48).
			if (velocity.m_165925_() > 1.0E-4) {
				m_20256_(velocity.m_82542_(1, 0, 1).m_82541_()
						.m_82490_(KhezuScale.previous(.48)));
				groundSkimming = true;
				return;
			}
		}
		// Non-rolling modes rest 0.1 above the hit point. Mode 1, or mode 2 hitting an entity,
		// bursts at once.
		if (!m_9236_().f_46443_ && mode() != 0) {
			m_146884_(hit.m_82450_().m_82520_(0, .1, 0));
			if ((mode() == 2 || mode() == 3) && hit instanceof BlockHitResult) {
				// Zero velocity plus ARMED stops all movement, since armed mines skip the sweep.
				m_20256_(Vec3.f_82478_);
				f_19804_.m_135381_(ARMED, true);
				if (mode() == 2) SoundCatalog.effect(m_9236_(), m_20182_(), "mine_arm", 1f);
			} else if (mode() == 3) {
				// Direct hit before anchoring: slow and damage the target, then pop.
				if (hit instanceof EntityHitResult struck
						&& struck.m_82443_() instanceof LivingEntity direct) {
					direct.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1),
							m_19749_() instanceof LivingEntity l ? l : null);
					hurtTarget(direct, RiseDamage.monster(25));
				}
				// Event 4 falls to the superclass handler rather than the particle burst.
				m_9236_().m_7605_(this, (byte) 4);
				m_146870_();
			} else burst();
		} else {
			// Reached by mode 0 hitting an entity, a non-top face, or a top face without motion:
			// sound, default hit handling, then event 3 and removal.
			if (!m_9236_().f_46443_) SoundCatalog.effect(m_9236_(), m_20182_(), "ball_hit", 1.5f);
			super.m_6532_(hit);
			if (!m_9236_().f_46443_) { m_9236_().m_7605_(this, (byte) 3); m_146870_(); }
		}
	}

	/**
	 * Damages every eligible candidate whose contact point is visible from the ball, for
	 * RiseDamage.monster(60). Each success adds paralysis and a FLIGHT reaction; then event 3 is
	 * sent and the ball despawns.
	 */
	private void burst() {
		SoundCatalog.effect(m_9236_(), m_20182_(), "mine_burst", 2f);
		var owner = m_19749_() instanceof LivingEntity l ? l : null;
		for (var target : CombatQueries.candidates(m_9236_(), m_20191_().m_82400_(RADIUS), this::eligible)) {
			// Equal start and end turn the sweep into a sphere test of RADIUS.
			var contact = CombatQueries.sweep(target, m_20182_(), m_20182_(), RADIUS);
			if (contact.isPresent()
					&& ValstraxEnergyCollision.visible(m_9236_(), this, m_20182_(), contact.get().point())
					&& contact.get().hurt(target, ElementDamage.source(m_9236_(), this, owner, "thunder"), RiseDamage.monster(60))) {
				if (owner instanceof KhezuEntity k) k.hunt.landedHit();
				target.m_147207_(new MobEffectInstance(
						Mhr.PARALYSIS.get(), 35), owner);
				HitReaction.FLIGHT.apply(target, m_20182_(), owner);
			}
		}
		m_9236_().m_7605_(this, (byte) 3);
		m_146870_();
	}

	@Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
	@Override public void m_7822_(byte id) {
		if (id == 3) {
			// Ten arc particles spread within 0.75 horizontally and up to 1 upward, plus one flash
			// 0.3 up.
			for (int particle = 0; particle < 10; ++particle)
				m_9236_().m_7106_(Mhr.ARC.get(),
						m_20185_() + (f_19796_.m_188500_() - .5) * 1.5,
						m_20186_() + f_19796_.m_188500_(),
						m_20189_() + (f_19796_.m_188500_() - .5) * 1.5,
						.7, 0, 0);
			m_9236_().m_7106_(Mhr.FLASH.get(), m_20185_(),
					m_20186_() + .3, m_20189_(), 1.5, 0, 0);
		} else super.m_7822_(id);
	}
	@Override protected void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("GroundSkimming", groundSkimming);
		tag.m_128405_("Life", life);
		tag.m_128405_("Mode", mode());
		// Mode and ARMED live in synced data, so they are written explicitly beside the
		// server-only counters.
		tag.m_128379_("Armed", f_19804_.m_135370_(ARMED));
		tag.m_128405_("MineAge", mineAge);
	}
	@Override protected void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		groundSkimming = tag.m_128471_("GroundSkimming"); life = tag.m_128451_("Life"); setMode(tag.m_128451_("Mode"));
		f_19804_.m_135381_(ARMED, tag.m_128471_("Armed")); mineAge = tag.m_128451_("MineAge");
	}
}
