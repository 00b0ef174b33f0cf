/*
 * Draws a Felyne's action effects attached to its animated bones. For each bone the model renders,
 * it walks the effect cues of the cat's current action and draws those whose source bone maps to
 * this bone and whose time window covers the action age, positioned in the bone's pivot space.
 */
package dev.mhr.creature.felyne.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.felyne.FelyneEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders effects on the Felyne's bones, so a hand's trail rides its hand.
 */
final class FelyneEffectLayer extends GeoRenderLayer<FelyneEntity> {

    FelyneEffectLayer(FelyneRenderer renderer) {
        super(renderer);
    }

    /** The model bone that stands in for a source bone. */
    private static String bone(String source) {
        // Unmapped source bones fall back to "bone", so their cues draw only on a bone of that
        // name.
        return switch (source) {
            case "Head_00" -> "head";
            case "Spine_01" -> "body";
            case "R_Arm_03" -> "paw_right";
            case "L_Arm_03" -> "paw_left";
            case "Tail_00" -> "tail";
            default -> "bone";
        };
    }

    @Override
    public void renderForBone(
            PoseStack pose,
            FelyneEntity cat,
            GeoBone bone,
            RenderType type,
            MultiBufferSource buffers,
            VertexConsumer out,
            float partial,
            int light,
            int overlay) {
        // Nothing draws while the cat is performing or while its effects are hidden.
        if (cat.performing() || !FelyneEffects.visible(cat)) {
            return;
        }

        float age = cat.actionAge() + partial;
        for (FelyneEffects.Cue cue : FelyneEffects.cues(cat)) {
            // The window is inclusive: a cue from 4 to 10 draws at ages 4 and 10.
            if (!bone.getName().equals(bone(cue.bone)) || age < cue.start || age > cue.end) {
                continue;
            }

            // Each cue pushes and pops its own pose, so one cue's offset and scale never carry
            // into the next.
            pose.m_85836_();
            RenderUtils.translateToPivotPoint(pose, bone);
            // Mirror X and Z and scale up.
            pose.m_85841_(-1.375F, 1.375F, -1.375F);
            // The offset comes after the mirrored 1.375 scale, so an X offset of 1 moves the
            // effect 1.375 units the other way.
            pose.m_252880_(cue.offset[0], cue.offset[1], cue.offset[2]);
            pose.m_85841_(cue.scale[0], cue.scale[1], cue.scale[2]);
            // Effect time counts from the cue's start: a cue starting at 4 seen at age 6.5 plays
            // its effect at 2.5.
            FelyneEffects.render(cue.effect, age - cue.start, true, pose, buffers, cat.m_19879_());
            pose.m_85849_();
        }
    }
}
