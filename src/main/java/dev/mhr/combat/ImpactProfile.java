/*
 * Immutable knockback description, checked on construction: a horizontal push of 0 to 3, a
 * vertical velocity within ±1.2, a push floor and a retained-velocity fraction of 0 to 1, a
 * non-null control kind, a duration and a recovery of 0 to 200, and a pose of 0 to 2. strength
 * copies a profile with new push values, and the copy goes through the same checks.
 */
package dev.mhr.combat;

public record ImpactProfile(double horizontal, double vertical, double minimumPush,
		double retainedVelocity, Control control, int duration, int pose, int recovery) {
	public enum Control { NONE, KNOCKDOWN, AIRBORNE }

	public ImpactProfile {
		// The isFinite tests are what reject NaN, because NaN fails every comparison and would
		// slip past the range checks alone.
		if (!Double.isFinite(horizontal) || !Double.isFinite(vertical)
				|| !Double.isFinite(minimumPush) || !Double.isFinite(retainedVelocity)
				|| horizontal < 0 || horizontal > 3 || Math.abs(vertical) > 1.2
				|| minimumPush < 0 || minimumPush > 1 || retainedVelocity < 0 || retainedVelocity > 1
				|| control == null || duration < 0 || duration > 200
				|| pose < 0 || pose > 2 || recovery < 0 || recovery > 200) {
			throw new IllegalArgumentException("Invalid impact profile");
		}
	}

	public ImpactProfile strength(double newHorizontal, double newVertical) {
		return new ImpactProfile(newHorizontal, newVertical, minimumPush, retainedVelocity,
				control, duration, pose, recovery);
	}
}
