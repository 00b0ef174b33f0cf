/*
 * Drives six limb parts of a humanoid rider model from keyframed quaternion clips read once from a
 * JSON resource. Each call to apply samples the looping idle clip and the controller's current
 * gesture clip per part, blends them, adds steering lean, then damps toward the pose stored for
 * the same creature on an earlier call. It then overrides the legs and, while boarding, several
 * upper parts, turns each quaternion into three angles on the model parts, and shifts every part
 * so the lowest bent-leg corner lands at 24. The damping state is a weak-keyed map shared by all
 * calls.
 */
package dev.mhr.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds a rider pose from recorded clips instead of generic HumanoidModel limb rules. */
public final class RiderPose {
    /**
     * Frames are indexed [frame][part][x, y, z, w], as sample builds each quaternion from four
     * floats in that order; loop picks wrapping over clamping.
     */
    private record Clip(float[][][] frames, String source, boolean loop) {}

    /**
     * Keyed by clip name; apply reads "idle" and the MODES entries and uses the results directly,
     * so each of those names has to be present.
     */
    private static final Map<String, Clip> CLIPS;

    static {
        // If the resource is absent the stream is null and the reader constructor throws, which is
        // caught and rethrown so class initialization fails.
        try (InputStream stream = RiderPose.class.getResourceAsStream("/assets/mhr/player/riding.json")) {
            CLIPS = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Clip>>() {}.getType());
        } catch (Exception problem) {
            throw new IllegalStateException("Missing rider motion library", problem);
        }
    }

    /**
     * Time is the level time plus the partial tick at which the six rotations were stored.
     */
    private record Smoothed(double time, Quaternionf[] rotations) {}

    // Weak keys match the mount lifetime; stale samples stop influencing a different creature.
    private static final Map<LivingEntity, Smoothed> POSES = new WeakHashMap<>();

    /**
     * Indexed by controller.gesture() after clamping into 0..9; index 0 is idle and also turns
     * blending off, while indexes 8 and 9 reuse the light and heavy clips.
     */
    private static final String[] MODES = {"idle", "light", "heavy", "evade_front", "evade_left",
            "evade_right", "evade_back", "mount", "light", "heavy"};

    /** True while the player's vehicle has a controlled ride. */
    public static boolean active(final LivingEntity player) {
        final RideController controller = RideControllers.of(player.m_20202_());
        return controller != null && controller.controlled();
    }

    /**
     * Smoothstep: input is clamped to 0..1, then 3x² − 2x³, so 0.5 gives 0.5 and 0.25 gives
     * 0.15625.
     */
    private static float smooth(final float value) {
        final float x = Math.max(0f, Math.min(1f, value));
        return x * x * (3f - 2f * x);
    }

    /**
     * Slerps one part between the floor frame and the next by the fractional remainder; for a
     * looping 5-frame clip, frame 9.5 becomes 9.5 % 4 = 1.5, blending frames 1 and 2 at 0.5, while
     * a non-looping one clamps frame 7 to frame 4.
     */
    private static Quaternionf sample(final Clip clip, float frame, final int part) {
        // Looping clips wrap over all but the last frame; other clips clamp at their end.
        frame = clip.loop ? frame % (clip.frames.length - 1) : Math.min(frame, clip.frames.length - 1);
        // Java's % keeps the sign of the dividend, so a negative frame stays negative until this
        // clamp.
        frame = Math.max(0f, frame);
        final int first = (int) frame;
        final int last = Math.min(clip.frames.length - 1, first + 1);
        final float[] a = clip.frames[first][part], b = clip.frames[last][part];
        return new Quaternionf(a[0], a[1], a[2], a[3])
                .slerp(new Quaternionf(b[0], b[1], b[2], b[3]), frame - first);
    }

    public static void apply(final HumanoidModel<?> model, final LivingEntity player) {
        final RideController controller = RideControllers.of(player.m_20202_());
        if (controller == null) return;
        final LivingEntity creature = controller.entity();
        final float partial = Minecraft.m_91087_().m_91296_();
        final float elapsed = controller.gestureTime(partial);
        final float gestureLength = controller.gestureLength();
        // Out-of-range gesture numbers fall back to the nearest end of MODES rather than throwing.
        final int mode = Math.max(0, Math.min(MODES.length - 1, controller.gesture()));
        final Clip idle = CLIPS.get("idle"), active = CLIPS.get(MODES[mode]);

        // Gestures ease in at their start and out before their end over the idle loop.
        final float blend = mode == 0 ? 0f : smooth(elapsed / 4f) * smooth((gestureLength - elapsed) / 5f);
        final Quaternionf[] rot = new Quaternionf[6];
        for (int part = 0; part < 6; part++) {
            // Idle runs on the creature's tick count, while the gesture clip is stretched so
            // elapsed 0..gestureLength spans all frames; 11 frames, length 20, elapsed 5 gives
            // frame 2.5.
            final Quaternionf ambient = sample(idle, creature.f_19797_ + partial, part);
            final Quaternionf gesture = sample(active, elapsed / gestureLength
                    * (active.frames.length - 1), part);
            // slerp writes into ambient and returns it, so no extra allocation is needed.
            rot[part] = ambient.slerp(gesture, blend);
        }

        // Steering leans the upper body and swings the arms in opposite directions.
        final float steering = controller.steering();
        // premul applies the lean as lean × rotation, tilting parts 0–3 about the fixed Z axis
        // after their own rotation.
        final Quaternionf lean = new Quaternionf().rotationZ(-steering * 0.12f);
        for (int part = 0; part < 4; part++) rot[part].premul(lean);
        // rotateX post-multiplies, so the arm swing is about each arm's own X axis, with opposite
        // signs for the two arms.
        rot[2].rotateX(-steering * 0.28f);
        rot[3].rotateX(steering * 0.28f);

        // Frame-rate independent damping toward the newly sampled pose.
        final double time = creature.m_9236_().m_46467_() + (double) partial;
        final var previous = POSES.get(creature);
        // Damping runs only when time moved forward by under 10 ticks; a first sample, a backward
        // step or a long gap snaps to the new pose.
        if (previous != null && time >= previous.time && time - previous.time < 10d) {
            // amount = 1 − e^(−Δ/1.6): Δ 1 gives about 0.465, and two Δ 0.5 steps of about 0.268
            // each compound to the same value, so the rate does not depend on frame rate.
            final float amount = 1f - (float) Math.exp(-(time - previous.time) / 1.6d);
            for (int part = 0; part < 6; part++) {
                // Copying keeps the stored previous rotations unchanged.
                rot[part] = new Quaternionf(previous.rotations[part]).slerp(rot[part], amount);
            }
        }
        // Copies are stored because rot entries are replaced or normalized in place later; the leg
        // entries are stored too, but the fixed leg rotations below replace them, so legs are
        // never damped.
        POSES.put(creature, new Smoothed(time, Arrays.stream(rot).map(Quaternionf::new).toArray(Quaternionf[]::new)));

        // Legs keep a fixed seated angle with a slight roll from steering.
        rot[4] = new Quaternionf().rotationX(-0.24f).rotateZ(-0.14f - steering * 0.025f);
        rot[5] = new Quaternionf().rotationX(-0.24f).rotateZ(0.14f - steering * 0.025f);

        // Mount is assembled in stages: crouch, vault, landing compression, then settle.
        final float mount = controller.mountProgress(partial);
        // Both stay 0 once mount reaches 1, leaving the knee bend at its base 0.48.
        float vault = 0f, impact = 0f;
        if (mount < 1f) {
            // Each phase is a rising smoothstep times a falling one: mount 0.17 gives rise
            // smooth(0.5) × 1 = 0.5, mount 0.81 gives land 0.5, and mount 0.035 gives crouch 0.5.
            float rise = smooth((mount - 0.08f) / 0.18f) * (1f - smooth((mount - 0.68f) / 0.24f));
            float land = smooth((mount - 0.75f) / 0.12f) * (1f - smooth((mount - 0.90f) / 0.10f));
            final float crouch = smooth(mount / 0.07f) * (1f - smooth((mount - 0.12f) / 0.14f));
            vault = rise;
            // Crouch peaks at 0.65 and landing at 0.5; mount 0.035 gives impact 0.325.
            impact = Math.max(crouch * 0.65f, land * 0.5f);
            // Slerping from identity fades parts in from neutral: part 0 by mount 0.2, part 1 from
            // 0.15 to 0.35 starting from a forward pitch of 0.25 × impact, and the arms by 0.12.
            rot[0] = new Quaternionf().slerp(rot[0], smooth(mount / 0.2f));
            rot[1] = new Quaternionf().rotationX(0.25f * impact)
                    .slerp(rot[1], smooth((mount - 0.15f) / 0.2f));
            rot[2] = new Quaternionf().slerp(rot[2], smooth(mount / 0.12f));
            rot[3] = new Quaternionf().slerp(rot[3], smooth(mount / 0.12f));
            // The arms are then pulled toward raised poses by up to 85% of rise.
            rot[2].slerp(new Quaternionf().rotationX(-2.5f).rotateZ(-0.22f), rise * 0.85f);
            rot[3].slerp(new Quaternionf().rotationX(-2.3f).rotateZ(0.30f), rise * 0.85f);
            // During boarding, leg 4 pitches further than leg 5 (0.9 against 0.5 of rise), and
            // neither takes steering roll.
            rot[4] = new Quaternionf().rotationX(-0.24f - rise * 0.9f - impact * 0.6f).rotateZ(-0.14f);
            rot[5] = new Quaternionf().rotationX(-0.24f - rise * 0.5f - impact * 0.6f).rotateZ(0.14f);
        }

        // Order matches the rot indices 0..5, and the pivots array uses the same order.
        final ModelPart[] parts = {
                model.f_102808_, model.f_102810_, model.f_102812_, model.f_102811_, model.f_102814_,
                model.f_102813_
        };
        final float[][] pivots = {
                {0f, -12f, 0f}, {0f, -12f, 0f},
                {model.f_102812_.m_233566_().f_171405_, model.f_102812_.m_233566_().f_171406_ - 12f, 0f},
                {model.f_102811_.m_233566_().f_171405_, model.f_102811_.m_233566_().f_171406_ - 12f, 0f},
                {1.9f, 0f, 0f}, {-1.9f, 0f, 0f}
        };

        // Starts far below any corner so the first leg corner replaces it; both legs are always
        // visited, so it ends as the largest corner y.
        float lowest = -100f;
        for (int part = 0; part < 6; part++) {
            final Vector3f position = new Vector3f(pivots[part]);
            // Only parts 0–3 have their pivots carried round by part 1's rotation, so they follow
            // it; leg pivots stay fixed.
            if (part < 4) rot[1].transform(position);

            // Pivots are relative to the torso's rotation origin; shift them back into model space.
            position.y += 12f;
            parts[part].m_104227_(position.x, position.y, position.z);

            // normalize changes rot[part] in place; the three angles come from the usual
            // quaternion-to-Euler formulas about X, Y and Z, with the asin argument clamped so
            // rounding cannot yield NaN.
            final Quaternionf transform = rot[part].normalize();
            parts[part].f_104203_ = (float) Math.atan2(2f * (transform.w * transform.x + transform.y * transform.z),
                    1f - 2f * (transform.x * transform.x + transform.y * transform.y));
            parts[part].f_104204_ = (float) Math.asin(Math.max(-1f, Math.min(1f, 2f * (transform.w * transform.y
                    - transform.z * transform.x))));
            parts[part].f_104205_ = (float) Math.atan2(2f * (transform.w * transform.z + transform.x * transform.y),
                    1f - 2f * (transform.y * transform.y + transform.z * transform.z));

            // Knee angle is 0.48 + vault × (1.05 for part 4, 0.7 for part 5) + impact × 1.2; vault
            // 0.5 with no impact gives 1.005 radians on part 4.
            if (part >= 4) {
                // Bend the knees; the vault and landing phases bend them further.
                LimbBend.set(parts[part], 6f, new Quaternionf().rotationX(
                        0.48f + vault * (part == 4 ? 1.05f : 0.7f) + impact * 1.2f));
            }

            // Track the lowest corner of each bent leg so the rider can be placed on the ground line.
            if (part >= 4) for (int corner = 0; corner < 8; corner++) {
                // Bits 0, 1 and 2 of corner choose x ±2, y 0 or 12 and z ±2, enumerating all eight
                // corners of a 4×12×4 box.
                final Vector3f shaft = new Vector3f((corner & 1) == 0 ? -2f : 2f,
                        (corner & 2) == 0 ? 0f : 12f, (corner & 4) == 0 ? -2f : 2f);
                LimbBend.deform(shaft, LimbBend.get(parts[part]));
                // Each corner is bent, then rotated by the leg's rotation and moved by its pivot,
                // matching where the leg is drawn.
                rot[part].transform(shaft).add(position);
                lowest = Math.max(lowest, shaft.y);
            }
        }

        // Vanilla grounds the upright rider at 24; use the actual bent leg extent instead.
        for (final ModelPart part : parts) part.f_104201_ += 24f - lowest;
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Holds only static members.
     */
    private RiderPose() {}
}
