/*
 * Turns the charged emission textures into one light source per bone and uses them to brighten
 * nearby quads. Once per class load, sources averages each emissive quad's texel brightness and
 * gathers these into a bone-local centre, spread radius and energy. update moves the sources into
 * pose space each frame, and it must run before strength. strength then gives each quad its
 * strongest falloff, and packedLight turns that into block light.
 */
package dev.mhr.creature.zinogre.client;

import dev.mhr.creature.zinogre.ZinogreAssets;
import dev.mhr.creature.zinogre.ZinogreMesh;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Converts the emission textures into per-bone local light sources. */
final class ZinogreBodyLight {
    private record Source(int bone, Vector3f center, float radius, float energy) {}
    /**
     * Built once at class load. An unreadable texture throws IllegalStateException, which fails
     * class initialisation.
     */
    private static final List<Source> SOURCES = sources();
    private final Vector3f[] centers = new Vector3f[SOURCES.size()];
    private final float[] radii = new float[SOURCES.size()];
    private final Vector3f point = new Vector3f();
    private float amount;

    ZinogreBodyLight() {
        for (int i = 0; i < centers.length; i++) centers[i] = new Vector3f();
    }

    private static List<Source> sources() {
        int bones = ZinogreAssets.SKELETON.size();
        float[] weight = new float[bones], moment = new float[bones], energy = new float[bones];
        Vector3f[] center = new Vector3f[bones];
        for (int i = 0; i < bones; i++) center[i] = new Vector3f();
        ZinogreMesh.Quad[][] pages = ZinogreMesh.CHARGED.emissive();
        for (int page = 0; page < pages.length; page++) try (InputStream input = ZinogreBodyLight.class
                .getResourceAsStream("/assets/mhr/textures/entity/zinogre/charged_emission_" + page + ".png")) {
            BufferedImage image = ImageIO.read(input);
            for (ZinogreMesh.Quad quad : pages[page]) {
                float minU = 1.0F, minV = 1.0F, maxU = 0.0F, maxV = 0.0F;
                for (float[] uv : quad.uv()) { minU = Math.min(minU, uv[0]); minV = Math.min(minV, uv[1]); maxU = Math.max(maxU, uv[0]); maxV = Math.max(maxV, uv[1]); }
                float total = 0.0F; int count = 0;
                // Scans the texels under the quad's UV bounding box, always at least one row and
                // column. Each texel's brightness is alpha times its largest colour channel. For
                // example, alpha 255 with colour (200,100,50) gives about 0.78.
                for (int y = Math.max(0, (int) (minV * image.getHeight())); y < Math.min(image.getHeight(), Math.max(1, (int) Math.ceil(maxV * image.getHeight()))); y++)
                    for (int x = Math.max(0, (int) (minU * image.getWidth())); x < Math.min(image.getWidth(), Math.max(1, (int) Math.ceil(maxU * image.getWidth()))); x++) {
                        int color = image.getRGB(x, y);
                        total += (color >>> 24 & 255) / 255.0F * Math.max(color >>> 16 & 255, Math.max(color >>> 8 & 255, color & 255)) / 255.0F; count++;
                    }
                float intensity = count == 0 ? 0.0F : total / count;
                if (intensity < 0.01F) continue;
                Vector3f average = new Vector3f();
                for (float[] vertex : quad.vertices()) average.add(vertex[0], vertex[1], vertex[2]);
                // The centre averages the quad's vertices with a fixed 0.25 factor, so it expects
                // four vertices.
                average.mul(0.25F);
                int b = quad.bone(); center[b].fma(intensity, average);
                // Running sums weighted by intensity give each bone a weighted mean centre and
                // squared distance, and also the bone's peak intensity.
                moment[b] += intensity * average.lengthSquared(); weight[b] += intensity; energy[b] = Math.max(energy[b], intensity);
            }
        } catch (Exception error) { throw new IllegalStateException("Zinogre body emission light", error); }
        ArrayList<Source> result = new ArrayList<>();
        for (int bone = 0; bone < bones; bone++) if (weight[bone] > 0.0F) {
            center[bone].div(weight[bone]);
            // The radius is the weighted RMS spread of quad centres about the bone centre. The
            // energy is the peak tripled and capped at 1, so a peak of 0.2 gives 0.6. Bones
            // without emissive quads get no source.
            float radius = (float) Math.sqrt(Math.max(0.0F, moment[bone] / weight[bone] - center[bone].lengthSquared()));
            result.add(new Source(bone, center[bone], radius, Math.min(1.0F, energy[bone] * 3.0F)));
        }
        return List.copyOf(result);
    }

    void update(Matrix4f[] matrices, float lighting) {
        amount = lighting;
        for (int i = 0; i < SOURCES.size(); i++) {
            Source source = SOURCES.get(i); Matrix4f matrix = matrices[source.bone()];
            matrix.transformPosition(centers[i].set(source.center()));
            // The radius gains a floor of 0.75 and is scaled by the length of the bone matrix's
            // first column.
            radii[i] = 0.75F + source.radius() * matrix.getColumn(0, new Vector3f()).length();
        }
    }

    float strength(ZinogreMesh.Quad quad, Matrix4f[] matrices) {
        point.zero();
        for (float[] vertex : quad.vertices()) point.add(vertex[0], vertex[1], vertex[2]);
        point.mul(0.25F);
        matrices[quad.bone()].transformPosition(point);
        float strength = 0.0F;
        for (int i = 0; i < SOURCES.size(); i++) {
            // d2 is squared distance over squared radius, and the falloff is energy / (1 + d2²).
            // At the radius this is half the energy, and at twice the radius it is energy / 17.
            float d2 = point.distanceSquared(centers[i]) / (radii[i] * radii[i]);
            strength = Math.max(strength, SOURCES.get(i).energy() / (1.0F + d2 * d2));
        }
        return strength * amount;
    }

    static int packedLight(int original, float strength) {
        // The block light becomes at least round(12 × strength), so strength 1 gives 12. Sky light
        // is kept.
        return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(original), Math.round(12.0F * strength)),
                LightTexture.m_109894_(original));
    }
}
