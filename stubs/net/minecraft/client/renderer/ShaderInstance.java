// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderInstance implements AutoCloseable {
    private final Uniform uniform = new Uniform();

    public ShaderInstance(ResourceManager provider, ResourceLocation name, VertexFormat format) throws IOException {
    }

    public Uniform m_173356_(String name) {
        return uniform;
    }

    public void m_173350_(String name, Object texture) {
    }

    @Override
    public void close() {
    }
}
