/*
 * Loads the Arzuros data from classpath JSON once, in the static initializer: the geometry
 * fingerprint, then the skeleton, then each action with all of its variants. Any missing resource
 * or IOException stops class initialisation with an IllegalStateException, so a broken data file
 * fails early. The lookup and sampling helpers read from the resulting immutable maps. For action
 * keys that own their root yaw, sampling turns the clip's Cog back so the entity's yaw sets the
 * facing. effectProfile merges the roar effect data into the VFX profile and scales its motion
 * into blocks.
 */
package dev.mhr.creature.arzuros;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.mhr.animation.MotionClip;
import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CreatureScale;
import dev.mhr.vfx.NodeEffectProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArzurosAssets {
    public static final float WORLD_SCALE = CreatureScale.sourceToBlocks(1.1f);
    /**
     * Sixteen model units equal WORLD_SCALE blocks, so a model length of 32 becomes 2 *
     * WORLD_SCALE blocks.
     */
    public static final float MODEL_TO_BLOCKS = WORLD_SCALE / 16f;
    /**
     * The movement box is given in the source's proportions and scales with WORLD_SCALE, just like
     * the model.
     */
    public static final float MOVEMENT_WIDTH = 2.2f * WORLD_SCALE;
    public static final float MOVEMENT_HEIGHT = 2.35f * WORLD_SCALE;
    public static final Skeleton SKELETON;
    public static final String GEOMETRY_FINGERPRINT;
    public static final Map<String, Action> ACTIONS;
    public static final Map<String, List<Action>> VARIANTS;

    /**
     * One playable variant of an action. key is the action name its variants share, mirrored is
     * true when source_flags is 1, and sourceStart is a start frame converted at three frames per
     * tick.
     */
    public record Action(
            String key, String source, float ticks, boolean loop, MotionClip clip, String slot,
            String sourceState, int bank, int motion, boolean mirrored, float sourceStart) {}

    static {
        // The order matters: the skeleton field must be set before any clip built below relies on
        // it. Each resource is closed by try-with-resources.
        try (Reader stamp = reader("/data/mhr/arzuros/geometry-stamp.json")) {
            GEOMETRY_FINGERPRINT = JsonParser.parseReader(stamp).getAsJsonObject()
                    .get("geometry_fingerprint").getAsString();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        try (Reader skeleton = reader("/data/mhr/arzuros/skeleton.json")) {
            SKELETON = Skeleton.read(skeleton);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        var actions = new LinkedHashMap<String, Action>();
        var variants = new LinkedHashMap<String, List<Action>>();
        try (Reader file = reader("/data/mhr/arzuros/actions.json")) {
            // The file's top-level keys are action names, and each holds a variants array plus a
            // default_variant index.
            for (var entry : JsonParser.parseReader(file).getAsJsonObject().entrySet()) {
                var definition = entry.getValue().getAsJsonObject();
                var entries = new ArrayList<Action>();
                for (var value : definition.getAsJsonArray("variants")) {
                    var action = value.getAsJsonObject();
                    float ticks = action.get("ticks").getAsFloat();
                    boolean loop = action.get("loop").getAsBoolean();
                    var binding = action.getAsJsonObject("binding");
                    var state = binding.get("state");
                    // The same source_flags test decides both the mirrored flag and the mirroring
                    // passed to ArzurosAudio. A source_start_frame of 30 gives a sourceStart of
                    // 10, and a missing one gives 0.
                    entries.add(new Action(entry.getKey(), action.get("source").getAsString(), ticks, loop,
                            ArzurosPackedClips.read(action.get("resource").getAsString(), ticks, loop,
                                    ArzurosAudio.events(entry.getKey(), action.get("source").getAsString(),
                                            ticks, loop, action.get("source_flags").getAsInt() == 1,
                                            action.getAsJsonArray("events"))),
                            binding.get("slot").getAsString(),
                            state.isJsonNull() ? null : state.getAsString(),
                            action.get("bank").getAsInt(), action.get("motion").getAsInt(),
                            action.get("source_flags").getAsInt() == 1,
                            action.has("source_start_frame") ? action.get("source_start_frame").getAsFloat() / 3f : 0f));
                }
                // List.copyOf freezes each variant list, so VARIANTS can't be changed through the
                // lists it returns.
                variants.put(entry.getKey(), List.copyOf(entries));
                // ACTIONS holds the same instance as VARIANTS at that index, which lets
                // defaultVariant find it again with indexOf. An empty variants array or an
                // out-of-range default_variant throws during class initialisation.
                actions.put(entry.getKey(), entries.get(definition.get("default_variant").getAsInt()));
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        // The backing LinkedHashMaps keep the file's key order, and only read-only views are
        // published.
        ACTIONS = Collections.unmodifiableMap(actions);
        VARIANTS = Collections.unmodifiableMap(variants);
    }

    /**
     * The caller owns the returned reader and must close it. A missing resource throws rather than
     * returning null.
     */
    public static Reader reader(String resource) {
        InputStream stream = ArzurosAssets.class.getResourceAsStream(resource);
        if (stream == null) throw new IllegalStateException("Missing Arzuros resource: " + resource);
        return new InputStreamReader(stream, StandardCharsets.UTF_8);
    }

    public static Action get(String key) {
        var action = ACTIONS.get(key);
        if (action == null) throw new IllegalArgumentException("Unknown Arzuros action: " + key);
        return action;
    }

    /**
     * Unlike get(key), an unknown key fails here with a NullPointerException, and a bad variant
     * index fails with an index exception.
     */
    public static Action get(String key, int variant) {
        return VARIANTS.get(key).get(variant);
    }

    public static int defaultVariant(String key) {
        return VARIANTS.get(key).indexOf(get(key));
    }

    public static float rootYaw(String key, float ticks) {
        return rootYaw(get(key), ticks);
    }

    /**
     * Turns the model's forward axis (0, 0, -1) by the Cog rotation at that tick and measures the
     * heading in degrees. An identity rotation gives atan2(0, 1) = 0. A rotation that sends
     * forward to (-1, 0, 0) gives atan2(1, 0) = 90.
     */
    public static float rootYaw(Action action, float ticks) {
        // ride_crash always reports zero yaw, whatever its clip does.
        if (action.key().equals("ride_crash")) return 0f;
        Vector3f forward = action.clip().rotation("Cog", ticks).transform(new Vector3f(0f, 0f, -1f));
        return (float) Math.toDegrees(Math.atan2(-forward.x, -forward.z));
    }

    public static SkeletonPose sample(String key, float ticks) {
        return sample(get(key), ticks);
    }

    /**
     * Each call samples a fresh pose from the clip, which is then changed in place.
     */
    public static SkeletonPose sample(Action action, float ticks) {
        var pose = action.clip().sample(ticks);
        if (!ownsRootYaw(action.key())) return pose;
        // Cancel the clip's own root rotation so the entity yaw drives facing.
        int cog = SKELETON.index("Cog");
        // For example, if the clip has turned 90 degrees by this tick, both the Cog offset and its
        // orientation are turned by -90 degrees about Y, so the sampled root faces yaw 0.
        float radians = (float) Math.toRadians(-rootYaw(action, ticks));
        pose.position(cog, pose.position(cog).rotateY(radians));
        pose.rotation(cog, new Quaternionf().rotationY(radians).mul(pose.rotation(cog)));
        return pose;
    }

    /**
     * Matches any key ending in _prepare, any key starting with charge or eat (charge_prepare
     * matches both tests), and seven exact keys.
     */
    public static boolean ownsRootYaw(String key) {
        return key.endsWith("_prepare") || key.startsWith("charge") || key.startsWith("eat")
                || Set.of("stand_up", "stand_down", "roar", "hurt", "backstep",
                "turn_attack", "ride_launch").contains(key);
    }

    public static boolean upright(String key, boolean settled) {
        return upright(get(key), settled);
    }

    /**
     * Samples the last tick when settled and tick 0 otherwise. The pose counts as upright when the
     * solved head sits more than 20 model units (20 * MODEL_TO_BLOCKS blocks) above the Cog.
     */
    public static boolean upright(Action action, boolean settled) {
        var pose = action.clip().sample(settled ? action.ticks() : 0f).solve();
        return pose.position("Head_00").y - pose.position("Cog").y > 20f;
    }

    /**
     * Re-reads and rebuilds the profile on every call, with no caching.
     */
    public static NodeEffectProfile effectProfile() {
        try (var profileReader = reader("/assets/mhr/vfx_nodes/arzuros/profile.json")) {
            var profile = JsonParser.parseReader(profileReader).getAsJsonObject();
            try (var nativeReader = reader("/assets/mhr/vfx_nodes/arzuros/roar-source-20261003.json")) {
                var native_ = JsonParser.parseReader(nativeReader).getAsJsonObject();
                // Only the effects, nodes and appearances sections are merged. A section missing
                // from the roar data is skipped, and a section missing from the profile is created
                // first. A key that already exists throws instead of being overwritten.
                for (var section : List.of("effects", "nodes", "appearances")) {
                    if (!native_.has(section)) continue;
                    if (!profile.has(section)) profile.add(section, new JsonObject());
                    for (var entry : native_.getAsJsonObject(section).entrySet()) {
                        if (profile.getAsJsonObject(section).has(entry.getKey()))
                            throw new IllegalStateException("Duplicate Arzuros roar " + section + ": " + entry.getKey());
                        profile.getAsJsonObject(section).add(entry.getKey(), entry.getValue());
                    }
                }
                // Replace the roar pressure event with the native weak roar events, offset by 18 ticks.
                var events = profile.getAsJsonObject("actions").getAsJsonObject("roar")
                        .getAsJsonArray("events");
                // Removes from the end backwards so that each removal doesn't shift entries not
                // yet checked.
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (events.get(i).getAsJsonObject().get("id").getAsString().equals("roar-pressure"))
                        events.remove(i);
                }
                for (var native_event : native_.getAsJsonObject("actions").getAsJsonObject("state.weak_roar")
                        .getAsJsonArray("events")) {
                    // Each weak-roar event is copied before it is changed, and its id gets a
                    // prefix so it can't collide with the profile's own ids. An event spanning 5
                    // to 12 becomes 23 to 30.
                    var event = native_event.getAsJsonObject().deepCopy();
                    event.addProperty("id", "native-weak-roar:" + event.get("id").getAsString());
                    event.addProperty("start", 18f + event.get("start").getAsFloat());
                    event.addProperty("end", 18f + event.get("end").getAsFloat());
                    events.add(event);
                }
            }
            // Scaling runs after the merge, so the merged roar effects are converted too. For
            // example, a velocity of [0, 2, 0] becomes [0, 2 * WORLD_SCALE, 0]. Every layer must
            // have both velocity and gravity.
            for (var effect : profile.getAsJsonObject("effects").entrySet()) {
                for (var layer : effect.getValue().getAsJsonObject().getAsJsonArray("layers")) {
                    var values = layer.getAsJsonObject();
                    var velocity = values.getAsJsonArray("velocity");
                    for (int i = 0; i < velocity.size(); i++)
                        velocity.set(i, new JsonPrimitive(velocity.get(i).getAsFloat() * WORLD_SCALE));
                    values.addProperty("gravity", values.get("gravity").getAsFloat() * WORLD_SCALE);
                }
            }
            // The edited JSON tree is written back out as text, because NodeEffectProfile.read
            // takes a Reader.
            return NodeEffectProfile.read(new StringReader(profile.toString()));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
