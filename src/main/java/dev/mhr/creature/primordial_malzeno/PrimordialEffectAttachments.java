/*
 * Places effect layers on the creature's skeleton, replacing the profile's own anchor only for
 * layers listed in a bundled JSON table keyed "effect#layer". rules builds and caches each
 * profile's layer-to-Rule lookup. anchor composes the model with the parent bone, swaps chosen
 * Euler axes for the entity's own angles, then stacks the node and layer transforms on top.
 * orientation supplies the pure rotation behind both angle sets.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.vfx.NodeEffectProfile;

import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.Quaternionf;

public final class PrimordialEffectAttachments {
    /**
     * Each rotation entry covers x, y, z in that order; a 0 makes anchor take the entity's angle
     * on that axis instead of the bone's.
     */
    private record Rule(int[] rotation, String source) {}
    private record Data(Map<String, Rule> layers) {}

    private static final Data DATA = PrimordialRig.read("/data/mhr/primordial_malzeno/effect-parent-policies.json", Data.class);
    /**
     * Keyed by profile identity and filled lazily inside the synchronized rules method, so each
     * profile's table is built once; layers inside it are matched by identity too.
     */
    private static final Map<NodeEffectProfile, Map<NodeEffectProfile.Layer, Rule>> CACHE = new IdentityHashMap<>();

    private static synchronized Map<NodeEffectProfile.Layer, Rule> rules(NodeEffectProfile profile) {
        return CACHE.computeIfAbsent(profile, p -> {
            IdentityHashMap<NodeEffectProfile.Layer, Rule> result = new IdentityHashMap<>();
            for (Map.Entry<String, NodeEffectProfile.Effect> entry : p.effects().entrySet()) {
                for (NodeEffectProfile.Layer layer : entry.getValue().layers()) {
                    Rule rule = DATA.layers.get(entry.getKey() + "#" + layer.id());
                    if (rule != null) result.put(layer, rule);
                }
            }
            return result;
        });
    }

    /**
     * Returns the rotation alone: translation is cleared and each column divided by its length, so
     * a uniform scale of 2 is divided out. A near-zero axis yields identity, and a mirrored matrix
     * gets a negative x divisor so the result is a proper rotation.
     */
    private static org.joml.Matrix4f orientation(org.joml.Matrix4f matrix) {
        org.joml.Matrix4f out = new org.joml.Matrix4f(matrix).setTranslation(0, 0, 0);
        org.joml.Vector3f scale = out.getScale(new org.joml.Vector3f());
        if (scale.x < 1.0e-8f || scale.y < 1.0e-8f || scale.z < 1.0e-8f) return new org.joml.Matrix4f();
        if (out.determinant() < 0) scale.x = -scale.x;
        return out.scale(1f / scale.x, 1f / scale.y, 1f / scale.z);
    }

    public static org.joml.Matrix4f anchor(NodeEffectProfile profile, SkeletonPose.WorldPose pose,
                                           org.joml.Matrix4f model, NodeEffectProfile.Event event,
                                           NodeEffectProfile.Layer layer) {
        Rule rule = rules(profile).get(layer);
        if (rule == null) return profile.anchor(pose, model, event, layer);
        NodeEffectProfile.Node local = profile.node(event.node());
        // A non-blank node_override changes only the parent bone; the offsets applied at the end
        // still come from the event's own node.
        NodeEffectProfile.Node parent = layer.node_override() == null || layer.node_override().isBlank()
                ? local : profile.node(layer.node_override());
        org.joml.Matrix4f matrix = new org.joml.Matrix4f(model);
        if (!parent.bone().equals("@entity")) matrix.mul(pose.matrix(parent.bone()));
        org.joml.Vector3f nativeAngles = orientation(matrix).getNormalizedRotation(new org.joml.Quaternionf())
                .getEulerAnglesYXZ(new org.joml.Vector3f());
        org.joml.Vector3f entityAngles = orientation(model).getNormalizedRotation(new org.joml.Quaternionf())
                .getEulerAnglesYXZ(new org.joml.Vector3f());
        org.joml.Vector3f scale = matrix.getScale(new org.joml.Vector3f());
        // The same sign flip as in orientation, so the rebuilt matrix keeps any mirroring that was
        // divided out before reading angles.
        if (matrix.determinant() < 0) scale.x = -scale.x;
        // Example: rotation [0,1,0] keeps the bone's y angle and takes x and z from the entity.
        for (int axis = 0; axis < 3; axis++) {
            if (rule.rotation[axis] == 0) nativeAngles.setComponent(axis, entityAngles.get(axis));
        }
        Quaternionf q = new Quaternionf().rotationYXZ(nativeAngles.y, nativeAngles.x, nativeAngles.z);
        matrix.translationRotateScale(matrix.getTranslation(new org.joml.Vector3f()), q, scale);
        // Quaternion arrays are read as x, y, z, w.
        return matrix.translate(local.offset()[0], local.offset()[1], local.offset()[2])
                .rotate(new Quaternionf(local.rotation()[0], local.rotation()[1], local.rotation()[2], local.rotation()[3]))
                .scale(local.scale()[0], local.scale()[1], local.scale()[2])
                .translate(layer.offset()[0], layer.offset()[1], layer.offset()[2])
                .rotate(new Quaternionf(layer.rotation()[0], layer.rotation()[1], layer.rotation()[2], layer.rotation()[3]));
    }

    private PrimordialEffectAttachments() {}
}
