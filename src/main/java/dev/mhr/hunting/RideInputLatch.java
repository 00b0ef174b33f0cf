package dev.mhr.hunting;

/**
 * Turns held buttons into one action on the press edge. Buttons already held when
 * sampling starts are ignored until they are released.
 */
public final class RideInputLatch {
	private int previous;
	private int blocked;
	private boolean seed = true;

	/** Buttons held at the next sample must be released before they count again. */
	public void suspend() {
		seed = true;
	}

	/** 1 = light, 2 = heavy, 3 = evade, 4 = launch, 5 = light and heavy together, 6 = dismount; 0 = none. */
	public int sample(boolean light, boolean heavy, boolean evade, boolean launch, boolean dismount) {
		int bits = (light ? 1 : 0) | (heavy ? 2 : 0) | (evade ? 4 : 0) | (launch ? 8 : 0) | (dismount ? 16 : 0);
		if (seed) {
			seed = false;
			// The first sample after suspend treats everything held as blocked and reports
			// nothing.
			previous = blocked = bits;
			return 0;
		}
		// A button leaves the blocked set once it is released.
		blocked &= bits;
		int active = bits & ~blocked;
		int edges = active & ~previous;
		// Fires when light and heavy become held together, even if one of them was already down.
		boolean both = (active & 3) == 3 && (previous & 3) != 3;
		previous = active;
		// Priority: dismount, both, evade, launch, light, heavy.
		if ((edges & 16) != 0)
			return 6;
		if (both)
			return 5;
		if ((edges & 4) != 0)
			return 3;
		if ((edges & 8) != 0)
			return 4;
		if ((edges & 1) != 0)
			return 1;
		return (edges & 2) != 0 ? 2 : 0;
	}
}
