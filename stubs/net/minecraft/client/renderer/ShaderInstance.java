// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance: reads the shader's definition and its two programs as the host does; nothing is compiled.
package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderInstance implements AutoCloseable {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    /** Reads shaders/core/<name>.json, then the vertex (.vsh) and fragment (.fsh) programs it names; a missing one fails. */
    public ShaderInstance(ResourceManager provider, ResourceLocation name, VertexFormat format) throws IOException {
        ResourceLocation definition = new ResourceLocation(name.m_135827_(), "shaders/core/" + name.m_135815_() + ".json");
        JsonObject json;
        try (Reader in = provider.m_215597_(definition)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        program(provider, json, "vertex", ".vsh");
        program(provider, json, "fragment", ".fsh");
        if (json.has("uniforms")) {
            for (JsonElement uniform : json.getAsJsonArray("uniforms")) uniforms.put(uniform.getAsJsonObject().get("name").getAsString(), new Uniform());
        }
    }

    private static void program(ResourceManager provider, JsonObject json, String stage, String extension) throws IOException {
        if (!json.has(stage)) throw new IOException("Shader definition has no " + stage + " program");
        ResourceLocation program = new ResourceLocation(json.get(stage).getAsString());
        ResourceLocation file = new ResourceLocation(program.m_135827_(), "shaders/core/" + program.m_135815_() + extension);
        if (provider.m_213713_(file).isEmpty()) throw new FileNotFoundException(file.toString());
    }

    /** The uniform the definition declares under that name, else null, as in the host. */
    public Uniform m_173356_(String name) {
        return uniforms.get(name);
    }

    public void m_173350_(String name, Object texture) {
    }

    @Override
    public void close() {
    }
}
