// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();
    private final EntityModelSet modelSet = new EntityModelSet();
    private boolean renderHitBoxes;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = Map.of();

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public void m_114473_(boolean value) {
        renderHitBoxes = value;
    }

    public boolean m_114377_() {
        return renderHitBoxes;
    }

    public EntityModelSet modelSet() {
        return modelSet;
    }

    /** As on a resource reload: every renderer is built again, then Forge's AddLayers event lets mods add their layers. */
    public void reload(ResourceManager resources, ItemRenderer itemRenderer, ItemInHandRenderer itemInHandRenderer) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(itemRenderer, itemInHandRenderer, resources, modelSet);
        renderers = EntityRenderers.createEntityRenderers(context);
        playerRenderers = EntityRenderers.createPlayerRenderers(context);
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(playerRenderers));
    }

    /** A player draws with the renderer of its skin's model; the host's own types without one draw nothing here. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<? super T>) playerRenderers.get(player.m_108564_());
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (renderer == null && (id == null || id.m_135827_().equals("minecraft"))) return null;
        if (renderer == null) throw new IllegalStateException("No renderer registered for " + id);
        return (EntityRenderer<? super T>) renderer;
    }

    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** Draws the entity with its renderer at the offset from the camera, then its hitbox when hitboxes are shown. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        try {
            // Only the camera offset moves the pose; Minecraft also adds the renderer's own offset
            // and draws shadow and fire, which this skips.
            pose.m_85836_();
            pose.m_85837_(x, y, z);
            renderer.m_7392_(entity, yaw, partial, pose, buffers, light);
            if (renderHitBoxes && !entity.m_20145_()) m_114441_(pose, buffers.m_6299_(RenderType.m_110504_()), entity, partial);
            pose.m_85849_();
        } catch (RuntimeException e) {
            // Failures become an IllegalStateException here, where Minecraft builds a crash report
            // and throws ReportedException.
            throw new IllegalStateException("Rendering entity in world: " + ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()) + " #" + entity.m_19879_(), e);
        }
    }

    private static void m_114441_(PoseStack pose, VertexConsumer lines, Entity entity, float partial) {
        // Only the white box; Minecraft's hitbox also shows the eye height and the look direction.
        LevelRenderer.m_109646_(pose, lines, entity.m_20191_().m_82386_(-entity.m_20185_(), -entity.m_20186_(), -entity.m_20189_()), 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
