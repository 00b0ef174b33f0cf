/*
 * Draws a quad mesh, parsed once from a bundled JSON resource, as the client-side renderer of
 * IbushiModelEntity. The static block reads the resource into Mesh, Page and Quad records.
 * register binds the entity type to this renderer on the client mod bus. Each render call walks
 * every page and quad, sending four transformed vertices per quad into a buffer keyed by that
 * page's texture, and all renderer instances share the one MESH.
 */
package dev.mhr.creature.ibushi.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mhr.creature.ibushi.IbushiModelEntity;
import dev.mhr.creature.ibushi.IbushiModelModule;
import dev.mhr.creature.ibushi.IbushiScale;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class IbushiModelRenderer extends EntityRenderer<IbushiModelEntity> {
    /**
     * Parsed at class initialisation; a missing resource makes requireNonNull throw, and the catch
     * wraps that in IllegalStateException, so the class fails to load instead of rendering with no
     * mesh.
     */
    private static final Mesh MESH;
    static {
        try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(IbushiModelRenderer.class
                .getResourceAsStream("/assets/mhr/geo/ibushi/mesh.json")), StandardCharsets.UTF_8)) {
            MESH = new Gson().fromJson(reader, Mesh.class);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load Ibushi review model", failure);
        }
    }

    public IbushiModelRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Sets the inherited field f_114477_ to 1.3 mesh units, converted with the same
        // MESH_TO_WORLD factor that the render scale uses.
        f_114477_ = 1.3F * IbushiScale.MESH_TO_WORLD;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(IbushiModelModule.ENTITY.get(), IbushiModelRenderer::new);
    }

    @Override
    public ResourceLocation m_5478_(IbushiModelEntity entity) {
        // Only the first page's texture is reported, so an empty pages array throws here, while
        // the render loop binds each page's own texture.
        return new ResourceLocation(MESH.pages[0].texture);
    }

    @Override
    public boolean m_5523_(IbushiModelEntity entity, Frustum frustum, double x, double y, double z) {
        // Both tests must pass, and the frustum test gets the entity's box after m_82400_ with
        // 12.0 rather than the raw box.
        return entity.m_6783_(entity.m_20275_(x, y, z))
                && frustum.m_113029_(entity.m_20191_().m_82400_(12.0D));
    }

    @Override
    public void m_7392_(IbushiModelEntity entity, float yaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        stack.m_85836_();
        // The rotation of 180 minus yaw degrees is pushed before the scale, so vertices are scaled
        // first and then turned; a yaw of 90 gives a 90 degree turn.
        stack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        float scale = IbushiScale.MESH_TO_WORLD;
        stack.m_85841_(scale, scale, scale);
        // These two vectors are reused for every vertex, so the loops allocate no vectors per
        // corner.
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        PoseStack.Pose pose = stack.m_85850_();
        for (Page page : MESH.pages) {
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110452_(new ResourceLocation(page.texture)));
            for (Quad quad : page.quads) {
                // The normal goes through the pose's normal matrix and is normalised once per
                // quad, and all four corners share it.
                pose.m_252943_().transform(normal.set(quad.normal)).normalize();
                // Each quad must carry at least four vertices and four uv pairs; fewer raises
                // ArrayIndexOutOfBoundsException.
                for (int corner = 0; corner < 4; corner++) {
                    pose.m_252922_().transformPosition(position.set(quad.vertices[corner]));
                    // The colour is opaque white, so only the texture and light shape the result;
                    // the overlay is OverlayTexture's constant f_118083_.
                    consumer.m_5954_(position.x, position.y, position.z, 1.0F, 1.0F, 1.0F, 1.0F,
                            quad.uv[corner][0], quad.uv[corner][1], OverlayTexture.f_118083_,
                            light, normal.x, normal.y, normal.z);
                }
            }
        }
        // Pops the pose pushed at the start, so the inherited call and later renderers see the
        // stack without this rotation and scale.
        stack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, stack, buffers, light);
    }

    private record Mesh(Page[] pages) {}

    private record Page(String texture, Quad[] quads) {}

    /**
     * vertices and uv are indexed by corner first, and normal holds x, y and z.
     */
    private record Quad(float[][] vertices, float[][] uv, float[] normal) {}
}
