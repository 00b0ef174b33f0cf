/*
 * Holds an ordered list of named bones, each with a parent index and a local offset, plus a
 * name-to-index map. The constructor requires parents to come before their children, which lets a
 * pose be solved in one forward pass. read parses a schema-1 JSON skeleton and resolves each
 * parent name only against bones already read.
 */
package dev.mhr.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

/** Parent-first skeleton of named bones with local offsets. */
public final class Skeleton {
    /**
     * parent is −1 for a root; offset builds a new vector on each call.
     */
    public record Bone(String name, int parent, float x, float y, float z) {
        public Vector3f offset() { return new Vector3f(x, y, z); }
    }

    private final String id;
    private final List<Bone> bones;
    private final Map<String, Integer> indices;

    public Skeleton(String id, List<Bone> bones) {
        if (id == null || id.isBlank() || bones.isEmpty()) throw new IllegalArgumentException("Empty skeleton");
        this.id = id; this.bones = List.copyOf(bones);
        var lookup = new HashMap<String, Integer>();
        for (int i = 0; i < bones.size(); i++) {
            Bone bone = bones.get(i);
            // put returns the earlier index for a repeated name; parent >= i rejects self or
            // forward parents, so parent-first order holds.
            if (bone.name() == null || bone.name().isBlank() || lookup.put(bone.name(), i) != null
                    || bone.parent() >= i || bone.parent() < -1
                    || !Float.isFinite(bone.x()) || !Float.isFinite(bone.y()) || !Float.isFinite(bone.z()))
                throw new IllegalArgumentException("Invalid/duplicate bone or non-parent-first hierarchy: " + bone.name());
        }
        indices = Map.copyOf(lookup);
    }

    public static Skeleton read(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Unsupported skeleton schema");
        var bones = new ArrayList<Bone>(); var lookup = new HashMap<String, Integer>();
        for (JsonElement value : root.getAsJsonArray("bones")) {
            JsonObject object = value.getAsJsonObject();
            String name = object.get("name").getAsString();
            int parent = -1;
            if (object.has("parent")) {
                String parentName = object.get("parent").getAsString();
                // Only earlier bones are in lookup, so a parent declared later fails here.
                if (!lookup.containsKey(parentName)) throw new IllegalArgumentException("Unknown/forward parent " + parentName + " of " + name);
                parent = lookup.get(parentName);
            }
            JsonArray offset = object.getAsJsonArray("offset");
            if (offset.size() != 3) throw new IllegalArgumentException("Expected XYZ offset: " + name);
            // bones.size() before the add is the index the new bone receives.
            lookup.put(name, bones.size());
            bones.add(new Bone(name, parent, offset.get(0).getAsFloat(), offset.get(1).getAsFloat(), offset.get(2).getAsFloat()));
        }
        return new Skeleton(root.get("id").getAsString(), bones);
    }

    public String id() { return id; }
    public int size() { return bones.size(); }
    public Bone bone(int index) { return bones.get(index); }
    public int index(String name) {
        Integer index = indices.get(name);
        if (index == null) throw new IllegalArgumentException("Unknown bone " + name + " in " + id);
        return index;
    }
    /**
     * The names come from an unmodifiable map whose iteration order does not follow bone order.
     */
    public Set<String> names() { return indices.keySet(); }
}
