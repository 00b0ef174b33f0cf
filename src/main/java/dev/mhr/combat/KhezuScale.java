/*
 * Khezu size factors, derived from CreatureScale.modelToBlocks(3.2, 1.0). FACTOR is that value
 * divided by 0.5, and WORLD_RATIO is FACTOR divided by 0.75, so previous(x) equals world(x) /
 * 0.75, about 1.33 times larger.
 */
package dev.mhr.combat;

/** Scale factors for the Khezu model. */
public final class KhezuScale {
	public static final float MODEL_TO_BLOCKS =
			CreatureScale.modelToBlocks(3.2F, 1.0F);
	public static final float FACTOR = MODEL_TO_BLOCKS / 0.5F;
	public static final float WORLD_RATIO = FACTOR / 0.75F;

	public static float previous(float authored) { return authored * WORLD_RATIO; }
	public static double previous(double authored) { return authored * WORLD_RATIO; }
	public static float world(float authored) { return authored * FACTOR; }
	public static double world(double authored) { return authored * FACTOR; }

	private KhezuScale() {}
}
