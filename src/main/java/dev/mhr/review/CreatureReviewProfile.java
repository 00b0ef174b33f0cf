package dev.mhr.review;

import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Target-specific optional hooks for a creature review. */
public interface CreatureReviewProfile {
	/** Arena surface a case is set up on. */
	enum Scene { GROUND, WALL, CEILING, SHALLOW_WATER, DEEP_WATER, STEP, FOREST, COAST, LEDGE }
	/** Whether the reviewer only watches or takes part. */
	enum Mode { OBSERVE, PLAYER }
	/** UI grouping of cases; profiles choose the group for each case. */
	enum Group {
		COMBAT("自然实战"), MOVES("独立招式"), POWERED_MOVES("强化招式"), DERIVATIONS("条件派生"),
		STATUS("异常／陷阱"), REACTIONS("受击／死亡"), ENVIRONMENT("环境"), STATES("形态／状态"), RIDE("御龙"), GENERAL("其他");
		public final String title; Group(String title) { this.title = title; }
	}
	/** A review case; only a non-negative {@code duration} can freeze. */
	record Case(String id, String title, Scene scene, Mode mode, float duration, float impact) {
		/**
		 * Negative durations mark a case that can never freeze. The feedback profiles pass -1 for
		 * every case. Zero still counts as freezable.
		 */
		public boolean canFreeze() { return duration >= 0; }
	}
	/** Per-case arena dimensions, checked against fixed bounds. */
	record Arena(int radius, int ceilingHeight, int clearanceHeight) {
		/**
		 * Uses the minimum clearance of 29, so only radius and ceiling can fail the bounds check.
		 */
		public Arena(int radius, int ceilingHeight) { this(radius, ceilingHeight, 29); }
		public Arena(int radius, int ceilingHeight, int clearanceHeight) {
			// The bounds are inclusive: radius 12–48, ceiling 6–24, clearance 29–112. Any value
			// outside throws before a field is assigned, so every Arena holds in-range dimensions.
			if (radius < 12 || radius > 48 || ceilingHeight < 6 || ceilingHeight > 24
					|| clearanceHeight < 29 || clearanceHeight > 112)
				throw new IllegalArgumentException("Review arena dimensions out of bounds");
			this.radius = radius;
			this.ceilingHeight = ceilingHeight;
			this.clearanceHeight = clearanceHeight;
		}
	}
	/**
	 * TargetProfile builds its case list by matching entry profile strings against this id, so the
	 * two must agree.
	 */
	String id();
	String title();
	List<Case> cases();
	Mob spawn(ServerLevel level);
	/** Group a case is listed under. */
	default Group group(Case test) { return Group.GENERAL; }
	/**
	 * Empty string when a profile has no extra text for the case.
	 */
	default String detail(Case test) { return ""; }
	/** Villager target by default. */
	default LivingEntity createTarget(ServerLevel level, Case test) { return Objects.requireNonNull(EntityType.f_20492_.m_20615_(level)); }
	/** Whether the target floats rather than standing on the floor. */
	default boolean floatingTarget(Case test) { return true; }
	/** Whether replaying a case keeps the player's current view. */
	default boolean preserveViewOnReplay() { return false; }
	/** Adjusts the spawned target for a case. */
	default void configureTarget(LivingEntity target, Case test) {}
	/** Arena for a case. */
	default Arena arena(Case test) { return new Arena(20, 14); }
	/** Prepares the session for a case. */
	default void prepare(CreatureReview.Session session) {}
	/** Whether the session is ready to start. */
	default boolean ready(CreatureReview.Session session) { return true; }
	/** Target position; 7 blocks along +Z from the origin by default. */
	default Vec3 targetPosition(CreatureReview.Session session) { return session.origin().m_82520_(0, 0, 7); }
	/** Starts the selected case. */
	void start(CreatureReview.Session session);
	/** Per-tick hook for the running case. */
	default void tick(CreatureReview.Session session) {}
	/** Stops the actor's case-driven behaviour. */
	void cancel(Mob actor);
}
