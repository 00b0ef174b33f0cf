/*
 * Resolves an effect anchor matrix for a named bone by passing the shared assault rig's bone index
 * and the entity's mirror flag to the native rig's attachment routine. The result is written into
 * the caller's matrix.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;

import org.joml.Matrix4f;

/** Source-bone anchors for Valstrax's native effect track. */
final class ValstraxNativeEffectAnchors {
    static boolean resolve(
            ValstraxAssaultEntity entity,
            float partialTick,
            String source,
            String bone,
            Matrix4f[] skin,
            Matrix4f out) {
        try {
            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
            rig.nativeRig().sourceAttachment(skin, rig.boneIndex(bone), entity.mirrored(), out);
            // True means out now holds the attachment transform. An IllegalArgumentException from
            // the lookup or the attachment gives false, and out must then not be relied on.
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private ValstraxNativeEffectAnchors() { }
}
