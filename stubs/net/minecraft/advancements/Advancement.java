// Stand-in for the host's net.minecraft.advancements.Advancement: criteria, the requirements over them, and loot rewards.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.util.GsonHelper;

public class Advancement {
    private final ResourceLocation id;
    public final Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
    private final List<List<String>> requirements = new ArrayList<>();
    public final List<ResourceLocation> loot = new ArrayList<>();

    /**
     * Reads "criteria" (each a "trigger" id that must be registered, and the "conditions" its trigger reads),
     * "requirements" (lists of criterion names, one of each list needed; each criterion alone when absent) and the
     * "loot" tables of "rewards".
     */
    public Advancement(ResourceLocation id, JsonObject json) {
        this.id = id;
        GsonHelper.m_13930_(json, "criteria").entrySet().forEach(e -> {
            JsonObject criterion = e.getValue().getAsJsonObject();
            ResourceLocation trigger = new ResourceLocation(GsonHelper.m_13906_(criterion, "trigger"));
            CriterionTrigger<?> found = CriteriaTriggers.m_10597_(trigger);
            if (found == null) throw new JsonParseException("Invalid criterion trigger: " + trigger);
            JsonObject conditions = criterion.has("conditions") ? GsonHelper.m_13930_(criterion, "conditions") : new JsonObject();
            criteria.put(e.getKey(), Criterion.of(found, conditions));
        });
        if (criteria.isEmpty()) throw new JsonParseException("Advancement criteria cannot be empty");
        // An empty requirements array leaves no lists, so done returns true at once; vanilla falls
        // back to one requirement per criterion then. Vanilla also rejects a criterion that no
        // requirement names, which is not checked here.
        if (json.has("requirements")) {
            for (JsonElement any : GsonHelper.m_13933_(json, "requirements")) {
                List<String> names = new ArrayList<>();
                any.getAsJsonArray().forEach(name -> names.add(name.getAsString()));
                if (!criteria.keySet().containsAll(names)) throw new JsonParseException("Unknown criterion in requirements: " + names);
                requirements.add(names);
            }
        } else {
            criteria.keySet().forEach(name -> requirements.add(List.of(name)));
        }
        JsonObject rewards = json.has("rewards") ? GsonHelper.m_13930_(json, "rewards") : new JsonObject();
        GsonHelper.m_13832_(rewards, "loot", new com.google.gson.JsonArray()).forEach(table -> loot.add(new ResourceLocation(table.getAsString())));
    }

    /** A criterion: the instance its trigger read from the conditions, which that trigger tests. */
    public record Criterion<T>(CriterionTrigger<T> trigger, T instance) {
        static <T> Criterion<T> of(CriterionTrigger<T> trigger, JsonObject conditions) {
            return new Criterion<>(trigger, trigger.m_5868_(conditions, new DeserializationContext()));
        }

        public void listen(PlayerAdvancements advancements, Advancement advancement, String name, boolean start) {
            CriterionTrigger.Listener<T> listener = new CriterionTrigger.Listener<>(instance, advancement, name);
            if (start) trigger.m_6467_(advancements, listener);
            else trigger.m_6468_(advancements, listener);
        }
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    public boolean done(Set<String> criteriaDone) {
        return requirements.stream().allMatch(any -> any.stream().anyMatch(criteriaDone::contains));
    }
}
