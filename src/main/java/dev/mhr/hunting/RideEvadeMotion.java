/*
 * choose maps stick input to one of four evade actions plus an exact heading. begin or beginNative
 * then binds a displacement curve and a scale. Each tick, advance takes the running action name
 * and returns the horizontal step since the previous call, turned toward that heading. A name
 * mismatch or clear ends the motion, after which advance returns zero.
 */
package dev.mhr.hunting;

import org.joml.Vector3f;

/** Planar motion of a riding evade, driven by a sampled curve. */
public final class RideEvadeMotion {
	private String action;
	private float heading;
	private float duration;
	/**
	 * The curve time already consumed; advance never moves it backward.
	 */
	private float previous;
	private double scale;
	private Curve curve;
	private boolean looping;

	/** Displacement between two times. */
	@FunctionalInterface
	public interface Curve {
		Vector3f delta(float start, float end);
	}

	public record Choice(String action, float heading) {}

	/**
	 * Folds an angle into [-180, 180): 540 becomes -180 and -190 becomes 170, because the Java
	 * remainder keeps the sign.
	 */
	private static double wrap(double degrees) {
		degrees %= 360;
		return degrees >= 180 ? degrees - 360 : degrees < -180 ? degrees + 360 : degrees;
	}

	/**
	 * Picks the front, left, right or back evade nearest the camera-relative input,
	 * measured against the body yaw. Without input the evade goes back.
	 */
	public static Choice choose(float playerYaw, float cameraYaw, float forward, float sideways) {
		if (!Float.isFinite(playerYaw) || !Float.isFinite(cameraYaw) || !Float.isFinite(forward) || !Float.isFinite(sideways))
			throw new IllegalArgumentException("Non-finite dodge input");
		if (forward * forward + sideways * sideways < 0.001D)
			return new Choice("ride_evade_back", playerYaw);
		// The label is the nearest quadrant, but the heading keeps the remainder: with weighted at
		// 30, the evade is front and heads to playerYaw + 30. Boundary values fall as follows: 45
		// is left, -45 is front, -135 is right and 135 is back.
		double desired = cameraYaw + Math.toDegrees(Math.atan2(-sideways, forward));
		double weighted = wrap(desired - playerYaw);
		String key;
		double base;
		if (weighted >= -45 && weighted < 45) {
			key = "front";
			base = 0;
		} else if (weighted >= 45 && weighted < 135) {
			key = "left";
			base = 90;
		} else if (weighted < -45 && weighted >= -135) {
			key = "right";
			base = -90;
		} else {
			key = "back";
			base = 180;
		}
		return new Choice("ride_evade_" + key, (float) (playerYaw + wrap(weighted - base)));
	}

	public void begin(Choice choice, float duration, double length, Curve curve) {
		if (!Float.isFinite(duration) || duration <= 0 || !Double.isFinite(length) || length <= 0)
			throw new IllegalArgumentException("Invalid dodge timing or distance");
		double native_ = 0;
		// Estimates native planar travel from ceil(duration × 3) chord segments, so duration 10
		// takes 30 samples. If the segments sum to 4 and length is 6, the scale is 1.5, and the
		// full curve covers 6 blocks.
		int samples = Math.max(1, (int) Math.ceil(duration * 3));
		for (int i = 0; i < samples; i++) {
			var delta = curve.delta(duration * i / samples, duration * (i + 1) / samples);
			if (!delta.isFinite())
				throw new IllegalArgumentException("Non-finite native dodge curve");
			native_ += Math.hypot(delta.x, delta.z);
		}
		if (native_ < 1.0e-6D)
			throw new IllegalArgumentException("Native dodge has no planar travel");
		// Fields change only after validation, so a rejected begin keeps the running motion.
		this.action = choice.action();
		this.heading = choice.heading();
		this.duration = duration;
		this.curve = curve;
		scale = length / native_;
		previous = 0;
		looping = false;
	}

	public boolean matches(String action) {
		return this.action != null && this.action.equals(action);
	}

	/** Uses the curve as is, scaled by the model-to-block ratio. */
	public void beginNative(Choice choice, float duration, double modelToBlocks, Curve curve) {
		if (!Float.isFinite(duration) || duration <= 0 || !Double.isFinite(modelToBlocks) || modelToBlocks <= 0)
			throw new IllegalArgumentException("Invalid dodge timing/scale");
		if (!curve.delta(0, duration).isFinite())
			throw new IllegalArgumentException("Non-finite native dodge curve");
		action = choice.action();
		heading = choice.heading();
		this.duration = duration;
		previous = 0;
		this.curve = curve;
		scale = modelToBlocks;
		looping = false;
	}

	public void looping(boolean looping) {
		this.looping = looping;
	}

	public float heading() {
		return heading;
	}

	public boolean finished(float tick) {
		return !looping && tick >= duration;
	}

	public Vector3f advance(String category, float tick) {
		if (!matches(category) || !Float.isFinite(tick)) {
			clear();
			return new Vector3f();
		}
		// Non-looping motion clamps at duration, so later calls ask the curve for an empty span.
		// Looping motion uses tick as is and never finishes.
		var to = Math.max(previous, looping ? tick : Math.min(duration, tick));
		var delta = curve.delta(previous, to);
		previous = to;
		// Horizontal only, scaled and turned to the evade heading.
		delta.y = 0;
		delta.mul((float) scale);
		delta.rotateY((float) Math.toRadians(180 - heading));
		return delta;
	}

	public void clear() {
		action = null;
		curve = null;
		duration = 0;
		previous = 0;
		scale = 0;
		looping = false;
	}

	public static boolean isAction(String action) {
		return action != null && action.startsWith("ride_evade_");
	}
}
