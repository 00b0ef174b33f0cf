/*
 * Exposes a ridden monster's riding state to the rest of the code. Implementations supply gesture,
 * gauge, evade, mount and wire geometry. Default methods derive the launch, wall recovery and
 * punisher checks from these values. Camera height and distance defer to RideCameras.
 */
package dev.mhr.hunting;

import dev.mhr.wirebug.Wirebugs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public interface RideController {
	LivingEntity entity();

	boolean controlled();

	boolean ready();

	boolean interact(ServerPlayer rider);

	default boolean tryReadyFromLaunch(LivingEntity attacker) {
		return ready();
	}

	default boolean tryReadyFromSpider() {
		return false;
	}

	/** Controlled and in the launch gesture. */
	default boolean launching() {
		return controlled() && gesture() == 8;
	}

	/** Sends input 6 for the controlling rider to end the launch. */
	default void endLaunchContact() {
		if (entity().m_146895_() instanceof ServerPlayer rider)
			input(rider, 6, 0, 0, entity().m_146908_(), false);
	}

	void input(ServerPlayer rider, int action, float forward, float sideways, float yaw, boolean jumping);

	/**
	 * At a full gauge of 100 or more, the fill shows remaining punisher time out of 200 ticks, so
	 * 100 ticks shows 0.5. Below that, a gauge of 40 shows 0.4.
	 */
	default float gaugeFill() {
		if (gauge() >= 100)
			return punisherTicks() / 200f;
		return gauge() / 100f;
	}

	/** The rider's wirebug slot count, or 2 without a player rider. */
	default int evadeCapacity() {
		return entity().m_146895_() instanceof Player player ? Wirebugs.state(player).slots() : 2;
	}

	default boolean wallRecoveryLocked() {
		return true;
	}

	default int wallHits() {
		return 0;
	}

	/**
	 * Stays false unless wallRecoveryLocked is overridden. Beyond that it also needs control, an
	 * open recovery window, fewer than 3 wall hits and a spare evade.
	 */
	default boolean canRecoverFromWall() {
		return controlled() && recoveryWindow() > 0 && !wallRecoveryLocked() && wallHits() < 3 && evadeStock() > 0;
	}

	default int punisherTicks() {
		return RideRules.punisherTicks(entity());
	}

	default boolean punishing() {
		return false;
	}

	default boolean punisherAvailable() {
		return controlled() && !punishing() && gauge() >= 100 && punisherTicks() > 0;
	}

	default int cameraStance() {
		return 0;
	}

	int gesture();

	float gestureTime(float partial);

	int gestureLength();

	int gauge();

	int evadeStock();

	int recoveryWindow();

	boolean moving();

	float mountProgress(float partial);

	Vec3 riderPosition(float partial);

	/**
	 * Counts as mounting until the progress at partial 0 reaches 1.
	 */
	default boolean mounting() {
		return mountProgress(0) < 1;
	}

	default boolean starting() {
		return mounting();
	}

	default boolean evading() {
		return false;
	}

	float steering();

	int time();

	default double cameraHeight() {
		return RideCameras.height(this);
	}

	default double cameraDistance() {
		return RideCameras.distance(this);
	}

	default Vec3 cameraOffset(float partial) {
		return Vec3.f_82478_;
	}

	Vec3 wireAnchor(int wire, int readiness, float partial);

	Vec3 bindingPoint(int point, float arc, float partial);

	default float bindingFade(float partial) {
		return 1;
	}
}
