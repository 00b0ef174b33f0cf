/*
 * Loads the hunter skeleton once, at class initialization, and turns ten absolute legacy channels
 * into a hierarchical SkeletonPose. Channels 0 to 5 follow PARTS and 6 to 9 the BENDS of the arms
 * and legs. adapt sets root to facing and pelvis to channel 1, makes head and limbs relative to
 * it, and adds shoulder, hand and weapon offsets.
 */
package dev.mhr.animation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Adapts the ten legacy body channels to the hunter skeleton hierarchy. */
public final class HunterRig {
    public static final Skeleton SKELETON = load();
    public static final String[] PARTS = {"head", "chest", "left_upper_arm", "right_upper_arm",
            "left_thigh", "right_thigh"};
    public static final String[] BENDS = {"left_forearm", "right_forearm", "left_calf", "right_calf"};

    public record Geometry(float leftX, float rightX, float armY, boolean slim) {
        /**
         * palmX is ±1, or ±.5 for slim arms, positive on the left.
         */
        public float palmX(boolean left) { return (left ? 1 : -1) * (slim ? .5f : 1); }
        public float itemShift(boolean left) { return slim ? (left ? -.5f : .5f) : 0; }
    }

    private static Skeleton load() {
        try (InputStream in = HunterRig.class.getResourceAsStream(
                "/assets/mhr/player/hunter_skeleton.json")) {
            // A missing resource is caught and rewrapped like a parse error, so class
            // initialization fails either way.
            if (in == null) throw new IllegalStateException("Missing hunter skeleton");
            return Skeleton.read(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Hunter rig", e);
        }
    }

    public static SkeletonPose adapt(Quaternionf[] source, Quaternionf facing, Geometry geometry,
            Quaternionf leftWeapon, Quaternionf rightWeapon) {
        if (source.length < 10) throw new IllegalArgumentException("Ten legacy body channels required");
        SkeletonPose pose = new SkeletonPose(SKELETON)
            .rotation("root", facing).rotation("pelvis", source[1]);
        // Head and limb channels are absolute, so multiplying by the inverse of channel 1 makes
        // them relative to the pelvis; bend channels pass through as they are.
        Quaternionf torsoInverse = new Quaternionf(source[1]).conjugate();
        pose.rotation("head", new Quaternionf(torsoInverse).mul(source[0]));
        pose.position("left_shoulder", new Vector3f(geometry.leftX, geometry.armY, 0));
        pose.position("right_shoulder", new Vector3f(geometry.rightX, geometry.armY, 0));
        for (int i = 2; i < 6; i++) {
            pose.rotation(PARTS[i], new Quaternionf(torsoInverse).mul(source[i]));
            pose.rotation(BENDS[i - 2], source[i + 4]);
        }
        for (boolean left : new boolean[] {true, false}) {
            String prefix = left ? "left" : "right";
            int arm = left ? 2 : 3;
            Quaternionf weapon = left ? leftWeapon : rightWeapon;
            pose.position(prefix + "_hand", new Vector3f(geometry.palmX(left), 1, 0));
            // The weapon rotation is taken relative to upper arm times bend for that side; a null
            // weapon leaves the bone unset.
            if (weapon != null) pose.rotation(prefix + "_weapon", new Quaternionf(source[arm])
                .mul(source[arm + 4]).conjugate().mul(weapon));
        }
        return pose;
    }

    private HunterRig() {}
}
