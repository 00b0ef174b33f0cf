/*
 * Tracks one player's locomotion clip. advance is called once per tick with that tick's travel and
 * target yaw. It picks idle, start, move or stop clips from a lookup table, turns the yaw toward
 * the target, and advances clip time at a rate matching the player's travel to the clip's authored
 * travel. Previous time and yaw are kept for partial-tick interpolation. worldHeading uses the
 * heading recorded when movement began to blend turning start clips.
 */
package dev.mhr.weapon.action;

import java.util.function.Function;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-player locomotion clip state (idle, start, move, stop), with playback rate matched to the
 * clip's authored travel.
 */
public final class ActionLocomotion {
    /**
     * Bounds apply to START clips only; move clips are unclamped.
     */
    private static final float MIN_START_RATE = 0.50f;
    private static final float MAX_START_RATE = 1.25f;

    public enum Stage {IDLE, START, MOVE, STOP}

    private Stage stage = Stage.IDLE;
    private String key = "idle", prefix = "";
    private float time, previousTime, rate, yaw, previousYaw, startHeading;
    private boolean moving;

    public Stage stage() { return stage; }
    public String key() { return key; }
    public float time(float partial) { return Mth.m_14179_(partial, previousTime, time); }
    public float rate() { return rate; }
    public float yaw() { return yaw; }
    public float yaw(float partial) { return Mth.m_14189_(partial, previousYaw, yaw); }
    public float startHeading() { return startHeading; }

    /**
     * Yaw in radians of the quaternion's rotated +Z axis, from atan2(x, z).
     */
    private static float heading(float[] quaternion) {
        Vector3f forward = new Quaternionf(quaternion[0], quaternion[1], quaternion[2], quaternion[3])
                .transform(new Vector3f(0f, 0f, 1f));
        return (float) Math.atan2(forward.x, forward.z);
    }

    /** During a turning start clip, eases from the start heading toward the heading the clip ends in. */
    public float worldHeading(ActionMotion.Clip clip, ActionMotion.Clip loop,
                              float partial, boolean left) {
        float current = yaw(partial) * Mth.DEG_TO_RAD;
        if (stage != Stage.START || !key.contains("start_") || loop == null) return current;
        // turn is the heading difference between the start clip's last spine sample and the loop
        // clip's first sample.
        float turn = heading(clip.spine()[clip.spine().length - 1][0]) - heading(loop.spine()[0][0]);
        // to is the current yaw with the clip's turn backed out, sign flipped for left. The result
        // eases from startHeading toward it with smoothstep over the clip duration, using the
        // angle difference passed through m_14177_.
        float from = startHeading * Mth.DEG_TO_RAD, to = current - (left ? -turn : turn);
        float linear = Mth.m_14036_(time(partial) / clip.duration(), 0f, 1f);
        float eased = linear * linear * (3f - 2f * linear);
        return from + Mth.m_14177_((to - from) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * eased;
    }

    public void heading(float headingDegrees) { previousYaw = headingDegrees; yaw = headingDegrees; }

    public void reset() {
        stage = Stage.IDLE; key = "idle"; prefix = ""; rate = time = previousTime = 0f; moving = false;
    }

    private void enter(Stage newStage, String newKey) {
        stage = newStage; key = newKey; time = previousTime = 0f;
    }

    public void advance(Function<String, ActionMotion.Clip> table, boolean demon,
                        float travel, float targetYaw) {
        advance(table, demon, travel, targetYaw, false);
    }

    /** When resuming, switches straight to move or idle without playing start or stop clips. */
    public void advance(Function<String, ActionMotion.Clip> table, boolean demon,
                        float travel, float targetYaw, boolean resume) {
        String newPrefix = demon ? "demon_" : "";
        // A demon-mode change swaps the prefix and jumps directly to the new set's move or idle
        // clip, skipping start and stop.
        if (!newPrefix.equals(prefix)) {
            prefix = newPrefix;
            enter(moving ? Stage.MOVE : Stage.IDLE, prefix + (moving ? "move" : "idle"));
        }
        // Saved before any change; enter later zeroes both times, so a newly entered clip
        // interpolates from 0.
        previousTime = time; previousYaw = yaw;

        // Hysteresis: starting needs travel above 0.012, while staying in motion needs only above
        // 0.006.
        boolean isMoving = travel > (moving ? 0.006f : 0.012f);
        if (resume) {
            Stage wanted = isMoving ? Stage.MOVE : Stage.IDLE;
            if (stage != wanted) enter(wanted, prefix + (isMoving ? "move" : "idle"));
        } else if (!moving && isMoving) {
            startHeading = yaw;
            String variant = prefix + "move_start";
            // Beyond 135° a back variant is used if the table has it, and beyond 45° a side
            // variant. For example, a signed turn of -100 gives move_start_left.
            float signedTurn = Mth.m_14177_(targetYaw - yaw);
            if (Math.abs(signedTurn) > 135f && table.apply(variant + "_back_" + (signedTurn < 0f ? "left" : "right")) != null) {
                variant += "_back_" + (signedTurn < 0f ? "left" : "right");
            } else if (Math.abs(signedTurn) > 45f) {
                variant += signedTurn < 0f ? "_left" : "_right";
            }
            // Authored start variants are optional; directional aliases fall back to the forward base.
            if (table.apply(variant) == null) variant = prefix + "move_start";
            enter(Stage.START, variant);
        } else if (moving && !isMoving) enter(Stage.STOP, prefix + "move_stop");
        moving = isMoving;

        // While moving, yaw turns toward the target by at most 30 degrees per tick.
        if (moving) yaw += Mth.m_14036_(Mth.m_14177_(targetYaw - yaw), -30f, 30f);
        ActionMotion.Clip clip = table.apply(key);
        // A missing clip falls back to idle without advancing time this tick.
        if (clip == null) { enter(Stage.IDLE, prefix + "idle"); return; }

        // Rate is travel × duration / clip travel. A clip covering 2.0 over 20 ticks at travel
        // 0.15 runs at 1.5, which a START clip then clamps to 1.25. Idle and stop play at 1.
        rate = stage == Stage.MOVE || stage == Stage.START
                ? (clip.travel() > 0.001f ? travel * clip.duration() / clip.travel() : 1f)
                : 1f;
        // Start clips stay within a bounded range around their authored speed.
        if (stage == Stage.START) rate = Mth.m_14036_(rate, MIN_START_RATE, MAX_START_RATE);
        time += rate;
        // A finished one-shot clip hands over to move or idle and carries the overflow: duration
        // 10 and time 11.5 enter the next clip at 1.5.
        if (!clip.loop() && time >= clip.duration()) {
            float overflow = time - clip.duration();
            enter(moving ? Stage.MOVE : Stage.IDLE, prefix + (moving ? "move" : "idle"));
            previousTime = time = overflow;
        } else if (clip.loop() && previousTime >= clip.duration()) {
            float wraps = (float) Math.floor(previousTime / clip.duration()) * clip.duration();
            time -= wraps; previousTime -= wraps;
        }
    }
}
