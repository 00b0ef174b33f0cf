/*
 * Loads guild quest definitions from the guild/quests JSON resources on each data reload and
 * publishes them as a static map read by all() and get(). Each reload parses every file, caps the
 * count at 256, and checks that every prerequisite exists and that prerequisites form no cycle.
 * Only then does it replace the previous map, so a failing reload leaves the old quests in place.
 */
package dev.mhr.guild;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GuildCatalog extends SimpleJsonResourceReloadListener {
  /**
   * Replaced only as a whole, at the end of a successful reload.
   */
  private static Map<ResourceLocation, GuildQuest> quests = Map.of();

  public GuildCatalog() {
    super(new Gson(), "guild/quests");
  }

  /**
   * Sorted by stars ascending, then by id string; for example, 1-star quests mhr:a and mhr:b come,
   * in that order, before any 2-star quest.
   */
  public static List<GuildQuest> all() {
    return quests.values().stream()
        .sorted(Comparator.comparingInt(GuildQuest::stars).thenComparing(q -> q.id().toString()))
        .toList();
  }

  public static GuildQuest get(ResourceLocation id) {
    // Returns null for an id that is not in the current catalog.
    return quests.get(id);
  }

  @Override
  protected void m_5787_(Map<ResourceLocation, JsonElement> data, ResourceManager resources, ProfilerFiller profiler) {
    var next = new HashMap<ResourceLocation, GuildQuest>();
    // Every file must hold a JSON object; getAsJsonObject throws for anything else and aborts the
    // whole reload.
    data.forEach((id, json) -> next.put(id, GuildQuest.parse(id, json.getAsJsonObject())));
    if (next.size() > 256) throw new JsonParseException("Guild quest limit");
    for (var q : next.values()) {
      for (var pre : q.requires()) {
        if (!next.containsKey(pre)) throw new JsonParseException("Missing prerequisite: " + pre);
      }
    }
    // Depth-first from each id; done starts empty for every id, so shared prerequisites are walked
    // again for each quest.
    for (var id : next.keySet()) visit(id, next, new HashSet<>(), new HashSet<>());
    quests = Map.copyOf(next);
  }

  private static void visit(
      ResourceLocation id,
      Map<ResourceLocation, GuildQuest> data,
      Set<ResourceLocation> path,
      Set<ResourceLocation> done) {
    if (done.contains(id)) return;
    // path holds the ids on the current chain, so seeing one again means a cycle; for example, a
    // requires b and b requires a.
    if (!path.add(id)) throw new JsonParseException("Cyclic guild prerequisites");
    for (var pre : data.get(id).requires()) visit(pre, data, path, done);
    path.remove(id);
    done.add(id);
  }

  @SubscribeEvent
  public static void reload(AddReloadListenerEvent event) {
    event.addListener(new GuildCatalog());
  }
}
