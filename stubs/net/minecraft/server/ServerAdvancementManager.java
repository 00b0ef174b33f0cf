// Stand-in for the host's net.minecraft.server.ServerAdvancementManager: the advancements of data/*/advancements.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, Advancement> advancements = Map.of();

    public ServerAdvancementManager() {
        super(new Gson(), "advancements");
    }

    /** An advancement that fails to read is left out with its error printed, as the host logs it; the rest load. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Advancement> read = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                read.put(id, new Advancement(id, json.getAsJsonObject()));
            } catch (RuntimeException e) {
                System.out.println("Parsing error loading advancement " + id + ": " + e.getMessage());
            }
        });
        // Each advancement that reads is kept whatever its parent; the host drops those whose
        // parent doesn't load.
        advancements = read;
    }

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<Advancement> m_136028_() {
        return advancements.values();
    }
}
