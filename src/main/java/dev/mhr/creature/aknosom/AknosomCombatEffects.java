package dev.mhr.creature.aknosom;

import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.creature.runtime.ActionTimeline;

/** Counts the combat-rig window starts of an Aknosom's current action on the server and plays the
 * native back kick effect for the back kick and side flip actions. */
public final class AknosomCombatEffects {
    /** Action generation the age belongs to; a new generation restarts the clock. */
    private int generation = -1;
    private int bursts;
    /**
     * Starts just below zero so a window at time zero lies after the previous age and is counted.
     */
    private float age = -0.01f;

    public int bursts() {
        return bursts;
    }

    void tick(AknosomEntity entity) {
        // Client and paused ticks leave the age unchanged, so the next server tick covers the
        // whole gap.
        if (entity.m_9236_().f_46443_ || entity.previewPaused()) return;
        // Windows fire when their start was crossed since the previous tick.
        float now = entity.actionAge(0.0f);
        if (generation != entity.generation()) {
            generation = entity.generation();
            // A new generation replays the windows of a restarted action from the start.
            age = -0.01f;
        }
        for (CombatRigProfile.Window window : entity.combatRig().windows(entity.action())) {
            if (!ActionTimeline.crossed(age, now, AknosomAssets.get(entity.action()).ticks(),
                    false, window.start()).isEmpty()) {
                // Every crossed window is counted, but only the three kick and flip actions play
                // the effect.
                bursts++;
                if (entity.action().equals("back_kick_end")
                        || entity.action().equals("side_flip")
                        || entity.action().equals("side_flip_right")) {
                    entity.nativeBackkickEffect();
                }
            }
        }
        // The next tick checks only the time elapsed since now.
        age = now;
    }
}
