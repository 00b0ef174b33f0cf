// Stand-in for the host's net.minecraft.client.resources.model.ModelManager.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final BakedModel missingModel = (state, side, random) -> List.of();
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
