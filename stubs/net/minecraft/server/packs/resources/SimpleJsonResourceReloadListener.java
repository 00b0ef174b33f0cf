// Stand-in for the host's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Reads every JSON file under the directory, keyed by its id without the folder and extension. */
    @Override protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> result = new HashMap<>();
        manager.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            try (Reader reader = resource.m_215508_()) {
                result.put(new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - 5)),
                        gson.fromJson(reader, JsonElement.class));
            } catch (IOException | RuntimeException e) {
                // One unreadable or malformed file fails the whole reload here; the host logs it
                // and keeps the other files.
                throw new IllegalStateException("Couldn't parse data file " + file, e);
            }
        });
        return result;
    }
}
