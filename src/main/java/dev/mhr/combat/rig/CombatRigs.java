/*
 * Holds collision profiles by id in three layers: packaged defaults read from classpath JSON by
 * register, a server map rebuilt on each datapack reload, and a client mirror filled from a synced
 * JSON string. Reloads and client payloads both pass through validate, which starts from the
 * defaults, replaces entries parsed from the input and runs each id's registered validator, so the
 * new map is published whole or not at all. Lookups try the chosen side's map first and fall back
 * to the defaults. An id must be registered before a reload or payload names it, because validate
 * rejects ids that have no validator unless creature-only mode is on.
 */
package dev.mhr.combat.rig;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.CreatureOnlyRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Synchronised collision-profile reload registry and lifecycle. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class CombatRigs extends SimpleJsonResourceReloadListener {
    /**
     * Insertion-ordered packaged profiles; every validated map starts as a copy of these, so an id
     * left out of a reload keeps its packaged profile.
     */
    private static final Map<ResourceLocation, CombatRigProfile> DEFAULTS = new LinkedHashMap<>();
    /**
     * Validators by id, which also act as the set of ids that validate accepts.
     */
    private static final Map<ResourceLocation, Consumer<CombatRigProfile>> VALIDATORS = new HashMap<>();
    /**
     * Always replaced as a whole immutable map and volatile, so readers never see a half-built
     * map; until register or a reload sets it, lookups fall through to DEFAULTS.
     */
    private static volatile Map<ResourceLocation, CombatRigProfile> server = Map.of();
    private static volatile Map<ResourceLocation, CombatRigProfile> client = Map.of();
    /**
     * Incremented only after a server reload is published; register and client payloads leave it
     * unchanged.
     */
    private static long revision;

    public CombatRigs() { super(new Gson(), "combat/rigs"); }

    public static void install(IEventBus bus) {
        // Network registration is queued through enqueueWork rather than run directly inside the
        // setup event.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(CombatRigNetwork::register));
    }

    /** Registers a packaged collision default and its mandatory model integrity hook. */
    public static synchronized void register(ResourceLocation id, Consumer<CombatRigProfile> validator) {
        // The duplicate check comes before any reading, so the first registration stays untouched.
        if (DEFAULTS.containsKey(id)) throw new IllegalArgumentException("Duplicate collision registration " + id);
        // The classpath path is built from the id's two components; a missing resource becomes an
        // IOException and then an IllegalStateException.
        try (InputStream in = CombatRigs.class.getResourceAsStream("/data/" + id.m_135827_() + "/combat/rigs/" + id.m_135815_() + ".json")) {
            if (in == null) throw new IOException("Missing collision profile " + id);
            CombatRigProfile profile = CombatRigProfile.parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            // The validator runs before anything is stored, so a rejected default leaves no trace
            // of the id.
            validator.accept(profile);
            DEFAULTS.put(id, profile);
            VALIDATORS.put(id, validator);
            // Republishes server as a copy of the defaults, which also replaces any entries an
            // earlier reload had placed there.
            server = Map.copyOf(DEFAULTS);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Selects the client mirror or server source of truth, falling back to the packaged default. */
    public static CombatRigProfile require(ResourceLocation id, boolean clientSide) {
        Map<ResourceLocation, CombatRigProfile> map = clientSide ? client : server;
        CombatRigProfile profile = map.get(id);
        // Covers ids missing from the side's map, for example on the client after clearClient.
        if (profile == null) profile = DEFAULTS.get(id);
        if (profile == null) throw new IllegalArgumentException("No collision profile " + id);
        return profile;
    }

    /** Optional lookup, falling back to the packaged default. */
    public static Optional<CombatRigProfile> find(ResourceLocation id, boolean clientSide) {
        // Same order as require, but an unregistered id gives an empty Optional instead of an
        // exception.
        return Optional.ofNullable((clientSide ? client : server).getOrDefault(id, DEFAULTS.get(id)));
    }

    public static long revision() { return revision; }

    /** Validates the complete reload before publishing; existing data remains active on failure. */
    public static Map<ResourceLocation, CombatRigProfile> validate(Map<ResourceLocation, JsonElement> input) {
        // Example: defaults {a, b} and input {a'} yield {a', b}.
        Map<ResourceLocation, CombatRigProfile> next = new LinkedHashMap<>(DEFAULTS);
        input.forEach((id, json) -> {
            Consumer<CombatRigProfile> validator = VALIDATORS.get(id);
            // Throwing out of forEach abandons next, so one bad entry rejects the whole reload. In
            // creature-only mode a species whose module is not installed ships its profile unread.
            if (validator == null && CreatureOnlyRuntime.ENABLED) return;
            if (validator == null) throw new IllegalArgumentException("Unregistered collision species " + id);
            CombatRigProfile profile = CombatRigProfile.parse(json.getAsJsonObject());
            // Compares against the default's part list, so a reload may change shapes but not
            // which parts exist.
            if (!profile.parts().equals(DEFAULTS.get(id).parts()))
                throw new IllegalArgumentException("Part identities cannot change during reload; regenerate the model integration and restart: " + id);
            validator.accept(profile);
            next.put(id, profile);
        });
        return Map.copyOf(next);
    }

    protected void apply(Map<ResourceLocation, JsonElement> input, ResourceManager resources, ProfilerFiller profiler) {
        // validate runs before any assignment, so an exception leaves server and revision as they
        // were.
        Map<ResourceLocation, CombatRigProfile> next = validate(input);
        server = next;
        revision++;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> input, ResourceManager manager, ProfilerFiller filler) {
        apply(input, manager, filler);
    }

    public static String serverJson() {
        JsonObject o = new JsonObject();
        // Each profile's json() is stored under its id string, the same shape acceptClient reads
        // back.
        server.forEach((k, v) -> o.add(k.toString(), v.json()));
        return o.toString();
    }

    /** Validates one synchronisation payload before replacing the client mirror. */
    public static void acceptClient(String json) {
        // A malformed payload throws here, before the client mirror changes.
        JsonObject raw = JsonParser.parseString(json).getAsJsonObject();
        LinkedHashMap<ResourceLocation, JsonElement> input = new LinkedHashMap<>();
        raw.entrySet().forEach(e -> input.put(new ResourceLocation(e.getKey()), e.getValue()));
        // Goes through the same checks as a server reload, including the creature-only skip.
        client = validate(input);
    }

    public static void clearClient() { client = Map.of(); }

    @SubscribeEvent public static void reload(AddReloadListenerEvent event) { event.addListener(new CombatRigs()); }

    @SubscribeEvent public static void sync(OnDatapackSyncEvent event) {
        // A single joining player gets one send; otherwise every player in the list gets one.
        if (event.getPlayer() != null) CombatRigNetwork.send(event.getPlayer());
        else event.getPlayerList().m_11314_().forEach(CombatRigNetwork::send);
    }
}
