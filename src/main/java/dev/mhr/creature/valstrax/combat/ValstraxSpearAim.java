/*
 * Decides whether the Valstrax spear strike can reach a target, and bends a wing toward a stored
 * aim point. canReach replays the move's baked frames from reachSamples, aims each one with
 * capture and apply, and tests the hit volumes against a thin box around the target. apply and
 * rotate read the aim point from the action tag that capture fills. They turn the wing bones about
 * the wing root so that the reference direction from reference points at that target. REFERENCES
 * and REACH are lazy caches shared by all callers and are guarded by synchronized methods.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.combat.CombatVolume;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ValstraxSpearAim {
    private record Reference(Vector3f pivot, Vector3f direction) {}

    /**
     * Cache keyed by clip name joined with the side flag, for example "em086_05_02300true". Each
     * entry is filled once by reference.
     */
    private static final Map<String, Reference> REFERENCES = new HashMap<>();
    /**
     * Cache of baked reach frames for each move id, filled once per move by reachSamples.
     */
    private static final Map<Integer, List<ReachSample>> REACH = new HashMap<>();

    public static boolean canReach(int move, Vec3 relative, float height, float yaw) {
        // Unsupported moves and targets where m_165925_ of relative exceeds 196 (14 squared) fail
        // before any pose work is done.
        if (!supports(move) || relative.m_165925_() > 14.0 * 14.0) {
            return false;
        }
        // The target is a 0.6-wide box centred on relative's first and third components, rising by
        // height from its second component.
        var target = CombatVolume.box(new AABB(
                relative.f_82479_ - .3,
                relative.f_82480_,
                relative.f_82481_ - .3,
                relative.f_82479_ + .3,
                relative.f_82480_ + height,
                relative.f_82481_ + .3));
        // One tag is reused for every sample; capture overwrites the same side's keys each time.
        var action = new CompoundTag();
        for (var sample : reachSamples(move)) {
            // apply and rotate write into the matrices in place, so each sample is copied to keep
            // the cached REACH poses unchanged.
            var pose = new Matrix4f[sample.pose.length];
            for (var i = 0; i < pose.length; i++) {
                pose[i] = new Matrix4f(sample.pose[i]);
            }
            // The sample origin is baked facing yaw 0, so it is turned by -yaw into the caller's
            // frame.
            var offset = new Matrix4f().rotateY((float) Math.toRadians(-yaw)).transformPosition(
                    new Vector3f((float) sample.origin.f_82479_, (float) sample.origin.f_82480_,
                            (float) sample.origin.f_82481_));
            var origin = new Vec3(offset.x, offset.y, offset.z);
            // Aims at the column's mid-height, relative shifted up by height * 0.5, and always as
            // a first strike.
            capture(action, sample.left, false, relative.m_82520_(0, height * .5, 0));
            // "em086_05_02300" matches none of apply's weight branches. The sample's side
            // therefore gets weight 1, fully aimed, and the other side gets 0.
            apply(ValstraxAssaultRig.INSTANCE, pose, action, "em086_05_02300",
                    sample.frame, sample.left, origin, yaw + sample.yaw);
            var world = ValstraxAssaultRig.world(yaw + sample.yaw);
            // The first sample whose volumes meet the target box ends the search with true.
            if (ValstraxAttackShapes.volumes(pose, world, origin, "body/0", sample.mask,
                            false)
                    .stream()
                    .anyMatch(volume -> volume.intersects(target))) {
                return true;
            }
        }
        return false;
    }

    private record ReachSample(Matrix4f[] pose, Vec3 origin, float yaw, float frame, boolean left, int mask) {}

    /**
     * Walks the move's phases and sums root travel and heading until it reaches the first phase
     * whose source ends in "02300". It then bakes that phase's strike frames and stops. If no such
     * phase exists, the list is empty and canReach returns false.
     */
    private static synchronized List<ReachSample> reachSamples(int move) {
        return REACH.computeIfAbsent(move, ignored -> {
            var rig = ValstraxAssaultRig.INSTANCE;
            var feet = new ValstraxFootPlacement(
                    ValstraxSurface.read(new InputStreamReader(
                            ValstraxSpearAim.class.getResourceAsStream("/data/mhr/valstrax/native_surface.json"),
                            StandardCharsets.UTF_8)),
                    rig::boneParent);
            var samples = new ArrayList<ReachSample>();
            Vec3 origin = Vec3.f_82478_;
            float yaw = 0;
            for (var phase : ValstraxMoves.get(move).phases()) {
                // Subtracts the clip's starting heading so the phase begins facing the heading
                // accumulated from earlier phases.
                var rootYaw = yaw - rig.sourceHeading(phase.clip(), 0, phase.mirror());
                if (!phase.source().endsWith("02300")) {
                    // A looping phase lasts its tick count at 20 per second, for example 40 ticks
                    // gives 2 s. Any other phase plays the whole clip.
                    var seconds = phase.loop() ? phase.ticks() / 20f : rig.duration(phase.clip());
                    var travel = rig.rootTravel(phase.clip(), seconds);
                    if (phase.mirror()) {
                        travel.x = -travel.x;
                    }
                    ValstraxAssaultRig.world(rootYaw).transformDirection(travel);
                    // Only horizontal travel is accumulated between phases.
                    origin = origin.m_82520_(travel.x, 0, travel.z);
                    yaw = rootYaw + rig.sourceHeading(phase.clip(), seconds, phase.mirror());
                    continue;
                }
                // Frames 31, 33, …, 45 give eight samples inside hitting's 31–45 window for
                // "02300", at 60 frames per second.
                for (var frame = 31f; frame <= 45f; frame += 2f) {
                    var seconds = frame / 60f;
                    var heading = rig.sourceHeading(phase.clip(), seconds, phase.mirror());
                    var pose = rig.matricesInto(phase.clip(), seconds, phase.clip(), seconds, 1, phase.mirror(),
                            phase.mirror(), null, heading, heading);
                    // Root motion is stripped from the pose and travel is added to the sample
                    // origin instead. Vertical travel is clamped at 0.
                    rig.removeNativeVerticalRoot(pose, phase.clip(), seconds, phase.clip(), seconds, 1);
                    rig.removeHorizontalRoot(pose);
                    feet.apply(pose);
                    var travel = rig.rootTravel(phase.clip(), seconds);
                    if (phase.mirror()) {
                        travel.x = -travel.x;
                    }
                    ValstraxAssaultRig.world(rootYaw).transformDirection(travel);
                    samples.add(new ReachSample(pose, origin.m_82520_(travel.x, Math.max(0, travel.y), travel.z),
                            rootYaw + heading, frame, phase.mirror(), phase.mirror() ? 4 : 8));
                }
                // Later phases are never sampled.
                break;
            }
            return samples;
        });
    }

    private ValstraxSpearAim() {}

    public static boolean supports(int move) {
        return move == 28 || move == 29
                || move == 32 || move == 33;
    }

    /**
     * Commit frame of a spear strike source, or infinity when the source is no strike.
     */
    public static float commit(String source) {
        return source.endsWith("02300") ? 20 : source.endsWith("02312") ? 2 : Float.POSITIVE_INFINITY;
    }

    /**
     * The two loop suffixes are matched case-insensitively; the other suffixes must match exactly.
     */
    public static boolean windup(String source) {
        return source.endsWith("02040") || source.toLowerCase().endsWith("02052_loop")
                || source.endsWith("02308") || source.toLowerCase().endsWith("02060_loop");
    }

    public static boolean strike(String source) {
        return source.endsWith("02300") || source.endsWith("02312");
    }

    /**
     * Windows are inclusive. For example frame 25 of an "02312" source hits, and any other source
     * never hits.
     */
    public static boolean hitting(String source, float frame) {
        return source.endsWith("02300") ? frame >= 31 && frame <= 45
                : source.endsWith("02312") && frame >= 15 && frame <= 25;
    }

    /**
     * Computes, once per clip and side, the rest direction from the wing root to the Jet_04 nozzle
     * tip. It uses frame 38 of the first strike or frame 20 of the second, at 60 fps. orElseThrow
     * fails if the rig has no such nozzle.
     */
    private static synchronized Reference reference(ValstraxAssaultRig rig, boolean left, boolean second) {
        var clip = second ? "em086_05_02312" : "em086_05_02300";
        var key = clip + left;
        return REFERENCES.computeIfAbsent(key, ignored -> {
            var time = (second ? 20 : 38) / 60f;
            var heading = rig.sourceHeading(clip, time, left);
            var pose = rig.matricesInto(clip, time, clip, time, 1, left, left, null, heading, heading);
            rig.removeHorizontalRoot(pose);
            var pivot = pose[rig.boneIndex(left ? "L_Wing_00" : "R_Wing_00")].getTranslation(new Vector3f());
            var nozzle = Arrays.stream(rig.nozzles())
                    .filter(candidate -> candidate.name().equals(left ? "L_Jet_04" : "R_Jet_04")).findFirst()
                    .orElseThrow();
            var tip = pose[nozzle.bone()].transformPosition(new Vector3f(nozzle.origin()));
            return new Reference(pivot, tip.sub(pivot).normalize());
        });
    }

    /**
     * Stores the aim point under SpearL* or SpearR* keys. The Valid flag is what lets rotate act
     * on that side.
     */
    public static void capture(CompoundTag action, boolean left, boolean second, Vec3 target) {
        var key = left ? "SpearL" : "SpearR";
        action.m_128347_(key + "X", target.f_82479_);
        action.m_128347_(key + "Y", target.f_82480_);
        action.m_128347_(key + "Z", target.f_82481_);
        action.m_128379_(key + "Second", second);
        action.m_128379_(key + "Valid", true);
    }

    /**
     * Picks blend weights from the source suffix. For example "02040" at frame 12 gives 0.5, and
     * "02308" at frame 2 gives 0.25 for this side and 0.75 for the other. "02304" fades to 0 at
     * frame 40, and "02334" steps from 1 to 0.5 to 0 at frames 12 and 17. Any other source gives 1
     * and 0.
     */
    public static void apply(
            ValstraxAssaultRig rig,
            Matrix4f[] pose,
            CompoundTag action,
            String source,
            float frame,
            boolean left,
            Vec3 origin,
            float yaw) {
        float weight = 1, other = 0;
        if (source.endsWith("02040")) {
            weight = Math.min(1, frame / 24);
        } else if (source.endsWith("02308")) {
            weight = Math.min(1, frame / 8);
            other = 1 - weight;
        } else if (source.endsWith("02304")) {
            weight = Math.max(0, 1 - frame / 40);
        } else if (source.endsWith("02334")) {
            weight = frame < 12 ? 1 : frame < 17 ? .5f : 0;
        }
        rotate(rig, pose, action, left, weight, origin, yaw);
        rotate(rig, pose, action, !left, other, origin, yaw);
        // Membranes are rebuilt after both rotations because the wing bone matrices changed.
        rig.rebuildMembranes(pose);
    }

    private static void rotate(
            ValstraxAssaultRig rig,
            Matrix4f[] pose,
            CompoundTag action,
            boolean left,
            float weight,
            Vec3 origin,
            float yaw) {
        var key = left ? "SpearL" : "SpearR";
        // A zero weight or a side without a captured target leaves the pose untouched.
        if (weight <= 0 || !action.m_128471_(key + "Valid")) {
            return;
        }
        var root = rig.boneIndex(left ? "L_Wing_00" : "R_Wing_00");
        var pivot = pose[root].getTranslation(new Vector3f());
        var target = new Vector3f(
                (float) (action.m_128459_(key + "X") - origin.f_82479_),
                (float) (action.m_128459_(key + "Y") - origin.f_82480_),
                (float) (action.m_128459_(key + "Z") - origin.f_82481_));
        // Moves the aim point into pose space by removing origin and undoing the world yaw, then
        // makes it relative to the wing root.
        ValstraxAssaultRig.world(yaw).invert().transformPosition(target);
        target.sub(pivot);
        // A target at the pivot has no direction, so the rotation is skipped.
        if (!target.isFinite() || target.lengthSquared() < 1.0E-6f) {
            return;
        }
        var reference = reference(rig, left, action.m_128471_(key + "Second"));
        // Slerps from identity by weight, so 0.5 turns halfway along the shortest arc from the
        // reference direction to the target.
        var rotation = new Quaternionf().slerp(
                new Quaternionf().rotationTo(reference.direction, target.normalize()), weight);
        // Rotates about the pivot: translate there, rotate, translate back.
        var delta = new Matrix4f().translation(pivot).rotate(rotation).translate(-pivot.x, -pivot.y, -pivot.z);
        // Only bones indexed from root upward are checked. Each one whose parent chain reaches
        // root is pre-multiplied by delta in place, which moves the wing with all its children.
        for (var bone = root; bone < rig.nativeBoneCount(); bone++) {
            var cursor = bone;
            while (cursor >= 0) {
                if (cursor == root) {
                    delta.mul(pose[bone], pose[bone]);
                    break;
                }
                cursor = rig.boneParent(cursor);
            }
        }
    }
}
