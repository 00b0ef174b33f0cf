// Stand-in for the host's net.minecraft.client.resources.model.ModelManager: the models a resource reload reads; their quads are not built.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ModelManager {
    private final BakedModel missingModel = (state, side, random) -> List.of();
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    /** Reads models/<path>.json of each model; a missing file is logged and the model is the missing model, as the host's bakery does. */
    public void reload(ResourceManager resources, Collection<ResourceLocation> wanted) {
        models.clear();
        List<ResourceLocation> missing = new ArrayList<>();
        for (ResourceLocation model : wanted) {
            ResourceLocation file = new ResourceLocation(model.m_135827_(), "models/" + model.m_135815_() + ".json");
            if (resources.m_213713_(file).isPresent()) models.put(model, (state, side, random) -> List.of());
            else missing.add(model);
        }
        if (!missing.isEmpty()) System.out.println("Unable to load models, drawn as the missing model: " + missing);
    }

    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
