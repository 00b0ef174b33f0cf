package dev.mhr.creature.valstrax.assault;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.combat.MonsterRage;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.valstrax.ValstraxDefaults;
import dev.mhr.creature.valstrax.audio.ValstraxSoundTimeline;
import dev.mhr.creature.valstrax.audio.ValstraxSounds;
import dev.mhr.creature.valstrax.combat.ValstraxAttackDamage;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxEnergyCollision;
import dev.mhr.creature.valstrax.combat.ValstraxHitReactions;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxPartState;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.summoning.ValstraxSummoning;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.RideControllers;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Single-entity cinematic sky assault. */
public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider,
		CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host,
		CreatureSoundAttachment {

	private static final EntityDataAccessor<Integer> PREVIOUS = SynchedEntityData.m_135353_(
			ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(
			ValstraxAssaultEntity.class, EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Integer> PREVIOUS_AGE = SynchedEntityData.m_135353_(
			ValstraxAssaultEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> ELEVATION = SynchedEntityData.m_135353_(
			ValstraxAssaultEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(
			ValstraxAssaultEntity.class, EntityDataSerializers.f_135042_);

	public final ValstraxRide ride = new ValstraxRide(this);

	private UUID ownerId;
	private UUID targetId;
	private boolean summoned;
	private boolean newArrival;
	private boolean impactDelivered;
	private Vec3 home = Vec3.f_82478_;
	private Vec3 sky = Vec3.f_82478_;
	private Vec3 phaseFrom = Vec3.f_82478_;
	private Vec3 impact = Vec3.f_82478_;
	private long nextAssault;
	/**
	 * Starts just below zero so that on the first tick a timed cue starting at 0.0 still satisfies
	 * start > soundSeconds and fires.
	 */
	private float soundSeconds = -1.0f / 1000.0f;
	private int groundCooldown = 20;
	private int evadeCooldown;
	private Vec3 processedRoot = Vec3.f_82478_;
	private final Deque<Integer> moveQueue = new ArrayDeque<>();
	private int intakeCooldown = 800;
	private int rageTicks;
	private ValstraxDragonEnergy activeLaser;
	private int roarCooldown;
	private int staggerGrace;
	private boolean flashOwned;
	private final ValstraxPoseController poses = new ValstraxPoseController(FEET);
	private final Set<UUID> hit = new HashSet<>();
	private final Deque<Vec3> visualTrail = new ArrayDeque<>();
	private Stage trailStage = Stage.IDLE;
	private final ValstraxPartState partState = new ValstraxPartState();

	private void tickBehavior() {
		// Sounds keep ticking through the death stage until DEATH.ticks has elapsed.
		if (!this.m_9236_().f_46443_ && (this.m_6084_() || this.stage() == Stage.DEATH
				&& this.stageAge(0.0f) <= Stage.DEATH.ticks)) this.tickSourceSounds();
		// The client only maintains the visual trail. All behaviour below runs on the server.
		if (this.m_9236_().f_46443_) {
			// A fresh dive owns its own vapor. Never stretch the previous ballistic sample into it.
			Stage current = this.stage();
			if (current == Stage.DIVE && this.trailStage != Stage.DIVE) this.visualTrail.clear();
			if (this.m_6084_() && (current == Stage.ASCENT || current == Stage.CIRCLE
					|| current == Stage.DIVE)) {
				Vec3 point = this.geometryOrigin(0.0f);
				// A jump of more than 32 blocks, such as a teleport, starts a new trail instead of
				// drawing a streak.
				if (!this.visualTrail.isEmpty()
						&& this.visualTrail.peekFirst().m_82557_(point) > 32.0 * 32.0)
					this.visualTrail.clear();
				// A point is added only after moving more than about 0.14 blocks (squared 0.02).
				// The trail is capped at 48 points.
				if (this.visualTrail.isEmpty()
						|| this.visualTrail.peekFirst().m_82557_(point) > 0.02)
					this.visualTrail.addFirst(point);
				while (this.visualTrail.size() > 48)
					this.visualTrail.removeLast();
			} else {
				// The trail persists after flight while its fade is still visible.
				if (!this.m_6084_() || this.cometTrailFade(0.0f) <= 0.0f) this.visualTrail.clear();
			}
			this.trailStage = current;
			return;
		}
		if (this.rageTicks > 0 && --this.rageTicks == 0) MonsterRage.finished(this);
		MonsterKnockdown.observeNativeDown(this, this.nativeKnockdownPose());
		if (MonsterKnockdown.protectedFromBuildup(this) || this.staggerGrace > 0) partState.resetStagger();
		if (StatusEngine.controlled(this)) return;
		if (MonsterKnockdown.tick(this)) return;
		// The first flash tick drops queued moves, targets, navigation and any laser. A grounded,
		// non-flying body flinches; otherwise it is knocked down. Targets are cleared again on
		// every flash tick.
		if (HunterToolEffects.activeKind(this) == HunterTools.Kind.FLASH) {
			if (!this.flashOwned) {
				this.flashOwned = true; this.moveQueue.clear(); this.m_6710_(null);
				this.targetId = null; this.m_21573_().m_26573_();
				if (this.activeLaser != null) { this.activeLaser.m_146870_(); this.activeLaser = null; }
				if (!this.flying() && this.m_20096_()) this.change(Stage.FLINCH);
				else this.beginMonsterKnockdown();
			}
			if (!this.available()) this.tickMove();
			this.m_6710_(null); this.targetId = null; this.m_21573_().m_26573_(); return;
		} else if (this.flashOwned) { this.flashOwned = false; this.groundCooldown = 0; }
		if (this.partReaction()) {
			if (this.staggerGrace > 0) this.staggerGrace--;
			this.advancePartReaction(); return;
		}
		if (MonsterTerrainNavigation.active(this)) return;
		this.observeTarget();
		// The intake cooldown only counts down while a ground target exists and no ride, sleep,
		// power or intake stage is active.
		if (this.groundTarget(this.m_5448_()) && !this.ride.controlled() && !this.ride.ready()
				&& this.stage() != Stage.SLEEP && !this.powered() && this.stage() != Stage.INTAKE_START
				&& this.stage() != Stage.INTAKE && this.stage() != Stage.INTAKE_END
				&& this.intakeCooldown > 0) this.intakeCooldown--;
		if (this.roarCooldown > 0) this.roarCooldown--;
		if (this.staggerGrace > 0) this.staggerGrace--;
		if (this.evadeCooldown > 0) this.evadeCooldown--;
		// The ride takes precedence. Any handler returning true ends this tick's behaviour.
		if (this.ride.tick() || !this.m_6084_() || this.tickDeparture() || this.tickGround()) return;
		if (this.jetDemo()) {
			int age = (int) this.stageAge(0.0f); Stage state = this.stage();
			double u = Math.min(1.0, age / (double) state.ticks);
			Vec3 desired = switch (state) {
				// Smoothstep rise to 5 blocks: at u = 0.5 the offset is 5 * 0.25 * 2 = 2.5.
				case JET_START -> this.home.m_82520_(0.0, 5.0 * u * u * (3.0 - 2.0 * u), 0.0);
				case JET_HOLD -> this.home.m_82520_(0.0, 5.0, 0.0);
				// JET_END descends linearly over 28 ticks, whatever the stage length.
				default -> this.home.m_82520_(0.0, 5.0 * (1.0 - Math.min(1.0, age / 28.0)), 0.0);
			};
			if (this.flightMove(desired) && age >= state.ticks) this.changeContinuous(state == Stage.JET_START
					? Stage.JET_HOLD : state == Stage.JET_HOLD ? Stage.JET_END : Stage.IDLE);
			return;
		}
		LivingEntity target = this.victim();
		// Once diving or after impact, the assault carries on even if the target is lost.
		if (!this.impactDelivered && this.stage() != Stage.DIVE && !this.valid(target)) { this.abortAssault(); return; }
		int age = (int) this.stageAge(0.0f); Stage state = this.stage();
		Vec3 desired = this.m_20182_();
		double u = Math.min(1.0, age / (double) Math.max(1, state.ticks));
		switch (state) {
			case TAKEOFF -> {
				if (target != null) this.face(target.m_20182_());
				// Lift stays zero until tick 44, then rises quadratically: at tick 54 lift is 5,
				// so the body is 12.5 blocks above phaseFrom.
				double lift = Math.max(0.0, (age - 44) / 2.0);
				desired = this.phaseFrom.m_82520_(0.0, 0.5 * lift * lift, 0.0);
				// TAKEOFF hands off here rather than in the shared switch below, so its case there
				// is empty.
				if (age >= state.ticks) {
					if (!this.flightMove(desired)) return;
					this.changeContinuous(Stage.CLIMB);
					return;
				}
			}
			case CLIMB -> {
				if (target != null) this.face(target.m_20182_());
				desired = this.phaseFrom.m_82520_(0.0, 8.0 * u * u, 0.0);
			}
			// Ends 18 blocks along X from sky, the orbit point at angle zero, so CIRCLE can begin
			// without a jump when its angle starts at zero.
			case ASCENT -> desired = this.phaseFrom.m_165921_(this.sky.m_82520_(18.0, 0.0, 0.0), u);
			case CIRCLE -> {
				double a = this.orbitTravel(age) * Math.PI;
				desired = this.sky.m_82520_(18.0 * Math.cos(a), 0.0, 18.0 * Math.sin(a));
			}
			case DIVE -> desired = this.phaseFrom.m_165921_(this.impact, diveTravel(u));
			case SKY_WAIT -> { desired = this.phaseFrom; if (target != null) this.face(target.m_20182_()); }
			case RECOVER -> {
				Vector3f recoveryTravel = ValstraxAssaultRig.INSTANCE.rootTravel(this.activeClip(),
						this.activeSeconds(0.0f));
				Vec3 recoveryRoot = new Vec3(recoveryTravel.x, recoveryTravel.y, recoveryTravel.z);
				// Only the change in the clip's root travel since the last tick is applied.
				// processedRoot holds what has already been moved, and the vertical part is
				// dropped before rotating by yaw.
				Vec3 recoveryDelta = recoveryRoot.m_82546_(this.processedRoot);
				this.processedRoot = recoveryRoot;
				ValstraxAssaultRig.world(this.m_146908_()).transformDirection(recoveryTravel.set(
						(float) recoveryDelta.f_82479_, 0.0f, (float) recoveryDelta.f_82481_));
				// move() collides with blocks, unlike the setPos used by flightMove, so recovery
				// slides along terrain.
				this.m_6478_(MoverType.SELF, new Vec3(recoveryTravel.x, 0.0, recoveryTravel.z));
				if (age >= state.ticks) {
					// 900 ticks is 45 seconds at 20 ticks per second.
					this.nextAssault = this.m_9236_().m_46467_() + 900L;
					this.summoned = false; this.newArrival = false; this.ownerId = null;
					this.m_6710_(this.victim()); this.change(Stage.IDLE);
				}
				return;
			}
			default -> { }
		}
		Vec3 before = this.m_20182_();
		if (this.flightMove(desired)) {
			if (state == Stage.DIVE) this.sweepDamage(before, desired);
			// Faces one step further along the current motion, desired + (desired - before). The
			// listed stages set their own facing or keep it.
			if (state != Stage.SKY_WAIT && state != Stage.TAKEOFF && state != Stage.CLIMB
					&& state != Stage.DIVE && state != Stage.ASCENT) this.face(desired.m_82549_(desired.m_82546_(before)));
			if (age >= state.ticks) {
				switch (state) {
					case TAKEOFF -> { }
					case CLIMB -> this.changeContinuous(Stage.ASCENT);
					case ASCENT -> this.changeContinuous(Stage.CIRCLE);
					case CIRCLE -> this.changeContinuous(Stage.SKY_WAIT);
					case SKY_WAIT -> {
						this.impact = target.m_20182_();
						// Abort if the impact point is more than 96 blocks from home or the path
						// to it is blocked.
						if (this.impact.m_82557_(this.home) > 96.0 * 96.0
								|| !this.clear(this.m_20182_(), this.impact)) { this.abortAssault(); return; }
						this.syncImpact();
						this.face(this.impact); this.changeContinuous(Stage.DIVE);
					}
					case DIVE -> { this.deliverImpact(); this.changeContinuous(Stage.RECOVER); }
					default -> { }
				}
			}
		}
	}

	/** Travel of the current dive, or of a damaging rush move; zero otherwise. */
	public Vec3 chargeTravel() {
		CompoundTag action = this.f_19804_.m_135370_(ACTION);
		// A dive's travel runs from the stored dive start to the impact point.
		if (this.stage() == Stage.DIVE && action.m_128441_("AssaultDiveFrom"))
			return this.impactPosition().m_82546_(vector(action, "AssaultDiveFrom"));
		ValstraxMoves.Phase phase = this.movePhase();
		return this.stage() == Stage.ACTION && phase != null && "rush".equals(phase.effect()) && phase.damage() > 0.0f
				? vector(action, "ChargeTravel") : Vec3.f_82478_;
	}

	private boolean flightMove(Vec3 to) {
		if (!this.clear(this.m_20182_(), to)) { this.abortAssault(); return false; }
		this.m_146884_(to); this.m_20256_(Vec3.f_82478_); return true;
	}

	/**
	 * Projects p onto segment ab, clamped to its ends. A degenerate segment measures to a.
	 * Example: p = (1,1,0), a = origin, b = (2,0,0) gives t = 0.5 and a result of 1.
	 */
	public static double distanceToSegmentSquared(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.m_82546_(a); double axis = ab.m_82556_();
		double t = axis < 1.0e-10 ? 0.0
				: Math.max(0.0, Math.min(1.0, p.m_82546_(a).m_82526_(ab) / axis));
		return p.m_82557_(a.m_82549_(ab.m_82490_(t)));
	}

	/**
	 * Excludes self, allies, dead entities, spectators and creative players. A summoned body may
	 * only hit what its owner may hit.
	 */
	private boolean mayDamage(LivingEntity e) {
		if (e == this || this.m_20363_(e) || this.m_7307_(e) || !e.m_6084_() || e.m_5833_()
				|| e instanceof Player p && p.m_7500_()) return false;
		if (this.summoned && !ValstraxSummoning.mayHit((ServerLevel) this.m_9236_(), this.ownerId, e)) return false;
		// While a player rides, other players are hit only where the rider may hit them.
		return !(RideAttachments.rider(this) instanceof ServerPlayer rider)
				|| !(e instanceof Player) || ValstraxSummoning.mayHit(
				(ServerLevel) this.m_9236_(), rider.m_20148_(), e);
	}

	public boolean canDamageWithEnergy(LivingEntity e) { return this.mayDamage(e); }

	private void damage(LivingEntity e, float amount, Vec3 origin) { this.damage(e, amount, origin, null); }

	private void damage(LivingEntity e, float amount, Vec3 origin, CombatQueries.Contact contact) {
		// Each entity is hit at most once while its UUID is in hit. It is recorded only when the
		// hurt succeeds, so a rejected hit can land later.
		if (!this.mayDamage(e) || this.hit.contains(e.m_20148_())) return;
		// Health before the hit is passed to successfulAttack.
		float before = e.m_21223_();
		DamageSource source = this.m_269291_().m_269333_(this);
		float scaled = ValstraxDefaults.attack(amount);
		if (contact == null ? e.m_6469_(source, scaled)
				: contact.hurt(e, source, scaled)) {
			this.successfulAttack(e, before);
			this.hit.add(e.m_20148_());
			ValstraxHitReactions.melee(this).apply(e, origin, this); this.ride.dealtDamage();
		}
	}

	private void sweepDamage(Vec3 from, Vec3 to) {
		this.groundStrikeMask(447, ValstraxAttackDamage.body(16));
	}

	/** Lands the comet once: impact sound, ground impact and shell damage inside the impact radius. */
	private void deliverImpact() {
		// The flag is set first, so the impact lands only once even if called again.
		if (this.impactDelivered) return; this.impactDelivered = true;
		// A short ray from 0.15 above to 0.6 below the feet decides whether the impact sound is
		// the ground variant.
		BlockHitResult floor = this.m_9236_().m_45547_(new ClipContext(
				this.m_20182_().m_82520_(0.0, 0.15, 0.0), this.m_20182_().m_82520_(0.0, -0.6, 0.0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		ValstraxSounds.assaultImpact(this, this.m_20182_(), floor.m_6662_() != HitResult.Type.MISS);
		this.groundImpact(this.m_20182_(), ValstraxScale.COMET_IMPACT_RADIUS);
		Vec3 center = this.m_20182_().m_82520_(0.0, 0.08, 0.0);
		double radius = ValstraxScale.COMET_IMPACT_RADIUS;
		for (LivingEntity e : CombatQueries.candidates(this.m_9236_(),
				new AABB(center, center).m_82400_(radius), this::mayDamage)) {
			Optional<CombatQueries.SweepContact> contact = CombatQueries.sweep(e, center, center, radius);
			// Only contacts visible from the impact center are hit.
			if (contact.isPresent() && ValstraxEnergyCollision.visible(this.m_9236_(), this, center,
					contact.get().point())) {
				this.damage(e, ValstraxAttackDamage.shell(5), center, new CombatQueries.Contact(
						contact.get().part(), contact.get().point()));
			}
		}
	}

	public Matrix4f[] poseMatrices(float partial) {
		return this.poses.matrices(this, partial, new ValstraxPoseController.State(
				this.f_19804_.m_135370_(START), this.f_19804_.m_135370_(ELEVATION), this.f_19804_.m_135370_(PREVIOUS),
				this.f_19804_.m_135370_(PREVIOUS_AGE), this.f_19804_.m_135370_(ACTION)));
	}

	@Override public Vec3 soundBonePosition(String bone) {
		int index = ValstraxAssaultRig.INSTANCE.boneIndex(bone);
		Vector3f point = this.poseMatrices(0.0f)[index].getTranslation(new Vector3f());
		// With partial 0 the client lerp yields the previous tick's yaw.
		float yaw = this.m_9236_().f_46443_ ? Mth.m_14189_(0.0f, this.f_19859_, this.m_146908_()) : this.m_146908_();
		ValstraxAssaultRig.world(yaw).transformPosition(point);
		return this.geometryOrigin(0.0f).m_82520_(point.x, point.y, point.z);
	}

	static boolean groundedRecovery(Stage s) {
		return s == Stage.INTAKE_FAIL || s == Stage.DOWN || s == Stage.DOWN_WAIT || s == Stage.GET_UP
				|| s == Stage.FALL_START || s == Stage.FALL_TURN || s == Stage.FALL_LOOP || s == Stage.FALL_LAND;
	}

	/**
	 * Converts a stage's tick age into clip seconds. Stages at or after DOWN in enum order (except
	 * DOWN_WAIT and INTAKE), ground attacks and the listed flight stages stretch their whole tick
	 * length over the clip, so a 40-tick stage on a 2.5 s clip at tick 20 reads 1.25 s. Everything
	 * else runs at real time, ticks / 20. Reordering Stage constants changes which branch applies.
	 */
	static float clipSeconds(Stage stage, float ticks) {
		return stage.ordinal() >= Stage.DOWN.ordinal() && stage.ticks > 0
				&& stage != Stage.DOWN_WAIT && stage != Stage.INTAKE
				? ticks / stage.ticks * ValstraxAssaultRig.INSTANCE.duration(stage.clip)
				: groundAttack(stage) ? ticks / Math.max(1, stage.ticks) * ValstraxAssaultRig.INSTANCE.duration(stage.clip)
				: switch (stage) {
					case RECOVER, TAKEOFF, CLIMB, JET_START, JET_END ->
							ticks / Math.max(1, stage.ticks) * ValstraxAssaultRig.INSTANCE.duration(stage.clip);
					default -> ticks / 20.0f;
				};
	}

	public String sourceSoundMotion() { return ValstraxAssaultRig.INSTANCE.source(this.activeClip()); }
	public float sourceSoundSeconds(float partial) { return this.activeSeconds(partial); }
	public boolean sourceSoundLooping() {
		return ValstraxAssaultRig.INSTANCE.nativeRig().clip(this.activeClip()).loop()
				|| this.movePhase() != null && this.movePhase().loop();
	}

	/** Counter bumped by every audio reset. */
	public long audioGeneration() { return this.f_19804_.m_135370_(ACTION).m_128454_("AudioGeneration"); }

	/**
	 * The tag is copied and set again because changing the stored tag in place would not register
	 * as a change for syncing.
	 */
	private void resetAudio() {
		CreatureSoundNetwork.reset(this, true);
		CompoundTag animation = this.f_19804_.m_135370_(ACTION).m_6426_();
		animation.m_128356_("AudioGeneration", this.audioGeneration() + 1L);
		this.f_19804_.m_135381_(ACTION, animation);
	}

	public long actionGeneration() { return this.f_19804_.m_135370_(ACTION).m_128454_("Generation"); }

	private void tickSourceSounds() {
		if (this.reviewFrozen()) return;
		String source = this.sourceSoundMotion(); float now = this.sourceSoundSeconds(0.0f);
		ValstraxSoundTimeline timeline = ValstraxSounds.TIMELINE;
		if (!source.isEmpty()) {
			float duration = ValstraxAssaultRig.INSTANCE.duration(this.activeClip());
			boolean loop = this.sourceSoundLooping();
			for (ValstraxSoundTimeline.Fired event : timeline.crossed(source, this.soundSeconds, now,
					duration, loop)) this.playSourceCue(event.cue());
			// Timed spot cues fire when their start falls inside this tick's window.
			for (ValstraxSoundTimeline.Cue cue : timeline.cues(source)) {
				if (cue.kind() == ValstraxSoundTimeline.Kind.TIMED && "Spot".equals(cue.timedType())
						&& cue.start() > this.soundSeconds && cue.start() <= now) this.playSourceCue(cue);
			}
		}
		this.soundSeconds = now;
	}

	private void playSourceCue(ValstraxSoundTimeline.Cue cue) {
		// Cues with this trigger id are never played. Recovery cues play at volume 4, all others
		// at 2.
		if (cue.trigger() != 2679301587L) ValstraxSounds.nativeCue(this, Long.toString(cue.trigger()),
				this.m_20182_(), this.stage() == Stage.RECOVER ? 4.0f : 2.0f);
	}

	@Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
	public boolean m_6785_(double distance) { return false; }
	/**
	 * Rendered only within 256 blocks.
	 */
	@Override public boolean m_6783_(double distance) { return distance < 256.0 * 256.0; }

	private static void vector(CompoundTag tag, String key, Vec3 v) {
		CompoundTag n = new CompoundTag(); n.m_128347_("X", v.f_82479_); n.m_128347_("Y", v.f_82480_); n.m_128347_("Z", v.f_82481_); tag.m_128365_(key, n);
	}

	/**
	 * A missing key reads as the zero vector, since an absent compound and absent doubles read as
	 * empty and 0.
	 */
	private static Vec3 vector(CompoundTag tag, String key) {
		CompoundTag n = tag.m_128469_(key); return new Vec3(n.m_128459_("X"), n.m_128459_("Y"), n.m_128459_("Z"));
	}
}
