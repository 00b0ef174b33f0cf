/*
 * Gives the Zinogre's animation-driven visual effects a skeleton and world poses to attach to, and
 * registers two effect adapters for the entity. The body skeleton is extended with two anchor
 * bones, and two profiles are checked against it: the native profile, and a right-handed shell
 * profile built by editing the base profile's JSON. attachments turns a solved body pose into a
 * pose of the extended skeleton, optionally mirrored left to right. register hooks both profiles
 * to the entity through NodeEffects.Adapter instances that choose an action key, an age and a pose
 * on each frame.
 */
package dev.mhr.creature.zinogre.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.zinogre.ZinogreAssets;
import dev.mhr.creature.zinogre.ZinogreEntity;
import dev.mhr.creature.zinogre.ZinogreModule;
import dev.mhr.creature.zinogre.ZinogreRoarAnchor;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ZinogreMotionEffects {
    /**
     * SKELETON must stay declared first, because profile() and rightShell() validate against it
     * while the class initializes, and a later declaration would hand them null.
     */
    public static final Skeleton SKELETON = skeleton();
    private static final NodeEffectProfile PROFILE = profile();
    private static final NodeEffectProfile RIGHT_SHELL = rightShell();
    private static final JsonObject ACTIONS = ZinogreAssets.json("actions");

    // Body skeleton plus two unparented effect anchors appended at the end.
    private static Skeleton skeleton() {
        var body = ZinogreAssets.SKELETON;
        var bones = new ArrayList<Skeleton.Bone>();
        // Body bones are copied in order so their indices match ZinogreAssets.SKELETON; the
        // anchors then land at body.size() and body.size() + 1, which attachments relies on.
        for (int i = 0; i < body.size(); i++) bones.add(body.bone(i));
        bones.add(new Skeleton.Bone("EffectEntity", -1, 0, 0, 0));
        bones.add(new Skeleton.Bone("EffectRoarFront", -1, 0, 0, 0));
        return new Skeleton(body.id(), bones);
    }

    private static NodeEffectProfile profile() {
        try (var reader = ZinogreAssets.reader("/assets/mhr/vfx_nodes/zinogre_native_v3/profile.json")) {
            var profile = NodeEffectProfile.read(reader, ZinogreAssets.WORLD_RATIO);
            profile.validateSkeleton(SKELETON);
            return profile;
        } catch (Exception error) {
            // Any read or validation failure becomes an IllegalStateException, so the class fails
            // to initialize rather than running without effects.
            throw new IllegalStateException("Zinogre native motion effects", error);
        }
    }

    public static NodeEffectProfile sourceProfile() { return PROFILE; }

    // Copies the uppercut shell node and its powered actions onto the entity anchor for the right-handed variant.
    private static NodeEffectProfile rightShell() {
        try (var reader = ZinogreAssets.reader("/assets/mhr/vfx_nodes/zinogre/profile.json")) {
            var json = JsonParser.parseReader(reader).getAsJsonObject();
            // deepCopy leaves the original "uppercut:shell" node pointing at its own bone while
            // the copy is moved to the EffectEntity anchor.
            var node = json.getAsJsonObject("nodes").getAsJsonObject("uppercut:shell").deepCopy();
            node.addProperty("bone", "EffectEntity");
            json.getAsJsonObject("nodes").add("uppercut:right-shell", node);
            // Each copied event is retargeted to the new node and its id gets a "right_" prefix
            // (an id "burst" becomes "right_burst"), so the copies never share ids with the
            // originals.
            for (var phase : List.of("upper", "upper_follow")) {
                var action = json.getAsJsonObject("actions").getAsJsonObject("powered." + phase).deepCopy();
                for (JsonElement value : action.getAsJsonArray("events")) {
                    var event = value.getAsJsonObject();
                    event.addProperty("node", "uppercut:right-shell");
                    event.addProperty("id", "right_" + event.get("id").getAsString());
                }
                // "upper" is stored as "powered.upper_right" and "upper_follow" as
                // "powered.upper_right_follow", the exact keys the right-uppercut adapter builds
                // from "powered." plus the entity action.
                json.getAsJsonObject("actions").add(phase.equals("upper") ? "powered.upper_right" : "powered.upper_right_follow", action);
            }
            // The edited tree is written back to a string so the standard profile reader parses it
            // like a file.
            var result = NodeEffectProfile.read(new StringReader(json.toString()), ZinogreAssets.WORLD_RATIO);
            result.validateSkeleton(SKELETON);
            return result;
        } catch (Exception error) {
            throw new IllegalStateException("Zinogre mirrored uppercut shell", error);
        }
    }

    /**
     * Returns false when the action is missing from actions.json or has no "mirrored" flag.
     */
    public static boolean mirrored(String action) {
        return ACTIONS.has(action)
            && ACTIONS.getAsJsonObject(action).has("mirrored")
            && ACTIONS.getAsJsonObject(action).get("mirrored").getAsBoolean();
    }

    private static String opposite(String name) {
        var other = name.startsWith("L_") ? "R_" + name.substring(2)
            : name.startsWith("R_") ? "L_" + name.substring(2) : name;
        // Falls back to the original name when there is no L_/R_ prefix or no matching bone, so
        // "L_Hand_00" becomes "R_Hand_00" only if that bone exists.
        return ZinogreAssets.SKELETON.names().contains(other) ? other : name;
    }

    public static SkeletonPose.WorldPose attachments(SkeletonPose.WorldPose body, boolean mirror) {
        return attachments(body, mirror, false);
    }

    public static SkeletonPose.WorldPose attachments(SkeletonPose.WorldPose body, boolean mirror, boolean powered) {
        var matrices = new Matrix4f[SKELETON.size()];
        var rotations = new Quaternionf[matrices.length];
        // Only body bones are filled here; the two anchor slots after them are set separately
        // below.
        for (int i = 0; i < ZinogreAssets.SKELETON.size(); i++) {
            var bone = SKELETON.bone(i).name();
            matrices[i] = body.matrix(mirror ? opposite(bone) : bone);
            // Each bone takes its opposite-side bone's matrix and is then flipped in local x, so a
            // left-side effect appears on the right side.
            if (mirror) matrices[i].scale(-1f, 1f, 1f);
            rotations[i] = new Quaternionf();
        }
        int entity = ZinogreAssets.SKELETON.size();
        // The entity anchor sits at the model origin, flipped in x when mirrored, so effects
        // attached to it follow the same reflection.
        matrices[entity] = new Matrix4f().scale(mirror ? -1f : 1f, 1f, 1f);
        rotations[entity] = new Quaternionf();
        matrices[entity + 1] = ZinogreRoarAnchor.frame(body, powered);
        rotations[entity + 1] = new Quaternionf();
        return SkeletonPose.WorldPose.fromMatrices(SKELETON, matrices, rotations);
    }

    public static void register() {
        NodeEffects.register(ZinogreModule.ENTITY.get(), "native-motion", new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return PROFILE; }
            @Override public String action(ZinogreEntity e) {
                // An empty key means no effect; once m_6084_ is false, effects continue only
                // during "die".
                if (!e.m_6084_() && !e.action().equals("die")) return "";
                var motion = e.effectMotion();
                // Unpowered motions are prefixed, so "bite" looks up "normal.bite", while powered
                // motions use the bare motion name.
                return e.motionPowered() ? motion : "normal." + motion;
            }
            @Override public float age(ZinogreEntity e, float partial) { return e.motionEffectAge(partial); }
            @Override public long generation(ZinogreEntity e) { return e.generation(); }
            @Override public boolean firstFrame(ZinogreEntity e, float age) {
                // The transform action tolerates an action age up to 5 before it no longer counts
                // as the first frame; every other action allows 1.
                return e.actionAge(0) <= (e.action().equals("transform") ? 5 : 1);
            }
            @Override public SkeletonPose.WorldPose pose(ZinogreEntity e, float age) {
                return attachments(e.solvedMotionEffectPose(age), mirrored(e.effectMotion()), e.powered());
            }
            @Override public Matrix4f modelToEntity(ZinogreEntity e, float partial) { return e.modelToEntity(partial); }
        });
        NodeEffects.register(ZinogreModule.ENTITY.get(), "right-uppercut-shell", new NodeEffects.Adapter<>() {
            @Override public NodeEffectProfile profile() { return RIGHT_SHELL; }
            @Override public String action(ZinogreEntity e) {
                // Fires only for the two right-hand uppercut actions while powered, matching the
                // keys added in rightShell.
                return e.m_6084_() && e.motionPowered()
                    && (e.action().equals("upper_right") || e.action().equals("upper_right_follow"))
                    ? "powered." + e.action() : "";
            }
            @Override public float age(ZinogreEntity e, float partial) { return e.effectAge(partial); }
            @Override public long generation(ZinogreEntity e) { return e.generation(); }
            @Override public SkeletonPose.WorldPose pose(ZinogreEntity e, float age) {
                // Always mirrored, so the copied shell on the entity anchor is flipped to the
                // right-hand side.
                return attachments(e.solvedEffectPose(age), true);
            }
            @Override public Matrix4f modelToEntity(ZinogreEntity e, float partial) { return e.modelToEntity(partial); }
            @Override public Vec3 groundPoint(ZinogreEntity e, NodeEffectProfile.Event event, Vec3 p) {
                // Keeps the event's x and z and places it 2 units above m_20186_, without the
                // WORLD_RATIO scaling used by powered-strike.
                return new Vec3(p.f_82479_, e.m_20186_() + 2, p.f_82481_);
            }
            @Override public boolean cancelOnChange() { return true; }
        });
    }

    private ZinogreMotionEffects() {}
}
