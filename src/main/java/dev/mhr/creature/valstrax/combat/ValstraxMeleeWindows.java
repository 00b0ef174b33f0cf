/*
 * Loads melee hit windows per clip from bundled JSON and gives lookups by clip name plus helpers
 * for body-part bit masks. Each window's mask always gets the torso bits, and mirror swaps the
 * bits of paired parts for mirrored clips.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Melee hit windows per source clip, loaded from bundled data. */
public final class ValstraxMeleeWindows {
	public record Window(float start,float end,int mask,int slot,
			String attack,String poweredAttack,String riddenAttack) {
		/**
		 * ORs in the torso bits and looks up each named attack in ValstraxAttackDamage; the
		 * powered and ridden lookups run only when those names are present.
		 */
		public Window {
			mask=withTorso(mask);
			ValstraxAttackDamage.get(attack);
			if(poweredAttack!=null)ValstraxAttackDamage.get(poweredAttack);
			if(riddenAttack!=null)ValstraxAttackDamage.get(riddenAttack);
		}
	}

	private static final Map<String,Window[]> CLIPS;

	static{
		try(InputStream in=ValstraxMeleeWindows.class.getResourceAsStream(
				"/data/mhr/valstrax/melee_windows.json")){
			Type type=new TypeToken<Map<String,Window[]>>(){}.getType();
			CLIPS=new Gson().fromJson(new InputStreamReader(
				Objects.requireNonNull(in),StandardCharsets.UTF_8),type);
		}catch(Exception e){throw new IllegalStateException("Missing melee source windows",e);}
	}

	public static Window[] windows(String clip){
		// Lowercases the name with Locale.ROOT, so the JSON keys must be lowercase to match; an
		// unknown clip gives a fresh empty array, and a null clip throws.
		return CLIPS.getOrDefault(clip.toLowerCase(java.util.Locale.ROOT),new Window[0]);
	}
	public static boolean known(String clip){
		return CLIPS.containsKey(clip.toLowerCase(java.util.Locale.ROOT));
	}

	/**
	 * Keeps every bit outside 2 to 5 and swaps bit 2 with bit 3 and bit 4 with bit 5; for example
	 * 0b000100 becomes 0b001000.
	 */
	public static int mirror(int mask){
		return (mask&~0b111100)|((mask&4)<<1)|((mask&8)>>1)|
			((mask&0x10)<<1)|((mask&0x20)>>1);
	}

	/** Adds the always-included body parts (bits 1 and 8). */
	public static int withTorso(int mask){return mask|2|256;}

	private ValstraxMeleeWindows(){}
}
