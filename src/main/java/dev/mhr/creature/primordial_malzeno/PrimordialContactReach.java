/*
 * Decides whether melee moves can reach a target and which yaw to face, by sampling the combat hit
 * volumes along an action chain and passing them to ContactFacing.solve. samples plays each
 * phase's root motion forward tick by tick to build a travel path, then poses the rig at points
 * inside each hit window, offset by that travel. Results are cached per rig and key. Ranged moves
 * skip sampling and aim straight at the target. A non-finite yaw from the solver means the move
 * cannot reach.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.ContactFacing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class PrimordialContactReach {
	private static boolean ranged(String move) {
		return move.equals("qurio") || move.equals("shadow") || move.equals("nova");
	}

	static boolean canReach(PrimordialEntity e, LivingEntity target, String move, String side) {
		return canReachAt(e, target, move, side, e.m_20182_());
	}

	/**
	 * at lets callers test reach from a position other than the current one; ranged moves always
	 * pass.
	 */
	static boolean canReachAt(PrimordialEntity e, LivingEntity target, String move, String side, Vec3 at) {
		if (ranged(move)) return true;
		return Float.isFinite(aimYaw(e, target, move, side, at));
	}

	static float aimYaw(PrimordialEntity e, LivingEntity target, String move, String side, Vec3 at) {
		Vec3 offset = target.m_20182_().m_82546_(at);
		// Converts the offset to yaw in degrees: a target straight along +z gives 0, one along +x
		// gives -90.
		float bearing = (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
		if (ranged(move)) return bearing;
		var samples = samples(e.combatRig(), PrimordialMoveLogic.chain(move, side, e.form()), e.form(), e.tailCut());
		return ContactFacing.solve(samples, offset, target.m_20205_(), target.m_20206_(),
				move.equals("back_tail") ? e.m_146908_() : bearing, move.equals("back_tail") ? 0 : 35);
	}

	static boolean chainCanReach(PrimordialEntity e, LivingEntity target, List<String> chain) {
		return Float.isFinite(chainAimYaw(e, target, chain));
	}

	/**
	 * Unlike aimYaw, always measures from the current position and has no ranged shortcut.
	 */
	static float chainAimYaw(PrimordialEntity e, LivingEntity target, List<String> chain) {
		Vec3 offset = target.m_20182_().m_82546_(e.m_20182_());
		float bearing = (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
		return ContactFacing.solve(samples(e.combatRig(), chain, e.form(), e.tailCut()), offset,
				target.m_20205_(), target.m_20206_(), bearing, 35);
	}

	/**
	 * Weak keys drop a rig's entries once the profile is no longer referenced; inner maps are
	 * access-ordered.
	 */
	private static final Map<CombatRigProfile, Map<String, List<CombatVolume>>> CACHE = new WeakHashMap<>();

	private static synchronized List<CombatVolume> samples(CombatRigProfile rig, List<String> chain,
			int form, boolean tailCut) {
		String key = String.join(",", chain) + ":" + form + ":" + tailCut;
		Map<String, List<CombatVolume>> cache = CACHE.computeIfAbsent(rig, ignored ->
				new LinkedHashMap<>(32, .75F, true));
		var existing = cache.get(key);
		if (existing != null) return existing;
		// In an access-ordered map the first key is the least recently used, so this evicts one
		// entry at 96 and keeps the cache bounded.
		if (cache.size() >= 96) cache.remove(cache.keySet().iterator().next());
		Matrix4f world = new Matrix4f().rotationY((float) Math.PI).scale(PrimordialScale.MODEL_TO_WORLD);
		var result = new ArrayList<CombatVolume>();
		Vec3 displacement = Vec3.f_82478_;
		// Starts from combat_idle so the first phase blends in from the idle pose.
		Matrix4f[] previousPose = PrimordialRig.INSTANCE.matrices("combat_idle", 0, form);
		for (String phase : chain) {
			var definition = PrimordialRig.action(phase);
			float duration = definition.ticks();
			// Native phases play at their own speed; others are sped up ×1.05 at form 1 and ×1.20
			// above it. The clamp keeps the tick count finite.
			float rate = definition.speed() * (phase.startsWith("native_") ? 1
					: form == 1 ? 1.05F : form > 1 ? 1.20F : 1);
			rate = Math.max(0.001F, rate);
			Vec3 start = displacement;
			var travel = new ArrayList<Vec3>();
			travel.add(displacement);
			// For example, 30 animation ticks at rate 1.2 give 25 game ticks; travel[t] then holds
			// the displacement after t game ticks.
			int ticks = (int) Math.ceil(duration / rate);
			for (int tick = 1; tick <= ticks; tick++) {
				// Root motion per game tick, taken horizontally and capped at
				// PrimordialScale.distance(.85) per step.
				Vector3f root = PrimordialRig.INSTANCE.root(phase, Math.min(duration, tick * rate))
						.sub(PrimordialRig.INSTANCE.root(phase, Math.min(duration, (tick - 1) * rate)));
				world.transformDirection(root);
				Vec3 step = new Vec3(root.x, 0, root.z);
				double cap = PrimordialScale.distance(.85F);
				if (step.m_82553_() > cap) step = step.m_82541_().m_82490_(cap);
				displacement = displacement.m_82549_(step);
				travel.add(displacement);
			}
			for (CombatRigProfile.Window window : rig.windows(phase)) {
				// Clips each window just below its end and to the phase length, and skips any that
				// becomes empty.
				float end = Math.min(Math.nextDown(window.end()), duration);
				if (end < window.start()) continue;
				// About three samples per animation tick, both ends included; a window from 10 to
				// 12 gives count 6 and 7 samples.
				int count = Math.max(1, (int) Math.ceil((end - window.start()) * 3));
				for (int i = 0; i <= count; i++) {
					float age = window.start() + (end - window.start()) * i / count;
					float clock = age / rate;
					// Converts the sample's age to game ticks and interpolates position between
					// neighbouring travel entries, clamped to the last one.
					int lo = Math.min(ticks, (int) Math.floor(clock));
					int hi = Math.min(ticks, lo + 1);
					Vec3 at = travel.get(lo).m_165921_(travel.get(hi), clock - lo);
					Matrix4f[] matrices = PrimordialRig.INSTANCE.matrices(phase, age, form);
					// During the first 4 game ticks the pose is blended from the previous phase's
					// final pose.
					if (clock < 4) PrimordialRig.blend(previousPose, matrices, clock / 4);
					result.addAll(new CombatRigPose(at, world, PrimordialRig.world(matrices))
							.selected(rig, window.shapes(), part -> !tailCut || !part.equals("tail")));
				}
			}
			// The final frame becomes the blend source for the next phase.
			previousPose = PrimordialRig.INSTANCE.matrices(phase, duration, form);
		}
		// The cache stores and returns an immutable copy.
		List<CombatVolume> sampled = List.copyOf(result);
		cache.put(key, sampled);
		return sampled;
	}

	private PrimordialContactReach() {}
}
