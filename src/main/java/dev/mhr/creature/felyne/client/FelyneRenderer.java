/*
 * Renders a felyne with GeckoLib using a model whose animation file is chosen from the cat's
 * current action, then draws the dragonator on top. The constructor sets the shadow and a 0.72
 * scale and adds the held-tool and effect layers, in that order.
 */
package dev.mhr.creature.felyne.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.creature.felyne.FelyneActions;
import dev.mhr.creature.felyne.FelyneEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class FelyneRenderer extends GeoEntityRenderer<FelyneEntity> {

    @Override
    public void m_7392_(FelyneEntity cat, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // FelyneDragonator draws after the model, with the same pose stack and light.
        super.m_7392_(cat, yaw, partial, pose, buffers, light);
        FelyneDragonator.render(cat, partial, pose, buffers, light);
    }

    public FelyneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(FelyneEntity e) {
                return new ResourceLocation("mhr", "geo/felyne/felyne.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(FelyneEntity e) {
                return new ResourceLocation("mhr", "textures/entity/felyne/felyne.png");
            }

            @Override
            public ResourceLocation getAnimationResource(FelyneEntity e) {
                // The file name comes from FelyneActions.resource for the current action, so the
                // animation file switches when the action changes.
                return new ResourceLocation("mhr",
                        "animations/felyne/" + FelyneActions.resource(e.action()) + ".animation.json");
            }

            @Override
            public void setCustomAnimations(FelyneEntity e, long instance, AnimationState<FelyneEntity> state) {
                super.setCustomAnimations(e, instance, state);
                // The sword bone is hidden on every frame; held items come from the
                // FelyneHeldTools layer on the right paw instead.
                getAnimationProcessor().getBone("sword").setHidden(true);
            }
        });
        // Shadow radius of 0.35 blocks.
        this.f_114477_ = 0.35f;
        withScale(0.72f);
        addRenderLayer(new FelyneHeldTools(this));
        addRenderLayer(new FelyneEffectLayer(this));
    }
}
