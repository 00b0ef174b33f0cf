/*
 * Loads one grip point per weapon kind from a bundled JSON resource when the class initialises,
 * and hands out copies on request. load requires schema 1 and, for every Kind constant, a
 * three-number array of finite values under the kind's lowercase name. Any failure is wrapped in
 * an IllegalStateException, so class initialisation fails rather than leaving a partial table.
 */
package dev.mhr.animation.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.weapon.HuntingWeaponItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3f;

/** Per-kind weapon grip points in 16px item coordinates, loaded from weapon_grips.json. */
public final class WeaponGrips {
	public static Vector3f of(HuntingWeaponItem.Kind kind) {
		// Returns a fresh vector so callers can change it without altering the shared profile;
		// every Kind has an entry, because load throws otherwise.
		return new Vector3f(PROFILES.get(kind));
	}

	private static Map<HuntingWeaponItem.Kind, Vector3f> load() {
		try (InputStream input = WeaponGrips.class.getResourceAsStream(
			"/assets/mhr/player/weapon_grips.json")) {
			if (input == null) throw new IllegalArgumentException("Missing grip profiles");
			JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
				.getAsJsonObject();
			if (root.get("schema").getAsInt() != 1)
				throw new IllegalArgumentException("Unsupported grip schema");
			EnumMap<HuntingWeaponItem.Kind, Vector3f> result = new EnumMap<>(HuntingWeaponItem.Kind.class);
			for (HuntingWeaponItem.Kind kind : HuntingWeaponItem.Kind.values()) {
				// A missing key yields null here, and the exception that follows is wrapped below
				// like the explicit checks.
				JsonArray a = root.getAsJsonArray(kind.name().toLowerCase(Locale.ROOT));
				if (a.size() != 3) throw new IllegalArgumentException("Expected grip XYZ");
				Vector3f v = new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(),
					a.get(2).getAsFloat());
				if (!v.isFinite()) throw new IllegalArgumentException("Invalid grip");
				result.put(kind, v);
			}
			return Map.copyOf(result);
		} catch (Exception error) { throw new IllegalStateException("Weapon grips", error); }
	}

	/**
	 * Filled once during class initialisation, and that is the only call to load.
	 */
	private static final Map<HuntingWeaponItem.Kind, Vector3f> PROFILES = load();

	private WeaponGrips() {}
}
