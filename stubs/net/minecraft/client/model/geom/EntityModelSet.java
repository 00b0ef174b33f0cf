// Stand-in for the host's net.minecraft.client.model.geom.EntityModelSet: the model layers renderers bake their parts from.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    /** The host's own layers the mod bakes (the player's, a humanoid mesh here), then those mods register. */
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> roots = new HashMap<>(
            Map.of(ModelLayers.f_171162_, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64)));

    public void register(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
        roots.put(layer, definition);
    }

    public ModelPart m_171103_(ModelLayerLocation layer) {
        Supplier<LayerDefinition> definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.get().m_171564_();
    }
}
