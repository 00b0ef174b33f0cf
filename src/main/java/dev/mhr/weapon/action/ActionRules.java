/*
 * Loads one JSON rules document from the classpath with Gson during class initialisation and
 * rejects it unless every timing, weight, policy string, carry mount and airborne pose passes
 * validation. Immutable copies are kept in the single DATA snapshot that all static accessors
 * read, so a bad resource fails on first use of the class. validateBank lets callers confirm that
 * a weapon's motion clips line up one-to-one with its rules.
 */
package dev.mhr.weapon.action;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Timing and policy rules for hunter actions, loaded and validated once from
 * the bundled rules resource.
 */
public final class ActionRules {
	/**
	 * Carry mount for one weapon: position needs three finite values, angle and lift must be
	 * finite, and each of the six float pairs is a start/end interval within 0..1 with start
	 * strictly below end.
	 */
	public record Carry(float[] position, float angleDegrees, boolean axial, float liftPixels,
			float[] drawHand, float[] sheatheHand, float[] reachIn, float[] reachOut, float[] lift,
			float[] free) {
	}

	/**
	 * Names the rise, fall and landing moves, each of which must exist in every weapon's rule
	 * table; both tick counts are at least 1.
	 */
	public record Airborne(String rise, String fall, String landing, int takeoffTicks, int landingTicks) {
	}

	public record Phases(int windupEnd, int recoveryStart, int end) {
	}

	/**
	 * Timing in ticks: duration at least 1, comboAt, cancelAt and turnUntil within 1..duration,
	 * bufferTicks within 0..40, phases.end equal to duration; lookWeight, movementScale and
	 * airSteer lie in 0..1.
	 */
	public record Rule(int duration, int comboAt, int cancelAt, int turnUntil, int bufferTicks,
			float lookWeight, float blendTicks, float movementScale, float airSteer, float turnDegrees,
			String rootMode, String attachment, String carryAfter, boolean moveCancel, boolean turnAlways,
			Phases phases) {
		public boolean inertia() {
			return rootMode.equals("inertia");
		}

		public boolean storesWeapon() {
			return carryAfter.equals("sheathed");
		}

		/**
		 * Strictly after cancelAt: with cancelAt 10, age 10 returns false and age 11 true.
		 */
		public boolean canMoveCancel(int age) {
			return moveCancel && age > cancelAt;
		}
	}

	private record Document(int schema, String hash, Map<String, Map<String, Rule>> weapons, Map<String, Carry> carry,
			Airborne airborne) {
	}

	private static final Document DATA = load();

	/**
	 * Throws rather than returning null, whether the weapon or the move is absent.
	 */
	public static Rule get(String weapon, String move) {
		Map<String, Rule> table = DATA.weapons.get(weapon);
		Rule result = table == null ? null : table.get(move);
		if (result == null)
			throw new IllegalArgumentException("Missing hunter rule " + weapon + "/" + move);
		return result;
	}

	public static Map<String, Rule> table(String weapon) {
		Map<String, Rule> result = DATA.weapons.get(weapon);
		if (result == null)
			throw new IllegalArgumentException(weapon);
		return result;
	}

	/**
	 * Unlike get and table, returns null for a weapon with no carry entry.
	 */
	public static Carry carry(String weapon) {
		return DATA.carry.get(weapon);
	}

	public static String hash() {
		return DATA.hash;
	}

	public static Airborne airborne() {
		return DATA.airborne;
	}

	/**
	 * Key sets must match exactly, so an extra clip or a rule without a clip both fail; each
	 * clip's duration must then equal its rule's, and sourceAttachment must be true exactly when
	 * the rule's attachment is "source".
	 */
	public static void validateBank(String weapon, Map<String, ActionMotion.Clip> clips) {
		if (!clips.keySet().equals(table(weapon).keySet()))
			throw new IllegalArgumentException("Hunter rule/clip coverage differs: " + weapon);
		for (Map.Entry<String, ActionMotion.Clip> entry : clips.entrySet()) {
			Rule rule = get(weapon, entry.getKey());
			ActionMotion.Clip clip = entry.getValue();
			if (rule.duration() != clip.duration() || clip.sourceAttachment() != rule.attachment().equals("source"))
				throw new IllegalArgumentException("Hunter rule/clip mismatch: " + weapon + "/" + entry.getKey());
		}
	}

	/**
	 * NaN and infinities fail isFinite, so they are rejected along with anything outside 0..1.
	 */
	private static void unit(float value) {
		if (!Float.isFinite(value) || value < 0.0F || value > 1.0F)
			throw new IllegalArgumentException("Invalid hunter rule weight");
	}

	private static void interval(float[] value) {
		if (value == null || value.length != 2)
			throw new IllegalArgumentException("Invalid carry interval");
		unit(value[0]);
		unit(value[1]);
		// Equal ends count as empty: {0.5, 0.5} is rejected, {0.2, 0.5} passes.
		if (value[0] >= value[1])
			throw new IllegalArgumentException("Empty carry interval");
	}

	private static Document load() {
		try (InputStream stream = ActionRules.class.getResourceAsStream("/data/mhr/combat/action_rules.json")) {
			if (stream == null)
				throw new IOException("Missing hunter action rules; run build_hunter_actions.py --execute");
			// Gson fills the records directly, so absent fields arrive as null or zero and are
			// caught by the checks below.
			Document document = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Document.class);
			if (document.schema != 1 || document.hash == null || !document.hash.matches("[a-f0-9]{64}")
					|| document.weapons == null || document.carry == null
					|| !document.weapons.keySet().equals(Set.of("great_sword", "long_sword", "dual_blades")))
				throw new IOException("Unsupported hunter rules");
			HashMap<String, Map<String, Rule>> weapons = new HashMap<>();
			for (Map.Entry<String, Map<String, Rule>> weapon : document.weapons.entrySet()) {
				if (weapon.getValue().isEmpty())
					throw new IOException("Empty hunter rules");
				for (Rule rule : weapon.getValue().values()) {
					unit(rule.lookWeight);
					unit(rule.movementScale);
					unit(rule.airSteer);
					if (rule.duration < 1 || rule.comboAt < 1 || rule.comboAt > rule.duration
							|| rule.cancelAt < 1 || rule.cancelAt > rule.duration
							|| rule.turnUntil < 1 || rule.turnUntil > rule.duration
							|| rule.bufferTicks < 0 || rule.bufferTicks > 40
							|| !Float.isFinite(rule.blendTicks) || rule.blendTicks < 0.0F
							|| !Float.isFinite(rule.turnDegrees) || rule.turnDegrees < 0.0F
							|| rule.phases == null || rule.phases.end != rule.duration)
						throw new IOException("Invalid hunter action rule");
					if (!Set.of("input", "source", "inertia").contains(rule.rootMode)
							|| !Set.of("hand", "source").contains(rule.attachment)
							|| !Set.of("keep", "sheathed").contains(rule.carryAfter))
						throw new IOException("Unknown hunter action policy");
				}
				// Map.copyOf makes each table immutable and throws on null keys or values, which
				// the catch below reports as a load failure.
				weapons.put(weapon.getKey(), Map.copyOf(weapon.getValue()));
			}
			for (Carry carry : document.carry.values()) {
				if (carry.position == null || carry.position.length != 3 || !Float.isFinite(carry.angleDegrees)
						|| !Float.isFinite(carry.liftPixels))
					throw new IOException("Invalid carry mount");
				for (float value : carry.position)
					if (!Float.isFinite(value))
						throw new IOException("Nonfinite carry mount");
				for (float[] interval : List.of(carry.drawHand, carry.sheatheHand, carry.reachIn,
						carry.reachOut, carry.lift, carry.free))
					interval(interval);
			}
			if (document.airborne == null || document.airborne.takeoffTicks < 1
					|| document.airborne.landingTicks < 1)
				throw new IOException("Missing airborne timing");
			for (Map<String, Rule> weapon : weapons.values())
				for (String key : List.of(document.airborne.rise, document.airborne.fall,
						document.airborne.landing))
					if (!weapon.containsKey(key))
						throw new IOException("Missing airborne pose " + key);
			return new Document(document.schema, document.hash, Map.copyOf(weapons), Map.copyOf(document.carry),
					document.airborne);
		} catch (IOException | RuntimeException exception) {
			throw new IllegalStateException("Cannot load shared hunter action rules", exception);
		}
	}

	private ActionRules() {
	}
}
