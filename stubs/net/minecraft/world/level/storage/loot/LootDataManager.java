// Stand-in for the host's net.minecraft.world.level.storage.loot.LootDataManager: the loot tables of data/*/loot_tables.
package net.minecraft.world.level.storage.loot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class LootDataManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, LootTable> tables = Map.of();

    public LootDataManager() {
        super(new Gson(), "loot_tables");
    }

    /** A table that fails to read is left out with its error printed, as the host logs it; the rest load. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, LootTable> read = new HashMap<>();
        files.forEach((id, json) -> {
            try {
                read.put(id, new LootTable(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                System.out.println("Couldn't parse loot table " + id + ": " + e.getMessage());
            }
        });
        tables = read;
    }

    /** An id no data gives is the empty table. */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }
}
