/*
 * Builds and caches RenderTypes for three mesh shaders: electric core, electric discharge and
 * transform discharge. Each is keyed by texture, optional mask and two flags. register loads all
 * three shaders, and each callback stores its instance and empties the cache. The shader supplier
 * reads the static field on every apply. electricCore is the only entry point that passes a mask,
 * and a mask switches the texture state to a multi-texture one.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Source mesh materials for the electric core, electric discharge and transform discharge shaders. */
@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SourceMeshMaterials extends RenderType {
    /**
     * A null mask means single-texture state. The transform flag outranks discharge when choosing
     * name and shader.
     */
    private record Key(ResourceLocation texture, ResourceLocation mask, boolean discharge, boolean transform) { }
    /**
     * Cleared by every shader callback, so entries are rebuilt after each reload.
     */
    private static final Map<Key, RenderType> CACHE = new HashMap<>();
    private static ShaderInstance core;
    private static ShaderInstance discharge;
    private static ShaderInstance transform;

    /**
     * Never called; subclassing only grants access to RenderType's protected factory and state
     * constants.
     */
    private SourceMeshMaterials() {
        super("source_mesh", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            256, false, false, () -> { }, () -> { });
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Each of the three registrations clears the whole cache, not only entries tied to its
        // shader.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            new ResourceLocation("mhr", "source_electric_core"),
            DefaultVertexFormat.f_85812_), shader -> {
            core=shader; CACHE.clear(); });
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            new ResourceLocation("mhr", "source_electric_discharge"),
            DefaultVertexFormat.f_85812_), shader -> {
            discharge=shader; CACHE.clear(); });
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            new ResourceLocation("mhr", "source_transform_discharge"),
            DefaultVertexFormat.f_85812_), shader -> {
            transform=shader; CACHE.clear(); });
    }

    /**
     * A null maskPath falls through to the single-texture state.
     */
    public static RenderType electricCore(String texturePath, String maskPath){
        return material(texturePath,maskPath,false,false);
    }
    public static RenderType electricDischarge(String texturePath){
        // Goes through the two-argument overload, which fixes mask to null and transform to false.
        return material(texturePath,true);
    }
    public static RenderType transformDischarge(String texturePath){
        // Both flags are set, but transform alone decides name and shader.
        return material(texturePath,null,true,true);
    }

    private static RenderType material(String texturePath,boolean discharge){
        return material(texturePath,null,discharge,false);
    }
    private static RenderType material(String texturePath,String maskPath,boolean discharge,boolean transform){
        // The RenderType name follows the same transform, discharge, core order as the shader
        // supplier. When a mask is present, the texture is added before the mask in the
        // multi-texture state.
        return CACHE.computeIfAbsent(new Key(new ResourceLocation(texturePath),maskPath==null?null:new ResourceLocation(maskPath),discharge,transform), key ->
            m_173215_(transform?"source_transform_discharge":discharge?"source_electric_discharge":"source_electric_core",
                DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,4096,false,false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() ->
                        key.transform?SourceMeshMaterials.transform:key.discharge?SourceMeshMaterials.discharge:SourceMeshMaterials.core))
                    .m_173290_(key.mask==null?new RenderStateShard.TextureStateShard(key.texture,false,false)
                        :RenderStateShard.MultiTextureStateShard.m_173127_().m_173132_(key.texture,false,false)
                            .m_173132_(key.mask,false,false).m_173131_())
                    .m_110685_(f_110136_)
                    .m_110663_(f_110113_)
                    .m_110661_(f_110158_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));
    }
}
