/*
 * Parses and validates a collision asset into immutable parts, named shapes and attack windows,
 * then answers lookups by part id, part index, shape id and action. parse reads parts first, then
 * shapes that must reference those part ids, then attack windows that must reference those shape
 * ids, so each section is checked against the ones before it; any violation throws
 * IllegalArgumentException. The skeleton provider adds stricter rules: a 64-character lowercase
 * hex fingerprint, part indices equal to list position, and hurt coverage for each part.
 * validateBones checks such a profile against a real bone set and fingerprint.
 */
package dev.mhr.combat.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Immutable collision profile parsed from a JSON asset: parts, shapes and attack windows. */
public final class CombatRigProfile {
    /**
     * Under the skeleton provider, HURT shapes must cover each part. ATTACK shapes are the only
     * ones windows may reference and the only ones that may be rounded.
     */
    public enum Role { HURT, MOVEMENT, ATTACK }
    /**
     * index is unique and within 0..255; hitzone and breakGroup must pass the same text rule when
     * present.
     */
    public record Part(String id, int index, String hitzone, String breakGroup) {}

    /**
     * A quaternion-oriented box on {@code bone}, or when rounded a capsule from {@code center} on
     * {@code bone} to {@code endpoint} on {@code endpointBone} with {@code radius}.
     */
    public static final class Shape {
        private final String id, bone, part;
        private final Role role;
        private final Vector3f center;
        private final Vector3f size;
        private final Quaternionf rotation;
        private String endpointBone; private Vector3f endpoint; private float radius;

        Shape(String id, String bone, String part, Role role, Vector3f center, Vector3f size, Quaternionf rotation) {
            this.id = id; this.bone = bone; this.part = part; this.role = role;
            this.center = new Vector3f(center); this.size = new Vector3f(size);
            // Normalized here because parse accepts quaternions whose squared length is only
            // within 0.02 of 1.
            this.rotation = new Quaternionf(rotation).normalize();
        }

        public String id() { return id; }
        public String bone() { return bone; }
        public String part() { return part; }
        public Role role() { return role; }
        public Vector3f center() { return new Vector3f(center); }
        public Vector3f size() { return new Vector3f(size); }
        public boolean rounded() { return endpointBone != null; }
        public String endpointBone() { return endpointBone; }
        public Vector3f endpoint() { return new Vector3f(endpoint); }
        public float radius() { return radius; }
        /**
         * Maps the unit cube onto the box: it scales by size, shifts back by half the size to
         * center it on zero, then rotates and moves it to center. For size (2,4,2), the cube
         * corner (0,0,0) lands at (-1,-2,-1) before the rotation and translation.
         */
        public Matrix4f localMatrix() {
            return new Matrix4f().translationRotate(center, rotation)
                    .translate(-size.x / 2F, -size.y / 2F, -size.z / 2F).scale(size);
        }
    }
    /**
     * shapes holds ATTACK shape ids in JSON order with no repeats; start and end are compared
     * directly with whatever time activeAt receives.
     */
    public record Window(String id, String action, float start, float end, List<String> shapes,
            float damage, float knockback, int maxHits, float hitInterval, String timingSource,
            boolean untilActionExit) {
        public Window {
            // Copied so the record stays immutable whatever list the caller passes in.
            shapes = List.copyOf(shapes);
        }

        /**
         * Convenience form with untilActionExit false, so the window closes at end.
         */
        public Window(String id, String action, float start, float end, List<String> shapes,
                float damage, float knockback, int maxHits, float hitInterval, String timingSource) {
            this(id, action, start, end, shapes, damage, knockback, maxHits, hitInterval, timingSource, false);
        }

        /** Active from {@code start} until {@code end}, or with no end when {@code untilActionExit} is set. */
        public boolean activeAt(float time) {
            // With start 0.2 and end 0.5, time 0.5 is already inactive because end is excluded. If
            // untilActionExit is set, every time from 0.2 onward is active.
            return time >= start && (untilActionExit || time < end);
        }
    }

    private final String provider, fingerprint;
    private final List<Part> parts;
    private final Map<String, Part> byPart;
    private final Map<String, Shape> shapes;
    private final List<Window> windows;
    private final JsonObject json;

    private CombatRigProfile(String provider, String fingerprint,
            List<Part> parts, Map<String, Shape> shapes, List<Window> windows, JsonObject json) {
        this.provider = provider; this.fingerprint = fingerprint;
        this.parts = List.copyOf(parts); this.shapes = Collections.unmodifiableMap(new LinkedHashMap<>(shapes));
        // The stored JSON is a deep copy, and json() copies it again, so callers can neither
        // change the profile's JSON nor see each other's edits.
        this.windows = List.copyOf(windows); this.json = json.deepCopy();
        LinkedHashMap<String, Part> keyed = new LinkedHashMap<>();
        for (Part part : parts) keyed.put(part.id(), part);
        // byPart is only for lookup by id; ordered iteration goes through parts, and shapes keeps
        // JSON insertion order through the LinkedHashMap copy.
        this.byPart = Map.copyOf(keyed);
    }

    public String provider() { return provider; }
    public String fingerprint() { return fingerprint; }
    public List<Part> parts() { return parts; }
    public Collection<Shape> shapes() { return shapes.values(); }
    public List<Window> windows() { return windows; }
    public JsonObject json() { return json.deepCopy(); }
    public Part part(String id) {
        Part part = byPart.get(id);
        if (part == null) throw new IllegalArgumentException("Unknown collision part " + id);
        return part;
    }
    /**
     * Linear scan on the index field. Under the skeleton provider index equals list position, but
     * legacy parts may be listed in any order.
     */
    public Part part(int index) {
        return parts.stream().filter(value -> value.index() == index).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown collision part index " + index));
    }
    public Shape shape(String id) {
        Shape shape = shapes.get(id);
        if (shape == null) throw new IllegalArgumentException("Unknown attack shape " + id);
        return shape;
    }
    /**
     * Windows for one action, in declaration order; an action with no windows gives an empty list.
     */
    public List<Window> windows(String action) {
        return windows.stream().filter(window -> window.action().equals(action)).toList();
    }

    /**
     * Rejects any provider other than skeleton, then a fingerprint mismatch, then any shape whose
     * bone or capsule endpoint bone is missing from available. The first problem found is the one
     * thrown.
     */
    public void validateBones(Set<String> available, String expectedFingerprint) {
        if (!provider.equals("skeleton")) throw new IllegalArgumentException("This species requires a skeleton collision provider");
        if (!fingerprint.equals(expectedFingerprint)) throw new IllegalArgumentException("Collision asset belongs to a different model geometry; regenerate and review it");
        for (Shape shape : shapes.values()) {
            if (!available.contains(shape.bone())) throw new IllegalArgumentException("Missing collision bone " + shape.bone() + " for " + shape.id());
            if (shape.rounded() && !available.contains(shape.endpointBone()))
                throw new IllegalArgumentException("Missing collision endpoint " + shape.endpointBone() + " for " + shape.id());
        }
    }

    public static CombatRigProfile parse(JsonObject root) {
        if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Unsupported collision schema");
        String provider = text(root, "provider");
        if (!Set.of("skeleton", "legacy").contains(provider)) throw new IllegalArgumentException("Unknown collision provider " + provider);
        String fingerprint = root.has("geometry_fingerprint")
                ? root.get("geometry_fingerprint").getAsString() : "";
        // Skeleton assets need exactly 64 lowercase hex characters here, while legacy assets may
        // leave the fingerprint out.
        if (provider.equals("skeleton") && !fingerprint.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Missing geometry fingerprint");
        ArrayList<Part> parts = new ArrayList<>(); HashSet<String> partIds = new HashSet<>(); HashSet<Integer> indexes = new HashSet<>();
        for (JsonElement element : root.getAsJsonArray("parts")) {
            JsonObject json = element.getAsJsonObject(); String id = id(json, "id"); int index = json.get("index").getAsInt();
            // add returns false for a repeat, so this one check covers the index range 0..255,
            // duplicate ids and duplicate indexes.
            if (index < 0 || index > 255 || !partIds.add(id) || !indexes.add(index)) throw new IllegalArgumentException("Duplicate/invalid part " + id);
            parts.add(new Part(id, index, optional(json, "hitzone"), optional(json, "break_group")));
        }
        // Checked after the loop, so an asset with 40 parts is read in full and then rejected.
        if (parts.isEmpty() || parts.size() > 32) throw new IllegalArgumentException("Collision assets need 1..32 logical parts");
        // For skeleton assets, listing order must equal slot order: parts listed with indexes 0
        // then 2 fail at position 1.
        if (provider.equals("skeleton")) for (int index = 0; index < parts.size(); index++) if (parts.get(index).index() != index)
            throw new IllegalArgumentException("Skeleton part indices must match ordered multipart slots 0..n-1");
        LinkedHashMap<String, Shape> shapes = new LinkedHashMap<>(); HashSet<String> hurtCoverage = new HashSet<>();
        for (JsonElement element : root.getAsJsonArray("shapes")) {
            JsonObject json = element.getAsJsonObject(); String id = id(json, "id"), bone = text(json, "bone"), partId = id(json, "part");
            // Role text is case-insensitive, so "hurt" becomes HURT; an unknown value throws from
            // valueOf.
            Role role = Role.valueOf(text(json, "role").toUpperCase(Locale.ROOT));
            if (!partIds.contains(partId)) throw new IllegalArgumentException("Shape " + id + " references unknown part " + partId);
            Vector3f center = vector(json, "center"), size = vector(json, "size");
            // Each size component must be above 0 and at most 4096, and the center's length at
            // most 8192.
            if (size.x <= 0F || size.y <= 0F || size.z <= 0F || Math.max(size.x, Math.max(size.y, size.z)) > 4096F || center.length() > 8192F)
                throw new IllegalArgumentException("Invalid collision size/center " + id);
            JsonArray q = json.getAsJsonArray("rotation_xyzw");
            if (q.size() != 4) throw new IllegalArgumentException("Expected XYZW quaternion " + id);
            Quaternionf rotation = new Quaternionf(q.get(0).getAsFloat(), q.get(1).getAsFloat(), q.get(2).getAsFloat(), q.get(3).getAsFloat());
            // The squared length must be within 0.02 of 1. A quaternion with only w = 1.005 gives
            // 1.010025 and passes; w = 1.01 gives 1.0201 and fails.
            if (!rotation.isFinite() || Math.abs(rotation.lengthSquared() - 1F) > .02D) throw new IllegalArgumentException("Non-unit collision quaternion " + id);
            Shape shape = new Shape(id, bone, partId, role, center, size, rotation);
            if (json.has("capsule")) {
                // Only ATTACK shapes may carry a capsule, and their box fields are still parsed
                // and kept.
                if (role != Role.ATTACK) throw new IllegalArgumentException("Rounded geometry is currently an attack-only opt-in " + id);
                // The capsule fields are set after construction, and only here. The endpoint bone
                // is matched against real bones only later, in validateBones.
                JsonObject capsule = json.getAsJsonObject("capsule"); shape.endpointBone = text(capsule, "bone"); shape.endpoint = vector(capsule, "offset"); shape.radius = number(capsule, "radius");
                if (shape.radius <= 0F || shape.radius > 4096F || shape.endpoint.length() > 8192F) throw new IllegalArgumentException("Invalid capsule " + id);
            }
            // put returns the earlier shape when an id repeats, which triggers the error.
            if (shapes.put(id, shape) != null) throw new IllegalArgumentException("Duplicate shape " + id);
            // Records which parts have at least one HURT shape, for the coverage check after the
            // loop.
            if (role == Role.HURT) hurtCoverage.add(partId);
        }
        if (shapes.size() > 4096) throw new IllegalArgumentException("Too many collision shapes");
        if (provider.equals("skeleton") && !hurtCoverage.containsAll(partIds)) throw new IllegalArgumentException("Every logical part needs at least one hurt shape");
        // Legacy assets must list no shapes at all, and the hurt coverage rule does not apply to
        // them.
        if (provider.equals("legacy") && !shapes.isEmpty()) throw new IllegalArgumentException("Legacy adapter retains existing runtime geometry");
        ArrayList<Window> windows = new ArrayList<>(); HashSet<String> windowIds = new HashSet<>();
        for (JsonElement element : root.getAsJsonArray("attacks")) {
            JsonObject json = element.getAsJsonObject(); String id = id(json, "id"), action = id(json, "action");
            float start = number(json, "start"), end = number(json, "end"), damage = number(json, "damage"),
                    knockback = number(json, "knockback"), interval = number(json, "hit_interval");
            int maxHits = json.get("max_hits").getAsInt();
            // Each window needs a unique id, 0 <= start < end <= 20000, damage in (0, 10000],
            // knockback in [0, 10], 1 to 32 hits and a non-negative interval. When more than one
            // hit is allowed, the interval must be at least 1, so max_hits 3 with hit_interval 0.5
            // is rejected.
            if (!windowIds.add(id) || start < 0F || end <= start || end > 20000F || damage <= 0F || damage > 10000F
                    || knockback < 0F || knockback > 10F || maxHits < 1 || maxHits > 32 || interval < 0F
                    || maxHits > 1 && interval < 1F) throw new IllegalArgumentException("Invalid attack window " + id);
            ArrayList<String> selected = new ArrayList<>();
            for (JsonElement shapeId : json.getAsJsonArray("shapes")) {
                // Each id must name an ATTACK shape already parsed, and may appear only once
                // within a window.
                String value = shapeId.getAsString(); if (!shapes.containsKey(value) || shapes.get(value).role() != Role.ATTACK || selected.contains(value))
                    throw new IllegalArgumentException("Attack " + id + " references invalid shape " + value);
                selected.add(value);
            }
            if (selected.isEmpty()) throw new IllegalArgumentException("Attack needs shapes " + id);
            // When present, until_action_exit must be a JSON boolean; a string such as "true" or a
            // number is rejected rather than converted.
            if (json.has("until_action_exit") && (!json.get("until_action_exit").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("until_action_exit").isBoolean()))
                throw new IllegalArgumentException("Invalid phase lifetime " + id);
            boolean untilActionExit = json.has("until_action_exit") && json.get("until_action_exit").getAsBoolean();
            windows.add(new Window(id, action, start, end, selected, damage, knockback, maxHits, interval, text(json, "timing_source"), untilActionExit));
        }
        // Capped at 256 windows, checked only once all windows are read.
        if (windows.size() > 256) throw new IllegalArgumentException("Too many attack windows");
        return new CombatRigProfile(provider, fingerprint, parts, shapes, windows, root);
    }

    private static String text(JsonObject value, String key) {
        String text = value.get(key).getAsString();
        // Shared text rule: not blank and at most 160 characters. id adds a character whitelist on
        // top.
        if (text.isBlank() || text.length() > 160) throw new IllegalArgumentException("Invalid " + key);
        return text;
    }
    private static String id(JsonObject value, String key) {
        String text = text(value, key);
        // Identifiers may contain only ASCII letters, digits and the characters _ . : / -, so "arm
        // left" is rejected for its space.
        if (!text.matches("[A-Za-z0-9_.:/-]+")) throw new IllegalArgumentException("Invalid identifier " + text);
        return text;
    }
    /**
     * A key that is present must still pass text, so a blank optional value throws instead of
     * being treated as absent.
     */
    private static String optional(JsonObject value, String key) { return value.has(key) ? text(value, key) : ""; }
    private static float number(JsonObject value, String key) {
        float result = value.get(key).getAsFloat();
        // Rejects NaN and infinite values; range limits are checked by the callers.
        if (!Float.isFinite(result)) throw new IllegalArgumentException("Non-finite " + key);
        return result;
    }
    private static Vector3f vector(JsonObject value, String key) {
        // Requires exactly three components, and each must be finite.
        JsonArray array = value.getAsJsonArray(key); if (array.size() != 3) throw new IllegalArgumentException("Expected XYZ " + key);
        Vector3f result = new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        if (!result.isFinite()) throw new IllegalArgumentException("Non-finite " + key); return result;
    }
}
