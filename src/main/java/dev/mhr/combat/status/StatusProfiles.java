/*
 * Keeps the map from resource id to StatusProfile that combat code reads at runtime. It starts
 * with the profiles bundled in the jar, read when the class initializes. Each data reload overlays
 * the files under combat/status_profiles on a fresh bundled set and then swaps in a new immutable
 * map. The field is volatile, so readers see either the whole old map or the whole new one.
 */
package dev.mhr.combat.status;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mhr")
public final class StatusProfiles extends SimpleJsonResourceReloadListener {
    private static final ResourceLocation DEFAULT = new ResourceLocation("mhr", "default");
    /**
     * Built during class initialization. A missing or invalid bundled file therefore fails the
     * class from loading at all.
     */
    private static volatile Map<ResourceLocation, StatusProfile> profiles = bundled();

    public StatusProfiles() { super(new Gson(), "combat/status_profiles"); }
    private static Map<ResourceLocation, StatusProfile> bundled() {
        HashMap<ResourceLocation, StatusProfile> result = new HashMap<>();
        // The ids here decide which bundled files must be present. Each one becomes the mhr:<id>
        // key.
        for (String id : List.of("default", "khezu", "tigrex", "valstrax", "barroth",
                "arzuros", "zinogre", "aknosom", "primordial_malzeno")) {
            try (InputStream in = StatusProfiles.class.getResourceAsStream(
                    "/data/mhr/combat/status_profiles/" + id + ".json")) {
                // getResourceAsStream returns null for an absent file, so this turns the absence
                // into an error.
                if (in == null) throw new IOException("Missing " + id);
                result.put(new ResourceLocation("mhr", id), StatusProfile.parse(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
            } catch (Exception ex) { throw new IllegalStateException("Status profile " + id, ex); }
        }
        // Returns an immutable copy, so callers cannot change the shared set.
        return Map.copyOf(result);
    }

    /**
     * Looks the profile up by the entity type's registry key and falls back to mhr:default when
     * that key has no profile.
     */
    public static StatusProfile get(LivingEntity e) {
        return profiles.getOrDefault(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()),
                profiles.get(DEFAULT));
    }
    @Override protected void m_5787_(Map<ResourceLocation, JsonElement> json, ResourceManager m, ProfilerFiller p) {
        // Starts again from the bundled set each time, so a profile removed from data packs
        // reverts to its bundled version instead of persisting.
        HashMap<ResourceLocation, StatusProfile> next = new HashMap<>(bundled());
        // A data file with the same id as a bundled one replaces it. If any file fails to parse,
        // the exception skips the assignment below and the previous map stays in use.
        json.forEach((id, value) -> next.put(id, StatusProfile.parse(value.getAsJsonObject())));
        profiles = Map.copyOf(next);
    }
    /**
     * Registers a new listener instance for each reload event.
     */
    @SubscribeEvent public static void reload(AddReloadListenerEvent event) {
        event.addListener(new StatusProfiles());
    }
}
