/*
 * Caps the penalty at 20 per tick value, and a new tick value resets the total. With incoming 3
 * and numerator 4, calls in one tick give 12, then 8, then 0.
 */
package dev.mhr.hunting;

public final class RideDamageBudget {
	private long tick = Long.MIN_VALUE;
	private int spent;

	public int penalty(long time, float incoming, float numerator) {
		if (tick != time) {
			tick = time;
			spent = 0;
		}
		if (!Float.isFinite(incoming) || incoming <= 0)
			return 0;
		int penalty = Math.min(20 - spent, (int) Math.min(20f, incoming * numerator));
		spent += penalty;
		return penalty;
	}

	public void reset() {
		tick = Long.MIN_VALUE;
		spent = 0;
	}
}
