/*
 * Gives the Khezu's GeckoLib model, texture and animation resources at fixed paths. After the
 * regular animation pass, it overwrites the bone transforms with the pose the entity computes for
 * the current partial tick.
 */
package dev.mhr.client;

import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.entity.KhezuEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class KhezuModel extends GeoModel<KhezuEntity> {
    @Override
    public ResourceLocation getModelResource(KhezuEntity e) {
        return new ResourceLocation("mhr", "geo/khezu/khezu.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(KhezuEntity e) {
        return new ResourceLocation("mhr", "textures/entity/khezu/khezu.png");
    }

    @Override
    public ResourceLocation getAnimationResource(KhezuEntity e) {
        return new ResourceLocation("mhr", "animations/khezu.animation.json");
    }

    // Applies the entity's computed rig pose to the bones listed in RigPoseLibrary, in that order.
    @Override
    public void setCustomAnimations(KhezuEntity e, long id, AnimationState<KhezuEntity> state) {
        super.setCustomAnimations(e, id, state);
        // One row per entry of RigPoseLibrary.BONES, nine floats: position x, y, z, then rotation
        // in degrees, then scale. Bones missing from the model are skipped.
        float[][] pose = e.pose(state.getPartialTick());
        final float rad = (float) (Math.PI / 180.0);
        for (int i = 0; i < RigPoseLibrary.BONES.length; i++) {
            CoreGeoBone bone = getAnimationProcessor().getBone(RigPoseLibrary.BONES[i]);
            if (bone == null)
                continue;
            float[] v = pose[i];
            // Position X is negated here, and the rotations are converted from degrees to radians.
            bone.setPosX(-v[0]);
            bone.setPosY(v[1]);
            bone.setPosZ(v[2]);
            bone.setRotX(v[3] * rad);
            bone.setRotY(v[4] * rad);
            bone.setRotZ(v[5] * rad);
            bone.setScaleX(v[6]);
            bone.setScaleY(v[7]);
            bone.setScaleZ(v[8]);
        }
    }
}
