/*
 * Works out which of an actor's pose volumes belong to melee windows that are active at the
 * current frame. It returns an empty list unless the first actor check passes, the actor is not
 * hidden in the sky and its stage is ACTION. The frame is the active time in 60-per-second frames,
 * wrapped by the clip duration for looping phases. Masks from every window covering the frame are
 * ORed together, mirrored when the actor is mirrored, and then used to select volumes by part bit.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.combat.CombatVolume;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;

import java.util.List;

public final class ValstraxCollisionDebug {
	public static List<CombatVolume> activeAttackVolumes(ValstraxAssaultEntity actor, float partial) {
		if (!actor.m_6084_() || actor.hiddenInSky()
				|| actor.stage() != ValstraxAssaultEntity.Stage.ACTION) {
			return List.of();
		}
		float frame = actor.activeSeconds(partial) * 60f;
		ValstraxMoves.Phase phase = actor.movePhase();
		float duration = ValstraxAssaultRig.INSTANCE.duration(actor.activeClip()) * 60f;
		// Only looping phases wrap: with a duration of 120 frames, frame 250 becomes 10; a zero
		// duration skips the modulo.
		if (phase != null && phase.loop() && duration > 0f) {
			frame %= duration;
		}
		int mask = 0;
		for (var window : ValstraxMeleeWindows.windows(actor.activeClip())) {
			// Window bounds are inclusive at both ends, and overlapping windows combine their
			// bits.
			if (frame >= window.start() && frame <= window.end()) {
				mask |= window.mask();
			}
		}
		if (actor.mirrored()) {
			mask = ValstraxMeleeWindows.mirror(mask);
		}
		// Copied into a final local so the filter lambda can capture it.
		int selected = mask;
		return selected == 0
				? List.of()
				: actor.poseVolumes(partial).stream()
						.filter(v -> (selected & 1 << v.part()) != 0).toList();
	}

	private ValstraxCollisionDebug() {
	}
}
