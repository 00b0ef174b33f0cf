/*
 * Loads a JSON collision description, checks it strictly, and later turns one named request into
 * world-space capsules. read validates the header and model hash. It then parses shapes, groups
 * that list shape ids, and requests that name a group, and rejects any unknown reference or
 * duplicate id. sampleCandidate takes a request id, the expected hash and a callback that returns
 * each bone's 16-element column-major matrix. It passes every shape in the request's group through
 * NativeCollisionGeometry to scale and place it.
 */
package dev.mhr.combat.nativecollision;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class NativeCollisionAsset {
    /**
     * The offset is in model pixels, the unit read requires, relative to the named bone.
     */
    public record Endpoint(String bone, NativeCollisionGeometry.Point offset) {}
    /**
     * Unsupported shapes keep null endpoints and a zero radius, so only supported ones can be
     * sampled.
     */
    public record Shape(String id, String kind, Endpoint start, Endpoint end, double radius, boolean supported) {}
    /**
     * supported is true only when the request's problems array was empty.
     */
    public record Request(String id, String role, String group, boolean supported) {}
    /**
     * nativeKind keeps the source kind, because a sphere is sampled as a capsule whose two ends
     * coincide.
     */
    public record Sample(String shape, String nativeKind, NativeCollisionGeometry.Capsule volume) {}

    private final Map<String, Shape> shapes;
    private final Map<String, List<String>> groups;
    private final Map<String, Request> requests;
    private final String modelHash;

    private NativeCollisionAsset(
        Map<String, Shape> shapes,
        Map<String, List<String>> groups,
        Map<String, Request> requests,
        String modelHash
    ) {
        // Map.copyOf makes the maps unmodifiable but does not keep the LinkedHashMap insertion
        // order, so requestIds iterates in no particular order.
        this.shapes = Map.copyOf(shapes);
        this.groups = Map.copyOf(groups);
        this.requests = Map.copyOf(requests);
        this.modelHash = modelHash;
    }

    public Set<String> requestIds() {
        return requests.keySet();
    }

    public String modelHash() {
        return modelHash;
    }

    public static NativeCollisionAsset read(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        if (!"mhr-native-collision-v1".equals(root.get("schema").getAsString())
            || !"model_pixels".equals(root.get("units").getAsString())
            || root.get("automatic_activation").getAsBoolean()
        ) {
            throw new IllegalArgumentException("Unsupported native collision asset");
        }
        String modelHash = root.get("model_sha256").getAsString();
        // The hash must be exactly 64 lowercase hex characters, so uppercase digits are rejected.
        if (!modelHash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Missing model hash");
        Map<String, Shape> shapes = new LinkedHashMap<>();
        for (JsonElement value : root.getAsJsonArray("shapes")) {
            JsonObject object = value.getAsJsonObject();
            String id = object.get("id").getAsString();
            String kind = object.get("kind").getAsString();
            boolean supported = object.get("geometry_supported").getAsBoolean();
            Shape shape;
            // Unsupported shapes are still stored so groups may name them, but sampleCandidate
            // refuses them.
            if (supported) {
                if (!Set.of("sphere", "capsule", "continuous_capsule").contains(kind)) {
                    throw new IllegalArgumentException("Unknown supported shape");
                }
                JsonObject geometry = object.getAsJsonObject("geometry");
                double radius = geometry.get("radius").getAsDouble();
                // NaN fails isFinite, so the radius must be finite and strictly positive.
                if (!Double.isFinite(radius) || radius <= 0.0) {
                    throw new IllegalArgumentException("Invalid radius");
                }
                Endpoint start = endpoint(geometry.getAsJsonObject("start"));
                Endpoint end = endpoint(geometry.getAsJsonObject("end"));
                // Record equality compares both the bone and the offset, so a sphere needs
                // identical endpoints.
                if (kind.equals("sphere") && !start.equals(end)) {
                    throw new IllegalArgumentException("Sphere has distinct endpoints");
                }
                shape = new Shape(id, kind, start, end, radius, true);
            } else {
                shape = new Shape(id, kind, null, null, 0.0, false);
            }
            // put returns the earlier entry, so a repeated id fails, and the exception discards
            // everything read so far.
            if (shapes.put(id, shape) != null) throw new IllegalArgumentException("Duplicate shape");
        }
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (JsonElement value : root.getAsJsonArray("groups")) {
            JsonObject object = value.getAsJsonObject();
            List<String> values = new ArrayList<>();
            for (JsonElement identifier : object.getAsJsonArray("shapes")) {
                String shapeId = identifier.getAsString();
                // A group may name only shapes that are already parsed, and each one only once. An
                // empty array gives an empty group, and sampling it yields an empty list.
                if (!shapes.containsKey(shapeId) || values.contains(shapeId)) {
                    throw new IllegalArgumentException("Invalid group shape");
                }
                values.add(shapeId);
            }
            if (groups.put(object.get("id").getAsString(), List.copyOf(values)) != null) {
                throw new IllegalArgumentException("Duplicate group");
            }
        }
        Map<String, Request> requests = new LinkedHashMap<>();
        for (JsonElement value : root.getAsJsonArray("requests")) {
            JsonObject object = value.getAsJsonObject();
            String id = object.get("id").getAsString();
            String group = object.get("group").getAsString();
            // The group must exist, and activation must be JSON null, so no request arrives
            // already active.
            if (!groups.containsKey(group) || !object.get("activation").isJsonNull()) {
                throw new IllegalArgumentException("Invalid/unexpected active request");
            }
            Request request = new Request(
                id,
                object.get("role").getAsString(),
                group,
                object.getAsJsonArray("problems").size() == 0
            );
            if (requests.put(id, request) != null) throw new IllegalArgumentException("Duplicate request");
        }
        return new NativeCollisionAsset(shapes, groups, requests, modelHash);
    }

    /**
     * The bone must not be blank and the offset needs exactly three numbers. The Point constructor
     * also rejects non-finite offsets.
     */
    private static Endpoint endpoint(JsonObject object) {
        String bone = object.get("bone").getAsString();
        JsonArray offset = object.getAsJsonArray("offset");
        if (bone.isBlank() || offset.size() != 3) {
            throw new IllegalArgumentException("Invalid endpoint");
        }
        return new Endpoint(bone, new NativeCollisionGeometry.Point(
            offset.get(0).getAsDouble(),
            offset.get(1).getAsDouble(),
            offset.get(2).getAsDouble()
        ));
    }

    public List<Sample> sampleCandidate(
        String requestId,
        String expectedModelHash,
        Function<String, double[]> modelPixelBoneToWorldBlocks
    ) {
        // Matching the hash keeps bone matrices from a different model from being applied to these
        // offsets.
        if (!modelHash.equals(expectedModelHash)) {
            throw new IllegalArgumentException("Wrong model version");
        }
        Request request = requests.get(requestId);
        if (request == null || !request.supported) {
            throw new IllegalArgumentException("Unknown/unsupported request: " + requestId);
        }
        List<Sample> result = new ArrayList<>();
        // Each bone's matrix is fetched once per call, even when several endpoints share that
        // bone.
        Map<String, double[]> matrices = new LinkedHashMap<>();
        for (String shapeId : groups.get(request.group)) {
            Shape shape = shapes.get(shapeId);
            // Groups accept any parsed shape, so an unsupported member is caught only here, and
            // any samples already built are dropped.
            if (!shape.supported) throw new IllegalArgumentException("Unsupported shape: " + shapeId);
            double[] start = matrices.computeIfAbsent(shape.start.bone, modelPixelBoneToWorldBlocks);
            double[] end = matrices.computeIfAbsent(shape.end.bone, modelPixelBoneToWorldBlocks);
            // uniformScale throws unless each matrix has 16 finite entries, is affine and has
            // uniform scale without shear.
            double startScale = NativeCollisionGeometry.uniformScale(start);
            double endScale = NativeCollisionGeometry.uniformScale(end);
            // The tolerance is relative. With a start scale of 2.0, an end scale of 2.00001
            // differs by 1e-5 ≤ 2e-5 and passes, while 2.0001 fails.
            if (Math.abs(startScale - endScale) > startScale * 1.0e-5) {
                throw new IllegalArgumentException("Unequal endpoint scales");
            }
            result.add(new Sample(
                shapeId,
                shape.kind,
                new NativeCollisionGeometry.Capsule(
                    NativeCollisionGeometry.transform(shape.start.offset, start),
                    NativeCollisionGeometry.transform(shape.end.offset, end),
                    shape.radius * startScale
                )
            ));
        }
        return List.copyOf(result);
    }
}
