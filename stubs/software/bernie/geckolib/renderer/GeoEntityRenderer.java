// Stand-in for the host's software.bernie.geckolib.renderer.GeoEntityRenderer.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    /**
     * The model's baked bones and its animation file come from GeckoLib's cache (a missing one fails); the model's custom
     * animations pose the bones, then each layer draws at each bone.
     */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        List<GeoBone> bones = GeckoLibCache.bones(model.getModelResource(entity));
        GeckoLibCache.animations(model.getAnimationResource(entity));
        model.getAnimationProcessor().setActiveModel(bones);
        // The state here has no controller and no limb swing, and no controller runs, while
        // GeckoLib runs the controllers first.
        model.setCustomAnimations(entity, entity.m_19879_(), new AnimationState<>(entity, null, 0.0F, partialTick));
        RenderType type = RenderType.m_110458_(m_5478_(entity));
        VertexConsumer buffer = bufferSource.m_6299_(type);
        poseStack.m_85836_();
        // This stub applies only the scale, while GeckoLib also turns the pose to the entity's
        // rotation.
        poseStack.m_85841_(scaleWidth, scaleHeight, scaleWidth);
        // This stub draws only the layers, never the model's own cubes, which GeckoLib renders.
        for (GeoRenderLayer<T> layer : renderLayers) {
            for (GeoBone bone : bones) layer.renderForBone(poseStack, entity, bone, type, bufferSource, buffer, partialTick, packedLight, OverlayTexture.f_118083_);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
