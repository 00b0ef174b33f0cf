package dev.mhr.combat.rig;

import java.util.Set;

/** Preview controls for scrubbing a configured body's actions. */
public interface CombatRigPreview extends ConfiguredCombatBody {
    /** Action names available for preview. */
    Set<String> previewActions();

    /** Shows the given action at the given time. */
    void previewAt(String action, float seconds);

    /** Resumes live playback. */
    void resumePreview();

    boolean previewPaused();
}
