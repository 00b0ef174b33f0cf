/*
 * Decides from a clip name and a frame whether the Valstrax laser is charging, firing or in its
 * wide opening; names compare case-insensitively, and a null name or non-finite frame always gives
 * false.
 */
package dev.mhr.creature.valstrax.combat;

public final class ValstraxLaserTiming {
	public static boolean active(String source,float frame) {
		// The beam is live from frame 56 through frame 245 of the firing clip.
		return source!=null&&Float.isFinite(frame)&&
				source.equalsIgnoreCase("em086_05_02367")&&frame>=56f&&frame<=245f;
	}

	public static boolean wide(String source,float frame) {
		// Wide covers firing frames 56 up to but not including 67.
		return active(source,frame)&&frame<67f;
	}

	public static boolean charging(String source,float frame) {
		if(source==null||!Float.isFinite(frame))return false;
		if(source.equalsIgnoreCase("em086_05_02361"))return frame>=25f&&frame<=43f;
		return source.equalsIgnoreCase("em086_05_02367")&&frame>=0f&&frame<=55f;
	}

	private ValstraxLaserTiming(){}
}
