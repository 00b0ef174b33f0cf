/*
 * Loads a JSON visual-effect profile with Gson into records, checks every value against fixed
 * bounds and cross-references, and turns node definitions into anchor matrices for a posed
 * skeleton. Instances come only from the two read methods, which decode the JSON and pass the
 * result to the private constructor, where validate runs before the instance is returned, so every
 * profile in use has passed all checks. Callers then look up actions, effects and nodes by key,
 * call validateSkeleton once the skeleton is known, and call nodeAnchor or anchor on each
 * evaluated pose to place layers on a bone or on the entity.
 */
package dev.mhr.vfx;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;

import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

public final class NodeEffectProfile {
    /**
     * Decoded profile, assigned once in the constructor; outside code reaches it only through
     * read-only map views and keyed lookups.
     */
    private final Data data;

    public record Node(String bone, float[] offset, float[] rotation, float[] scale) {}
    public record Frame(String texture, float[] uv) {}
    /**
     * Validate requires each axis_sign component to be exactly 1 or -1, and |range_start| +
     * |range_span| to be at most 64 on each axis.
     */
    public record SourceEmitter(float[] range_start, float[] range_span, float[] horizontal, float[] vertical, boolean extension, float[] axis_sign) {}
    public record PathArea(float[] position, float[] size, float[] color) {}
    /**
     * Validate accepts only type 0 or 1 and exactly four areas.
     */
    public record NodePath(int type, List<PathArea> areas) {}
    public record Emitter(int shape, float[] ranges, float[] rotation, SourceEmitter source, NodePath path) {}
    public record Lightning(String end_node, float[] end_offset, float length, float width, float jitter, int segments, int branches, float branch_length, float refresh, float pixel_step, float[] core_color, float[] edge_color, float[] scale) {}
    public record MeshGroup(float[][] positions, float[][] uv, int[] indices, String texture, float[][] colors) {}
    public record Mesh(List<MeshGroup> groups, float[] rotation) {}
    public record Ribbon(float[] direction, float length, float width, int segments, float[] scale) {}
    public record Polygon(float[] rotation, float offset) {}
    public record Dynamics(String node, float[] offset, float attraction, float noise_amplitude, float noise_frequency, float blink_min, float blink_max, float blink_frequency, boolean event_anchor) {
        /**
         * Prefers the dynamics' own node; if that is blank, falls back to the event's node only
         * when event_anchor is set, otherwise returns an empty string.
         */
        public String targetNode(Event event) { return node != null && !node.isBlank() ? node : event_anchor ? event.node() : ""; }
    }
    /**
     * kind decides which of lightning, mesh, ribbon or polygon must be present; validate rejects a
     * missing one but ignores extra ones for other kinds.
     */
    public record Layer(String id, String name, String kind, List<Frame> frames, String node_override, boolean follow,
            float[] offset, float[] rotation, float[] size, float[] color, boolean additive, float frame_rate,
            float appear, float keep, float vanish, float delay, float interval, int emissions, int capacity,
            boolean continuous, float[] velocity, float drag, float gravity, float growth, float decay, Emitter emitter, Lightning lightning, Mesh mesh, Ribbon ribbon, boolean pixelated, int batch, boolean tied_event, Polygon polygon, List<String> surfaces, Dynamics dynamics) {
        /**
         * Total lifetime in the same units as appear, keep and vanish; validate requires it to be
         * in (0, 1200].
         */
        public float life() { return appear + keep + vanish; }
        public boolean ownerBound() { return follow || tied_event; }
        public boolean terrainSelected() { return surfaces != null && !surfaces.isEmpty(); }
        /**
         * With no surface selection every surface is accepted, including null.
         */
        public boolean acceptsSurface(String surface) { return !terrainSelected() || surfaces.contains(surface); }
        /**
         * Fades in over appear and out over vanish, taking the smaller factor. Example: appear 2,
         * keep 4, vanish 2 gives life 8; age 1 yields min(0.5, 1) = 0.5, age 4 yields 1, age 7
         * yields min(1, 0.5) = 0.5, and age 8 or more yields 0.
         */
        public float alpha(float age) { if (age < 0 || age >= life()) return 0; return Math.min(appear > 0 ? Math.min(1, age / appear) : 1, vanish > 0 ? Math.min(1, (life() - age) / vanish) : 1); }
    }
    public record Effect(String source, List<Layer> layers) {}
    /**
     * unparent_after is boxed so that an absent value stays null and skips its range check.
     */
    public record Event(String id, String binding, String node, List<String> effects, float start, float end, String mode, boolean ground, float delay, boolean finish_emitters, Float unparent_after, boolean unparent_motion_clock) {}
    public record Action(float duration, boolean loop, String source, List<Event> events) {}
    public record Distortion(int type, float influence, float specular_power, float specular_intensity, float[] specular_color) {}
    public record Appearance(float roll, float roll_range, float[] angular_velocity, float[] uv_motion, float[] scale_add, float[] scale_decay, boolean mesh_frames, boolean repeat_frames, String material, String mask_texture, Distortion distortion, boolean scale_accumulate, float node_cycle_ticks, boolean bloom, boolean radial_emitter) {
        /**
         * Accumulating mode sums a geometric series of add scaled by decay, with decay 1 handled
         * separately to avoid dividing by zero; otherwise growth is linear and then damped.
         * Example: add 0.5, decay 0.5, age 2 gives 1 + 0.5 × 0.75 / 0.5 = 1.75 when accumulating,
         * and (1 + 1) × 0.25 = 0.5 when not. The result never drops below 0.001.
         */
        public float meshScale(int axis, float age) { float add = scale_add[axis], decay = scale_decay[axis]; float value = scale_accumulate ? 1 + (decay == 1 ? add * age : add * (1 - (float) Math.pow(decay, age)) / (1 - decay)) : (1 + add * age) * (float) Math.pow(decay, age); return Math.max(0.001f, value); }
    }
    private record Data(int schema, String id, String skeleton, float source_fps, Map<String, Node> nodes,
            Map<String, Effect> effects, Map<String, Action> actions, float model_to_entity_scale, Map<String, Map<String, Appearance>> appearances) {}

    /**
     * Validation runs here, so a malformed profile throws before any instance exists.
     */
    private NodeEffectProfile(Data value) {
        data = value;
        validate();
    }

    /**
     * Decodes values exactly as stored, without world-motion scaling.
     */
    public static NodeEffectProfile read(Reader reader) {
        return new NodeEffectProfile(new Gson().fromJson(reader, Data.class));
    }

    // Scales layer velocity, gravity and dynamics noise amplitude by the world motion ratio before decoding.
    public static NodeEffectProfile read(Reader reader, float worldMotionRatio) {
        // Rejects NaN, infinities, zero and negatives before touching the JSON.
        if (!Float.isFinite(worldMotionRatio) || worldMotionRatio <= 0) throw new IllegalArgumentException("VFX world motion ratio");
        // Works on the parsed tree so the scaled numbers are what Gson later decodes into records;
        // every effect must carry a layers array or the loop throws.
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        for (var effect : root.getAsJsonObject("effects").entrySet()) for (JsonElement value : effect.getValue().getAsJsonObject().getAsJsonArray("layers")) {
            JsonObject layer = value.getAsJsonObject();
            if (layer.has("velocity")) {
                JsonArray velocity = layer.getAsJsonArray("velocity");
                // Each component is multiplied in place, e.g. ratio 0.5 turns [2, 0, -4] into [1,
                // 0, -2].
                for (int axis = 0; axis < velocity.size(); axis++) velocity.set(axis, new JsonPrimitive(velocity.get(axis).getAsFloat() * worldMotionRatio));
            }
            if (layer.has("gravity")) layer.addProperty("gravity", layer.get("gravity").getAsFloat() * worldMotionRatio);
            // A JSON null dynamics is left alone; getAsJsonObject would throw on it.
            if (layer.has("dynamics") && !layer.get("dynamics").isJsonNull()) {
                JsonObject dynamics = layer.getAsJsonObject("dynamics");
                if (dynamics.has("noise_amplitude")) dynamics.addProperty("noise_amplitude", dynamics.get("noise_amplitude").getAsFloat() * worldMotionRatio);
            }
        }
        // Decoding from the edited tree means the constructor validates the scaled values, so
        // bounds such as the dynamics limit of 64 apply after scaling.
        return new NodeEffectProfile(new Gson().fromJson(root, Data.class));
    }
    public String id() {
        return data.id;
    }

    public float framesPerTick() {
        // Treats a tick as one twentieth of a second, e.g. 60 source frames per second gives 3
        // frames per tick.
        return data.source_fps / 20f;
    }

    /**
     * A stored scale of 0 means "unset", and 1/16 is used instead; validate only allows values in
     * [0, 16].
     */
    public float basisScale() { return data.model_to_entity_scale > 0 ? data.model_to_entity_scale : 1f / 16f; }

    public Map<String, Action> actions() {
        // Read-only view over the decoded map, without a copy.
        return Collections.unmodifiableMap(data.actions);
    }
    public Map<String, Node> nodes() { return Collections.unmodifiableMap(data.nodes); }
    public Map<String, Effect> effects() { return Collections.unmodifiableMap(data.effects); }
    /**
     * Returns null when the profile has no appearances, the effect has none, or the layer has
     * none.
     */
    public Appearance appearance(String effect, String layer) { return data.appearances != null && data.appearances.containsKey(effect) ? data.appearances.get(effect).get(layer) : null; }

    public Action action(String key) {
        // Unlike node and effect, an unknown key yields null rather than an exception.
        return data.actions.get(key);
    }

    /**
     * Throws for unknown keys, which lets validate and the anchor methods use it as a reference
     * check.
     */
    public Node node(String key) {
        Node n = data.nodes.get(key);
        if (n == null) {
            throw new IllegalArgumentException("Unknown VFX node " + key);
        }
        return n;
    }

    public Effect effect(String key) {
        Effect e = data.effects.get(key);
        if (e == null) {
            throw new IllegalArgumentException("Unknown VFX effect " + key);
        }
        return e;
    }

    public void validateSkeleton(Skeleton skeleton) {
        if (!data.skeleton.equals(skeleton.id())) {
            throw new IllegalArgumentException("VFX skeleton mismatch");
        }
        for (Node n : data.nodes.values()) {
            // The returned index is discarded; the call serves only as a lookup check for the bone
            // name.
            if (!n.bone.equals("@entity")) skeleton.index(n.bone);
        }
    }

    private static void finite(float v) {
        if (!Float.isFinite(v)) {
            throw new IllegalArgumentException("Non-finite VFX value");
        }
    }

    private static void vector(float[] v, int width) {
        if (v == null || v.length != width) {
            throw new IllegalArgumentException("VFX vector width");
        }
        for (float x : v) finite(x);
    }

    /**
     * Checks width and finiteness first, then requires the squared length within 0.002 of 1, so
     * (0, 0, 0, 0.999) with 0.998 passes.
     */
    private static void quaternion(float[] q) {
        vector(q, 4);
        float n = 0;
        for (float x : q) n += x * x;
        if (Math.abs(n - 1) > 0.002) {
            throw new IllegalArgumentException("VFX quaternion norm");
        }
    }

    /**
     * Order matters: the top-level null checks must pass before any map is iterated, and node and
     * effect references are resolved through the throwing lookups, so each reference must name an
     * existing key.
     */
    private void validate() {
        // Only schema 1 is accepted; source_fps must lie in (0, 240], which also rejects NaN
        // because both comparisons are false only for values in range.
        if (data == null || data.schema != 1 || data.id == null || data.skeleton == null
                || data.source_fps <= 0 || data.source_fps > 240 || data.nodes == null || data.effects == null
                || data.actions == null) {
            throw new IllegalArgumentException("VFX profile schema");
        }
        finite(data.source_fps);
        // Each appearance key must name an existing effect, and each inner key an existing layer
        // id in that effect.
        if (data.appearances != null) for (var entry : data.appearances.entrySet()) {
            Effect effect = effect(entry.getKey());
            for (var layer : entry.getValue().entrySet()) {
                if (effect.layers.stream().noneMatch(candidate -> candidate.id.equals(layer.getKey()))) throw new IllegalArgumentException("Unknown appearance layer");
                Appearance value = layer.getValue();
                finite(value.roll); finite(value.roll_range); vector(value.angular_velocity, 3); vector(value.uv_motion, 4); vector(value.scale_add, 3); vector(value.scale_decay, 3);
                if (value.material != null && !value.material.isBlank()) {
                    // Material, when non-blank, must be one of a fixed set; only "electric_core"
                    // additionally requires a valid mask texture path.
                    if (!Set.of("electric_core", "electric_discharge", "transform_discharge", "zinogre_discharge", "zinogre_glow", "zinogre_arc", "zinogre_point").contains(value.material)) throw new IllegalArgumentException("Unknown source mesh material");
                    if (value.material.equals("electric_core")) texture(value.mask_texture);
                }
                finite(value.node_cycle_ticks);
                if (value.node_cycle_ticks < 0 || value.node_cycle_ticks > 1200) throw new IllegalArgumentException("Node billboard cycle");
                // A positive node cycle is only allowed on a layer whose emitter has a path; the
                // layer is located again by id, since the map key is all that links them.
                if (value.node_cycle_ticks > 0 && effect.layers.stream().filter(candidate -> candidate.id.equals(layer.getKey())).noneMatch(candidate -> candidate.emitter != null && candidate.emitter.path != null)) throw new IllegalArgumentException("Node cycle requires source area path");
                if (value.distortion != null) {
                    Distortion distortion = value.distortion;
                    vector(distortion.specular_color, 3); finite(distortion.influence); finite(distortion.specular_power); finite(distortion.specular_intensity);
                    // Distortion type is limited to 0 through 2 and influence to [0, 8].
                    if (distortion.type < 0 || distortion.type > 2 || distortion.influence < 0 || distortion.influence > 8) throw new IllegalArgumentException("Source distortion parameters");
                }
                for (float decay : value.scale_decay) if (decay < 0 || decay > 2) throw new IllegalArgumentException("Appearance scale decay");
            }
        }
        // A zero scale passes here and is replaced by the default in basisScale.
        finite(data.model_to_entity_scale);
        if (data.model_to_entity_scale < 0 || data.model_to_entity_scale > 16) {
            throw new IllegalArgumentException("VFX model scale");
        }
        // Caps keep a single profile's size bounded: 2048 nodes, 1024 effects, 4096 actions.
        if (data.nodes.size() > 2048 || data.effects.size() > 1024 || data.actions.size() > 4096) {
            throw new IllegalArgumentException("VFX profile bounds");
        }
        for (Node n : data.nodes.values()) {
            if (n.bone == null || n.bone.isBlank()) {
                throw new IllegalArgumentException("Empty VFX bone");
            }
            vector(n.offset, 3);
            quaternion(n.rotation);
            vector(n.scale, 3);
            for (float s : n.scale) if (s <= 0 || s > 64) {
                throw new IllegalArgumentException("VFX scale");
            }
        }
        for (Effect e : data.effects.values()) {
            if (e.layers == null || e.layers.size() > 128) {
                throw new IllegalArgumentException("VFX layers");
            }
            // Layer ids only need to be unique within one effect; the same id may appear in
            // different effects.
            HashSet<String> ids = new HashSet<>();
            for (Layer l : e.layers) {
                if (!ids.add(l.id) || !Set.of("sprite", "lightning", "mesh", "ribbon", "polygon").contains(l.kind) || l.frames == null || l.frames.isEmpty()
                        || l.frames.size() > 1024) {
                    throw new IllegalArgumentException("VFX layer schema");
                }
                // Surfaces must be a subset of a fixed set of six names, with at most six entries.
                if (l.surfaces != null && (l.surfaces.size() > 6 || !Set.of("01_soil", "02_deepwater", "03_shallowwater", "04_ice", "05_sand", "06_magma").containsAll(l.surfaces))) throw new IllegalArgumentException("VFX terrain selection");
                vector(l.offset, 3);
                quaternion(l.rotation);
                vector(l.size, 2);
                vector(l.color, 4);
                vector(l.velocity, 3);
                // All timing values must be finite and non-negative; a layer with all of appear,
                // keep and vanish at zero then fails the positive-life check below.
                for (float x : new float[]{l.appear, l.keep, l.vanish, l.delay, l.interval, l.frame_rate}) {
                    finite(x);
                    if (x < 0) {
                        throw new IllegalArgumentException("Negative VFX time");
                    }
                }
                for (float x : new float[]{l.drag, l.gravity, l.growth, l.decay}) finite(x);
                // emissions and capacity must be 1 to 512, while batch below may be 0; drag and
                // decay are limited to [0, 2].
                if (l.life() <= 0 || l.life() > 1200 || l.emissions < 1 || l.emissions > 512 || l.capacity < 1
                        || l.capacity > 512 || l.drag < 0 || l.drag > 2 || l.decay < 0 || l.decay > 2) {
                    throw new IllegalArgumentException("VFX emission bounds");
                }
                if (l.batch < 0 || l.batch > 512) throw new IllegalArgumentException("VFX emission batch");
                for (float s : l.size) if (s <= 0 || s > 64) {
                    throw new IllegalArgumentException("VFX size");
                }
                for (float c : l.color) if (c < 0 || c > 1) {
                    throw new IllegalArgumentException("VFX colour");
                }
                // A blank override counts as none; a non-blank one must name a known node.
                if (l.node_override != null && !l.node_override.isBlank()) node(l.node_override);
                if (l.dynamics != null) {
                    Dynamics dynamics = l.dynamics;
                    vector(dynamics.offset, 3);
                    if (dynamics.node != null && !dynamics.node.isBlank()) node(dynamics.node);
                    for (float value : new float[]{dynamics.attraction, dynamics.noise_amplitude, dynamics.noise_frequency, dynamics.blink_min, dynamics.blink_max, dynamics.blink_frequency}) {
                        finite(value);
                        if (value < 0 || value > 64) throw new IllegalArgumentException("VFX dynamics bounds");
                    }
                    // blink_min may not exceed blink_max, and blink_max may not exceed 1, although
                    // the loop above allowed values up to 64.
                    if (dynamics.blink_min > dynamics.blink_max || dynamics.blink_max > 1) throw new IllegalArgumentException("VFX blink bounds");
                }
                if (l.emitter != null) {
                    vector(l.emitter.ranges, 3); quaternion(l.emitter.rotation);
                    for (float range : l.emitter.ranges) if (range < 0 || range > 64) throw new IllegalArgumentException("VFX emitter bounds");
                    SourceEmitter source = l.emitter.source;
                    if (source != null) {
                        if (l.emitter.shape < 0 || l.emitter.shape > 2) throw new IllegalArgumentException("VFX source emitter shape");
                        vector(source.range_start, 3); vector(source.range_span, 3); vector(source.horizontal, 2); vector(source.vertical, 2); vector(source.axis_sign, 3);
                        // The sign components are compared with != 1 after Math.abs, so 1 and -1
                        // pass while 0, 0.5 or 2 fail.
                        for (int axis = 0; axis < 3; axis++) if (Math.abs(source.range_start[axis]) + Math.abs(source.range_span[axis]) > 64 || Math.abs(source.axis_sign[axis]) != 1) throw new IllegalArgumentException("VFX source emitter range");
                    }
                    NodePath path = l.emitter.path;
                    if (path != null) {
                        // Area colors are checked as RGBA in [0, 1], positions within ±64, sizes
                        // within [0, 64].
                        if (path.type < 0 || path.type > 1 || path.areas == null || path.areas.size() != 4) throw new IllegalArgumentException("VFX node path");
                        for (PathArea area : path.areas) {
                            vector(area.position, 3); vector(area.size, 3); vector(area.color, 4);
                            for (float value : area.position) if (Math.abs(value) > 64) throw new IllegalArgumentException("VFX path position");
                            for (float value : area.size) if (value < 0 || value > 64) throw new IllegalArgumentException("VFX path size");
                            for (float value : area.color) if (value < 0 || value > 1) throw new IllegalArgumentException("VFX path color");
                        }
                    }
                }
                if (l.kind.equals("lightning")) {
                    Lightning arc = l.lightning;
                    if (arc == null) throw new IllegalArgumentException("Missing VFX lightning");
                    vector(arc.end_offset, 3); vector(arc.scale, 3); vector(arc.core_color, 4); vector(arc.edge_color, 4);
                    for (float value : new float[]{arc.length, arc.width, arc.jitter, arc.branch_length, arc.refresh, arc.pixel_step}) { finite(value); if (value < 0 || value > 64) throw new IllegalArgumentException("VFX lightning dimensions"); }
                    // Lightning needs a positive length and width, a refresh of at least 0.01, 2
                    // to 64 segments and at most 16 branches.
                    if (arc.length <= 0 || arc.width <= 0 || arc.refresh < 0.01 || arc.pixel_step <= 0 || arc.segments < 2 || arc.segments > 64 || arc.branches < 0 || arc.branches > 16) throw new IllegalArgumentException("VFX lightning bounds");
                    for (float value : arc.scale) if (value <= 0 || value > 64) throw new IllegalArgumentException("VFX lightning scale");
                    for (float value : arc.core_color) if (value < 0 || value > 1) throw new IllegalArgumentException("VFX lightning colour");
                    for (float value : arc.edge_color) if (value < 0 || value > 1) throw new IllegalArgumentException("VFX lightning colour");
                    if (arc.end_node != null && !arc.end_node.isBlank()) node(arc.end_node);
                }
                if (l.kind.equals("mesh")) {
                    if (l.mesh == null || l.mesh.groups == null || l.mesh.groups.isEmpty() || l.mesh.groups.size() > 64) throw new IllegalArgumentException("VFX mesh groups");
                    quaternion(l.mesh.rotation);
                    for (MeshGroup group : l.mesh.groups) {
                        // Topology must be consistent: one uv per position, indices a whole number
                        // of triangles, at most 32768 vertices and 196608 indices, i.e. 65536
                        // triangles.
                        if (group.positions == null || group.positions.length == 0 || group.positions.length > 32768 || group.uv == null || group.uv.length != group.positions.length || group.indices == null || group.indices.length % 3 != 0 || group.indices.length > 196608) throw new IllegalArgumentException("VFX mesh topology");
                        texture(group.texture);
                        for (float[] position : group.positions) vector(position, 3);
                        for (float[] uv : group.uv) vector(uv, 2);
                        if (group.colors != null) {
                            if (group.colors.length != group.positions.length) throw new IllegalArgumentException("VFX mesh vertex colors");
                            for (float[] color : group.colors) {
                                vector(color, 4);
                                for (float component : color) if (component < 0 || component > 1) throw new IllegalArgumentException("VFX mesh color bounds");
                            }
                        }
                        // Every index must point at an existing vertex in the same group.
                        for (int index : group.indices) if (index < 0 || index >= group.positions.length) throw new IllegalArgumentException("VFX mesh index");
                    }
                }
                if (l.kind.equals("ribbon")) {
                    Ribbon ribbon = l.ribbon;
                    if (ribbon == null) throw new IllegalArgumentException("Missing VFX ribbon");
                    vector(ribbon.direction, 3); vector(ribbon.scale, 3); finite(ribbon.length); finite(ribbon.width);
                    // Ribbons need a length and width in (0, 64] and 1 to 64 segments.
                    if (ribbon.length <= 0 || ribbon.length > 64 || ribbon.width <= 0 || ribbon.width > 64 || ribbon.segments < 1 || ribbon.segments > 64) throw new IllegalArgumentException("VFX ribbon bounds");
                }
                if (l.kind.equals("polygon")) {
                    if (l.polygon == null) throw new IllegalArgumentException("Missing VFX polygon");
                    quaternion(l.polygon.rotation); finite(l.polygon.offset);
                    if (Math.abs(l.polygon.offset) > 64) throw new IllegalArgumentException("VFX polygon offset");
                }
                // Every frame texture must have the namespace:path form, lowercase letters, digits
                // and _.- characters, with / only after the colon, and no "..".
                for (Frame f : l.frames) {
                    if (f.texture == null || !f.texture.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || f
                            .texture
                            .contains("..")) {
                        throw new IllegalArgumentException("VFX texture path");
                    }
                    vector(f.uv, 4);
                    for (float uv : f.uv) {
                        if (uv < 0 || uv > 1) {
                            throw new IllegalArgumentException("VFX UV bounds");
                        }
                    }
                }
            }
        }
        for (Action a : data.actions.values()) {
            finite(a.duration);
            // Each action needs a positive finite duration and a non-null event list of at most
            // 4096 entries; an empty list is accepted.
            if (a.duration <= 0 || a.events == null || a.events.size() > 4096) {
                throw new IllegalArgumentException("VFX action duration");
            }
            HashSet<String> ids = new HashSet<>();
            for (Event e : a.events) {
                finite(e.start);
                finite(e.end);
                finite(e.delay);
                if (e.unparent_after != null) {
                    finite(e.unparent_after);
                    if (e.unparent_after < 0 || e.unparent_after > 1200)
                        throw new IllegalArgumentException("VFX unparent time");
                }
                // Event ids must be unique within the action; end may pass duration by at most
                // 0.001, and in a looping action start must lie strictly before duration.
                if (e.id == null || !ids.add(e.id) || e.start < 0 || e.end < e.start
                        || e.end > a.duration + 0.001
                        || (a.loop && e.start >= a.duration)
                        || e.delay < 0
                        || !Set.of("burst", "range").contains(e.mode)) {
                    throw new IllegalArgumentException("VFX event bounds");
                }
                // A null or unknown event node throws here through node().
                node(e.node);
                if (e.effects == null || e.effects.isEmpty()) {
                    throw new IllegalArgumentException("Empty VFX event");
                }
                // Every effect an event names must exist in the profile.
                for (String id : e.effects) effect(id);
            }
        }
    }

    /**
     * Same path rule as frame textures, used for mesh textures and mask textures.
     */
    private static void texture(String value) {
        if (value == null || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || value.contains("..")) throw new IllegalArgumentException("VFX texture path");
    }

    public Matrix4f nodeAnchor(SkeletonPose.WorldPose pose, Matrix4fc modelToEntity, String key) {
        Node node = node(key);
        Matrix4f matrix = new Matrix4f(modelToEntity);
        if (!node.bone.equals("@entity")) matrix.mul(pose.matrix(node.bone));
        return matrix
                .translate(node.offset[0], node.offset[1], node.offset[2])
                .rotate(new Quaternionf(node.rotation[0], node.rotation[1], node.rotation[2], node.rotation[3]))
                .scale(node.scale[0], node.scale[1], node.scale[2]);
    }
    public Matrix4f anchor(SkeletonPose.WorldPose pose, Matrix4fc modelToEntity, Event event, Layer layer) {
        // The bone comes from the layer's override node when set, but the offset, rotation and
        // scale always come from the event's own node.
        Node local = node(event.node), parent = layer.node_override == null || layer.node_override.isBlank() ? local : node(layer.node_override);
        Matrix4f out = new Matrix4f(modelToEntity);
        if (!parent.bone.equals("@entity")) out.mul(pose.matrix(parent.bone));
        // Node scale is applied before the layer offset, so the layer offset is stretched by it.
        out.translate(local.offset[0], local.offset[1], local.offset[2]).rotate(new Quaternionf(local.rotation[0], local.rotation[1], local.rotation[2], local.rotation[3])).scale(local.scale[0], local.scale[1], local.scale[2]);
        // The layer adds offset and rotation only; its size is not applied to the matrix.
        return out.translate(layer.offset[0], layer.offset[1], layer.offset[2]).rotate(new Quaternionf(layer.rotation[0], layer.rotation[1], layer.rotation[2], layer.rotation[3]));
    }
}
