// Stand-in for the host's net.minecraft.client.particle.ParticleEngine: made, ticked and drawn into plain buffers through the registered providers.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleEngine {
    private final Map<ResourceLocation, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ResourceLocation, Sprites> spriteSets = new HashMap<>();
    /**
     * One flat list with no limit; the real engine groups particles by render type and evicts the
     * oldest past a cap.
     */
    private final List<Particle> particles = new ArrayList<>();

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    public <T extends ParticleOptions> void m_107381_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        Sprites sprites = new Sprites();
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        spriteSets.put(id, sprites);
        providers.put(id, registration.m_107419_(sprites));
    }

    /** As on a resource reload: each particle with sprites reads its texture list from particles/<id>.json, which must be there. */
    public void reload(ResourceManager resources) throws IOException {
        for (Map.Entry<ResourceLocation, Sprites> e : spriteSets.entrySet()) {
            ResourceLocation file = new ResourceLocation(e.getKey().m_135827_(), "particles/" + e.getKey().m_135815_() + ".json");
            if (resources.m_213713_(file).isEmpty()) throw new IllegalStateException("Missing texture list for particle " + e.getKey() + " (" + file + ")");
            try (Reader in = resources.m_215597_(file)) {
                // Only the key is checked; the real reload also loads each listed sprite into the
                // particle atlas.
                if (!JsonParser.parseReader(in).getAsJsonObject().has("textures")) throw new IllegalStateException("No texture list in " + file);
            }
        }
    }

    /** A particle of a registered type; the host's own types have no provider here and make none. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<T> provider = options instanceof ParticleType<?> type
                ? (ParticleProvider<T>) providers.get(ForgeRegistries.PARTICLE_TYPES.getKey(type)) : null;
        Particle particle = provider == null ? null : provider.m_6966_(options, Minecraft.m_91087_().f_91073_, x, y, z, dx, dy, dz);
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void m_107388_() {
        for (Particle particle : List.copyOf(particles)) particle.m_5989_();
        particles.removeIf(p -> !p.m_107276_());
    }

    public void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Camera camera, float partial) {
        // Every particle gets the same buffer whatever m_7556_ returns; the real engine sets up
        // each render type and draws its group apart.
        for (Particle particle : particles) particle.m_5744_(buffers.m_6299_(RenderType.m_110470_(TextureAtlas.f_118259_)), camera, partial);
    }

    /** The sprites of one particle type: each a placeholder sprite, whatever its texture list names. */
    private static final class Sprites implements SpriteSet {
        private final TextureAtlasSprite sprite = new TextureAtlasSprite();

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            return sprite;
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return sprite;
        }
    }
}
