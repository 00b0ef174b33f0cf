package dev.mhr.combat;

public final class MonsterImpact {
	private float pressure;
	private long previous;

	/** Adds decaying pressure for the reaction; returns true and resets once it reaches 3. */
	public boolean add(HitReaction reaction, long now) {
		// Pressure decays by 0.015 per tick since the last hit. Two SLAMs in one tick reach 3.0,
		// but 20 ticks apart they reach only 2.7.
		pressure = Math.max(0.0F, pressure - Math.max(0L, now - previous) * 0.015F);
		previous = now;
		pressure += switch (reaction) {
			case SLAM -> 1.50F;
			case FLIGHT -> 1.25F;
			case QUICK_FLIGHT -> 0.80F;
			case TRIP -> 0.30F;
			default -> 0.0F;
		};
		if (pressure < 3.0F) return false;
		pressure = 0.0F;
		return true;
	}

	public void reset() { pressure = 0.0F; }
}
