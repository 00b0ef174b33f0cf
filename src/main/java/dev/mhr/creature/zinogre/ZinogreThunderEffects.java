/*
 * Cuts a full effect profile JSON down to what the thunderball shell can show, then parses it. It
 * keeps only the flight and impact actions and collects the node and effect ids their events use.
 * It drops every other effect and appearance, and removes lightning layers ending at the arm bone;
 * these are allowed only in two sources. It keeps only the nodes in use, rebinds EffectEntity to
 * @entity, and passes the result to NodeEffectProfile.read. Any parsed node still bound elsewhere
 * is rejected. The parsed tree is edited in place, and the reader is not closed here.
 */
package dev.mhr.creature.zinogre;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.vfx.NodeEffectProfile;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;

public final class ZinogreThunderEffects {
    public static NodeEffectProfile read(Reader input) {
        JsonObject data = JsonParser.parseReader(input).getAsJsonObject();
        JsonObject actions = data.getAsJsonObject("actions");
        // Removing through keySet edits the JSON object itself, which the collection loop below
        // relies on.
        actions.keySet().removeIf(key -> !key.equals("state.thunder.flight")
            && !key.equals("state.thunder.impact"));
        HashSet<String> effectIds = new HashSet<>();
        HashSet<String> nodeIds = new HashSet<>();
        for (Map.Entry<String, JsonElement> entry : actions.entrySet()) {
            for (JsonElement event : entry.getValue().getAsJsonObject().getAsJsonArray("events")) {
                JsonObject value = event.getAsJsonObject();
                nodeIds.add(value.get("node").getAsString());
                for (JsonElement effect : value.getAsJsonArray("effects")) {
                    effectIds.add(effect.getAsString());
                }
            }
        }
        JsonObject effects = data.getAsJsonObject("effects");
        effects.keySet().removeIf(key -> !effectIds.contains(key));
        JsonObject appearances = data.getAsJsonObject("appearances");
        appearances.keySet().removeIf(key -> !effectIds.contains(key));
        // Drop lightning layers bound to the monster's arm; the shell has no skeleton of its own.
        for (Map.Entry<String, JsonElement> entry : effects.entrySet()) {
            JsonObject effect = entry.getValue().getAsJsonObject();
            JsonArray layers = effect.getAsJsonArray("layers");
            // The loop runs backward so that removing a layer does not shift the layers still to
            // be visited.
            for (int index = layers.size() - 1; index >= 0; index--) {
                JsonObject layer = layers.get(index).getAsJsonObject();
                if (!layer.has("lightning")) {
                    continue;
                }
                JsonElement endpoint = layer.getAsJsonObject("lightning").get("end_node");
                // Lightning layers ending anywhere else are kept.
                if (endpoint != null && endpoint.getAsString().equals("bone:R_Arm_00_S")) {
                    String source = effect.get("source").getAsString();
                    if (!source.endsWith("efd_0004_em057_00_0003.efx")
                        && !source.endsWith("efd_0004_em057_00_0006.efx")) {
                        throw new IllegalArgumentException("Unexpected shell arm binding");
                    }
                    // The appearance entry keyed by the layer id goes too, so no appearance refers
                    // to a dropped layer.
                    if (appearances.has(entry.getKey())) {
                        appearances.getAsJsonObject(entry.getKey()).remove(layer.get("id").getAsString());
                    }
                    layers.remove(index);
                }
            }
        }
        JsonObject nodes = data.getAsJsonObject("nodes");
        nodes.keySet().removeIf(key -> !nodeIds.contains(key));
        for (Map.Entry<String, JsonElement> node : nodes.entrySet()) {
            // Nodes on any other bone are left unchanged here and rejected after parsing.
            if (node.getValue().getAsJsonObject().get("bone").getAsString().equals("EffectEntity")) {
                node.getValue().getAsJsonObject().addProperty("bone", "@entity");
            }
        }
        NodeEffectProfile result = NodeEffectProfile.read(
            new StringReader(data.toString()), ZinogreAssets.WORLD_RATIO);
        for (NodeEffectProfile.Node node : result.nodes().values()) {
            if (!node.bone().equals("@entity")) {
                throw new IllegalArgumentException("Shell cannot use monster skeleton");
            }
        }
        return result;
    }

    private ZinogreThunderEffects() {
    }
}
