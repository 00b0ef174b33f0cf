/*
 * Holds one quest definition read from a JSON object, with parse acting as its validating
 * constructor. Each failed check in parse throws JsonParseException naming the quest or the
 * offending id. Defaults fill in the category, stars, seconds, faints and the goal and reward
 * counts. Lists are stored as immutable copies, and the raw JSON text is kept in json.
 */
package dev.mhr.guild;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public record GuildQuest(ResourceLocation id, String title, String description, GuildQuest.Kind kind, int stars, String category,
                         List<ResourceLocation> requires, List<GuildQuest.Goal> goals, List<GuildQuest.Payment> rewards, int seconds,
                         int faints, String json) {
    public enum Kind { GATHER, HUNT, CAPTURE, SLAY }
    public record Goal(ResourceLocation id, int count) {}
    /**
     * stack() builds a new ItemStack from a registry lookup on each call; parse has already
     * checked that the item is registered.
     */
    public record Payment(ResourceLocation item, int count) { public ItemStack stack() { return new ItemStack(ForgeRegistries.ITEMS.getValue(item), count); } }

    public static GuildQuest parse(ResourceLocation id, JsonObject j) {
        // An unknown kind string makes Kind.valueOf throw IllegalArgumentException rather than
        // JsonParseException.
        Kind kind = Kind.valueOf(GsonHelper.m_13906_(j, "kind").toUpperCase(Locale.ROOT));
        String category = GsonHelper.m_13851_(j, "category", "village");
        if (!Set.of("village", "training", "optional").contains(category)) throw new JsonParseException("Unknown quest category: " + category);
        // The defaults are 1 star, 3000 seconds and 3 faints, then bounded to 1 to 10, 60 to 86400
        // and 1 to 99.
        int stars = GsonHelper.m_13824_(j, "stars", 1), seconds = GsonHelper.m_13824_(j, "seconds", 3000), faints = GsonHelper.m_13824_(j, "faints", 3);
        if (stars < 1 || stars > 10 || seconds < 60 || seconds > 86400 || faints < 1 || faints > 99) throw new JsonParseException("Quest bounds: " + id);
        List<ResourceLocation> requirements = new ArrayList<>(); if (j.has("requires")) for (JsonElement e : j.getAsJsonArray("requires")) requirements.add(new ResourceLocation(e.getAsString()));
        // A quest may list at most 32 prerequisites and may not list its own id.
        if (requirements.size() > 32 || requirements.contains(id)) throw new JsonParseException("Quest prerequisites: " + id);
        List<Goal> goals = new ArrayList<>(); int total = 0;
        for (JsonElement e : j.getAsJsonArray("goals")) {
            JsonObject g = e.getAsJsonObject(); ResourceLocation key = new ResourceLocation(GsonHelper.m_13906_(g, "id")); int n = GsonHelper.m_13824_(g, "count", 1);
            if (n < 1 || n > 1024) throw new JsonParseException("Quest count: " + id);
            // GATHER goals name registered items, and every other kind names registered entity
            // types.
            if (kind == Kind.GATHER ? !ForgeRegistries.ITEMS.containsKey(key) : !ForgeRegistries.ENTITY_TYPES.containsKey(key)) throw new JsonParseException("Unknown objective: " + key);
            // CAPTURE goals are limited to the two listed entity ids.
            if (kind == Kind.CAPTURE && !Set.of("mhr:khezu", "mhr:tigrex").contains(key.toString())) throw new JsonParseException("Uncapturable objective: " + key);
            if (goals.stream().anyMatch(x -> x.id.equals(key))) throw new JsonParseException("Duplicate objective: " + key);
            goals.add(new Goal(key, n)); total += n;
        }
        // A quest needs 1 to 5 goals. Non-GATHER kinds also cap the summed counts at 5, so a HUNT
        // with counts 3 and 3 (total 6) is rejected, while each GATHER count may reach 1024.
        if (goals.isEmpty() || goals.size() > 5 || (kind != Kind.GATHER && total > 5)) throw new JsonParseException("Objective limit: " + id);
        List<Payment> rewards = new ArrayList<>(); for (JsonElement e : j.getAsJsonArray("rewards")) {
            JsonObject r = e.getAsJsonObject(); ResourceLocation item = new ResourceLocation(GsonHelper.m_13906_(r, "item")); int n = GsonHelper.m_13824_(r, "count", 1);
            // Each reward must be a registered item, with a count from 1 to 64.
            if (!ForgeRegistries.ITEMS.containsKey(item) || n < 1 || n > 64) throw new JsonParseException("Reward: " + item); rewards.add(new Payment(item, n));
        }
        // A quest must have between 1 and 16 rewards.
        if (rewards.isEmpty() || rewards.size() > 16) throw new JsonParseException("Reward limit: " + id);
        return new GuildQuest(id, GsonHelper.m_13906_(j, "title"), GsonHelper.m_13906_(j, "description"), kind, stars, category, List.copyOf(requirements), List.copyOf(goals), List.copyOf(rewards), seconds, faints, j.toString());
    }
}
