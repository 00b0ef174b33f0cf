/*
 * Holds the sharpness tuning shared by server and client: HUD placement and scale, per-band damage
 * multipliers, hitzone thresholds, costs, tick lengths and each weapon's band capacities. load()
 * builds the server instance from the config file, validating and migrating it before writing it
 * back. client(String) replaces the client instance with JSON received from the server. active()
 * picks between the two by thread group, and bands() resolves the seven band sizes for a stack.
 */
package dev.mhr.equipment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.smithy.ForgeProfile;
import dev.mhr.smithy.SmithyRecipe;
import dev.mhr.weapon.HuntingWeaponItem;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;
import net.minecraftforge.registries.ForgeRegistries;

public final class SharpnessRules {

    /**
     * Pretty printing only matters when load() writes the config file; the same instance also
     * parses the bundled band arrays.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Loaded once when the class initialises. The map is read-only but its arrays are not, so each
     * copy handed out is cloned. A missing or malformed resource makes class initialisation fail.
     */
    private static final Map<String, int[]> ORIGINAL = originalProfiles();
    private static SharpnessRules server = new SharpnessRules();
    private static SharpnessRules client = new SharpnessRules();
    /**
     * A fresh instance is already at version 2, so migrateProfiles() leaves it alone; load()
     * forces 1 when the file lacks this key.
     */
    public int profileVersion = 2;
    public int sharpnessHudX = 0, sharpnessHudY = 0, quickHudX = 0, quickHudY = 0;
    public int sharpnessHudScale = 100, quickHudScale = 100;
    public Map<String, Integer> legacyCapacities = new TreeMap<>();
    public boolean capacityBaseline;
    public int legacyDefaultCapacity = 190;

    /**
     * Field initialisers have already run here, so capacities and hitzones exist. Gson also uses
     * this constructor, and a JSON "capacities" object replaces the whole seeded map; validate()
     * then tops it up with any missing originals.
     */
    public SharpnessRules() {
        ORIGINAL.forEach((id, bands) -> capacities.put(id, bands.clone()));
        hitzones.put("minecraft:iron_golem", 20.0);
        hitzones.put("minecraft:shulker", 20.0);
        hitzones.put("minecraft:ravager", 30.0);
    }

    /**
     * Each top-level key of the resource becomes a map key, and the "bands" array inside its
     * object becomes the value, in file order.
     */
    private static Map<String, int[]> originalProfiles() {
        try (var input = SharpnessRules.class.getResourceAsStream("/data/mhr/combat/weapon_sharpness.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    Objects.requireNonNull(input), StandardCharsets.UTF_8)).getAsJsonObject();
            var result = new LinkedHashMap<String, int[]>();
            root.entrySet().forEach(entry -> result.put(entry.getKey(),
                    JSON.fromJson(entry.getValue().getAsJsonObject().get("bands"), int[].class)));
            return Collections.unmodifiableMap(result);
        } catch (Exception ex) {
            throw new IllegalStateException("Original weapon sharpness", ex);
        }
    }

    public static SharpnessRules active() {
        // Any thread outside the server group gets the client rules, not only the render thread.
        return SidedThreadGroups.SERVER == Thread.currentThread().getThreadGroup() ? server : client;
    }
    public static SharpnessRules server() { return server; }
    public static void client(String json) {
        // validate() throws before the assignment, so rejected JSON leaves the previous client
        // rules in place; no migration runs here.
        SharpnessRules rules = JSON.fromJson(json, SharpnessRules.class);
        rules.validate();
        client = rules;
    }

    public boolean manages(ItemStack stack) { return stack.m_41720_() instanceof HuntingWeaponItem; }
    public double[] multipliers = {0.5,0.75,1,1.05,1.2,1.32,1.39};
    public double defaultHitzone = 45, bounceThreshold = 25;
    public int hitCost = 1, bounceCost = 2, sharpenTicks = 80, bounceTicks = 12;
    public Map<String, int[]> capacities = new LinkedHashMap<>();
    public Map<String, Double> hitzones = new LinkedHashMap<>();

    /**
     * A forge profile with a non-empty sharpness list wins. Otherwise a stage above 0 tries
     * "id#stage" first, then the plain id, then a fixed {30,30,40,60,0,0,0} totalling 160. For
     * stage 1 of mhr:x the lookups are "mhr:x#1" then "mhr:x". The stored array itself is
     * returned, so callers must not change it.
     */
    public int[] bands(ItemStack stack) {
        var profile = ForgeProfile.of(stack);
        if (profile.isPresent() && !profile.get().sharpness().isEmpty())
            return profile.get().sharpness().stream().mapToInt(Integer::intValue).toArray();
        String id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
        int stage = SmithyRecipe.stage(stack);
        return capacities.getOrDefault(id + (stage > 0 ? "#" + stage : ""),
                capacities.getOrDefault(id, new int[] {30,30,40,60,0,0,0}));
    }
    public int capacity(ItemStack stack) { return Arrays.stream(bands(stack)).sum(); }

    public void validate() {
        // Widening to long before Math.abs matters because the absolute value of Integer.MIN_VALUE
        // is still negative and would pass the check.
        if (Math.abs((long) sharpnessHudX) > 4096 || Math.abs((long) sharpnessHudY) > 4096
                || sharpnessHudScale < 50 || sharpnessHudScale > 200)
            throw new IllegalArgumentException("HUD bounds");
        if (Math.abs((long) quickHudX) > 4096 || Math.abs((long) quickHudY) > 4096
                || quickHudScale < 50 || quickHudScale > 200)
            throw new IllegalArgumentException("Quick HUD bounds");
        if (multipliers == null || multipliers.length != 7 || capacities == null || hitzones == null)
            throw new IllegalArgumentException("Sharpness fields");
        for (double multiplier : multipliers) if (!Double.isFinite(multiplier) || multiplier<=0 || multiplier>5)
            throw new IllegalArgumentException("Sharpness multiplier");
        if (!Double.isFinite(defaultHitzone) || defaultHitzone<1 || defaultHitzone>100
                || !Double.isFinite(bounceThreshold) || bounceThreshold<0 || bounceThreshold>100
                || hitCost<0 || hitCost>100 || bounceCost<0 || bounceCost>100
                || sharpenTicks<40 || sharpenTicks>200 || bounceTicks<2 || bounceTicks>40)
            throw new IllegalArgumentException("Sharpness rule bounds");
        // Missing originals are filled in before the loop below, so they are checked too, and the
        // map is changed even if validation then fails.
        ORIGINAL.forEach((id, bands) -> capacities.putIfAbsent(id, bands.clone()));
        capacities.forEach((id, bands) -> {
            // Every key, including the "#stage" ones, must start with "mhr:". A total of at least
            // 1 keeps capacity() above zero.
            if (!id.startsWith("mhr:") || bands == null || bands.length != 7
                    || Arrays.stream(bands).anyMatch(value -> value < 0 || value > 10_000)
                    || Arrays.stream(bands).sum() < 1)
                throw new IllegalArgumentException("Sharpness capacity " + id);
        });
        hitzones.forEach((id, zone) -> {
            // A hitzone key must give a non-null result from ResourceLocation.m_135820_.
            if (ResourceLocation.m_135820_(id) == null || zone == null || !Double.isFinite(zone)
                    || zone < 0 || zone > 100) throw new IllegalArgumentException("Hitzone " + id);
        });
    }

    // Swaps band presets still matching the old defaults for the bundled originals.
    public void migrateProfiles() {
        // Twelve ids are checked: two kinds, three materials, and both the plain and the "#1"
        // stage.
        if (profileVersion >= 2) return;
        for (String kind : new String[] { "greatsword", "dual_blades" })
            for (String material : new String[] { "khezu", "tigrex", "valstrax" })
                for (int stage = 0; stage < 2; stage++) {
                    String id = "mhr:" + material + "_" + kind + (stage == 1 ? "#1" : "");
                    int[] legacy = switch (material) {
                        case "khezu" -> stage == 0 ? new int[] { 30, 30, 40, 60, 0, 0, 0 }
                                                   : new int[] { 30, 30, 40, 70, 20, 0, 0 };
                        case "tigrex" -> stage == 0 ? new int[] { 30, 30, 40, 70, 30, 0, 0 }
                                                    : new int[] { 30, 30, 40, 70, 40, 30, 0 };
                        default -> stage == 0 ? new int[] { 30, 0, 0, 0, 0, 100, 0 }
                                              : new int[] { 30, 0, 0, 0, 0, 130, 0 };
                    };
                    // Only exact matches with the old preset are replaced, so edited values
                    // survive. A missing entry never matches and is skipped, but ORIGINAL must
                    // hold all twelve ids.
                    if (Arrays.equals(capacities.get(id), legacy)) capacities.put(id, ORIGINAL.get(id).clone());
                }
        profileVersion = 2;
    }

    /**
     * The raw tree is read first because Gson would leave profileVersion at its default 2 when the
     * key is missing, which would hide files that need migration. The steps run in order:
     * validation, then sampling migrated before migrateProfiles() bumps the version, then a
     * rewrite only if migration ran. An exception before the assignment leaves server unchanged.
     */
    public static void load() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("mhr-sharpness.json");
            if (Files.exists(path)) {
                JsonObject raw = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                SharpnessRules rules = JSON.fromJson(raw, SharpnessRules.class);
                if (!raw.has("profileVersion")) rules.profileVersion = 1;
                rules.validate();
                boolean migrated = rules.profileVersion < 2;
                rules.migrateProfiles();
                server = rules;
                if (migrated) Files.writeString(path, JSON.toJson(rules));
            } else {
                server = new SharpnessRules();
                Files.writeString(path, JSON.toJson(server));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Invalid mhr-sharpness.json; existing file preserved", ex);
        }
    }

    public static void resetClient() {
        // Called when no player is present, so rules sent by one server do not carry into the next
        // session.
        client = new SharpnessRules();
    }
}
