/*
 * Loads the bundled attribute catalog once and serves weapon, item-binding and monster lookups
 * from it. The constructor parses the JSON into immutable weapon and monster maps plus
 * item-to-weapon stage routes, validating as it goes. It is reached only through the lazily
 * initialized holder behind get. Lookup for an item stack tries a ForgeProfile first and falls
 * back to the item's binding. The parsed JSON is kept so raw reference data can be handed out as
 * deep copies.
 */
package dev.mhr.attributes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.smithy.ForgeProfile;
import dev.mhr.smithy.SmithyRecipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class RiseCatalog {
    public record Property(RiseAttribute type, int value, String application) {}
    /**
     * value sums every property of the given type, so two FIRE entries of 10 and 15 give 25, and a
     * type that is absent gives 0.
     */
    public record Weapon(String id, String series, String kind, int rarity, int attack, int affinity, int defense, List<Property> attributes) { public Weapon { attributes = List.copyOf(attributes); } public int value(RiseAttribute type) { return attributes.stream().filter(property -> property.type() == type).mapToInt(Property::value).sum(); } }
    /**
     * element rejects non-element types. Catalog-built hitzones always carry all five element
     * keys, so for them the lookup never yields null.
     */
    public record Hitzone(int partId, String part, String state, Map<String, Integer> values) { public Hitzone { values = Map.copyOf(values); } public int element(RiseAttribute type) { if (type.group() != RiseAttribute.Group.ELEMENT) throw new IllegalArgumentException("Not elemental damage: " + type); return values.get(type.id()); } }
    /**
     * hitzone returns the first entry that matches both part id and state, in catalog order.
     */
    public record Monster(String id, ResourceLocation entity, int baseHealthLowHigh, int baseHealthMaster, List<RiseAttribute> attackElements, List<RiseAttribute> ailments, List<Hitzone> hitzones) { public Monster { attackElements = List.copyOf(attackElements); ailments = List.copyOf(ailments); hitzones = List.copyOf(hitzones); } public Optional<Hitzone> hitzone(int partId, String state) { return hitzones.stream().filter(hitzone -> hitzone.partId() == partId && hitzone.state().equals(state)).findFirst(); } }
    private final Map<String, Weapon> weapons; private final Map<ResourceLocation, List<String>> bindings; private final Map<ResourceLocation, Monster> monsters; private final JsonObject source;

    /**
     * Holder is initialized on the first get call, so the catalog loads once. A load failure
     * surfaces there as ExceptionInInitializerError, and later calls fail with
     * NoClassDefFoundError.
     */
    private static final class Holder { static final RiseCatalog DATA = new RiseCatalog(); }
    public static RiseCatalog get() { return Holder.DATA; }
    private RiseCatalog() {
        // A missing resource is turned into an IOException so it takes the same
        // IllegalStateException path as a read failure.
        try (InputStream stream = RiseCatalog.class.getResourceAsStream("/assets/mhr/attributes/catalog.json")) {
            if (stream == null) throw new IOException("Missing catalog.json");
            source = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) { throw new IllegalStateException("Cannot read bundled Rise attributes", exception); }
        // Only schema version 1 is accepted.
        if (source.get("schema_version").getAsInt() != 1) throw new IllegalStateException("Unsupported Rise catalog version");
        Map<String, Weapon> parsed = new LinkedHashMap<>();
        // Weapon attribute values must be positive and may not be blights. Any invalid entry
        // aborts the whole load rather than being skipped.
        for (JsonElement element : source.getAsJsonArray("weapons")) { JsonObject object = element.getAsJsonObject(); List<Property> bonuses = new ArrayList<>(); for (JsonElement value : object.getAsJsonArray("attributes")) { JsonObject attribute = value.getAsJsonObject(); int amount = attribute.get("value").getAsInt(); RiseAttribute type = RiseAttribute.byId(attribute.get("type").getAsString()); if (amount <= 0 || type.group() == RiseAttribute.Group.BLIGHT) throw new IllegalStateException("Invalid weapon attribute"); bonuses.add(new Property(type, amount, attribute.get("application").getAsString())); }
            // putIfAbsent keeps insertion order and detects a repeated id, which fails the load.
            Weapon weapon = new Weapon(object.get("id").getAsString(), object.get("series").getAsString(), object.get("kind").getAsString(), object.get("rarity").getAsInt(), object.get("attack").getAsInt(), object.get("affinity").getAsInt(), object.get("defense").getAsInt(), bonuses); if (parsed.putIfAbsent(weapon.id(), weapon) != null) throw new IllegalStateException("Duplicate weapon " + weapon.id()); }
        weapons = Collections.unmodifiableMap(parsed);
        // Bindings are parsed after weapons because each listed id is checked against the weapon
        // map.
        Map<ResourceLocation, List<String>> routes = new LinkedHashMap<>();
        // Keys are item registry names and the list index is the stage, so a route [a, b] maps
        // stage 0 to a. Empty routes are rejected, which keeps the index-0 fallback valid.
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject("bindings").entrySet()) { List<String> stages = new ArrayList<>(); for (JsonElement value : entry.getValue().getAsJsonArray()) { String id = value.getAsString(); if (!weapons.containsKey(id)) throw new IllegalStateException("Unknown weapon binding " + id); stages.add(id); } if (stages.isEmpty()) throw new IllegalStateException("Expected at least one weapon profile"); routes.put(new ResourceLocation(entry.getKey()), List.copyOf(stages)); }
        bindings = Collections.unmodifiableMap(routes);
        Map<ResourceLocation, Monster> marks = new LinkedHashMap<>();
        // Hitzone values must be non-negative and each of the five element ids must be present,
        // while other keys are kept unchecked. The part name comes from the English entry.
        for (JsonElement element : source.getAsJsonArray("monsters")) { JsonObject object = element.getAsJsonObject(); List<Hitzone> zones = new ArrayList<>(); for (JsonElement value : object.getAsJsonArray("hitzones")) { JsonObject zone = value.getAsJsonObject(); Map<String, Integer> values = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> entry : zone.getAsJsonObject("values").entrySet()) { int amount = entry.getValue().getAsInt(); if (amount < 0) throw new IllegalStateException("Negative hitzone"); values.put(entry.getKey(), amount); } for (RiseAttribute type : RiseAttribute.values()) if (type.group() == RiseAttribute.Group.ELEMENT && !values.containsKey(type.id())) throw new IllegalStateException("Incomplete elemental hitzone"); zones.add(new Hitzone(zone.get("part_id").getAsInt(), zone.getAsJsonObject("part").get("en").getAsString(), zone.get("state").getAsString(), values)); }
            // Both base health figures must be positive. Monsters are keyed by entity id, so two
            // entries for one entity fail the load.
            JsonObject attacks = object.getAsJsonObject("attacks"); JsonObject health = object.getAsJsonObject("health"); int low = health.get("low_high_base").getAsInt(); int master = health.get("master_base").getAsInt(); if (low <= 0 || master <= 0) throw new IllegalStateException("Invalid monster base health"); Monster monster = new Monster(object.get("id").getAsString(), new ResourceLocation(object.get("entity").getAsString()), low, master, types(attacks.getAsJsonArray("elements")), types(attacks.getAsJsonArray("ailments")), zones); if (marks.putIfAbsent(monster.entity(), monster) != null) throw new IllegalStateException("Duplicate monster"); }
        monsters = Collections.unmodifiableMap(marks);
    }
    /**
     * Converts an array of attribute ids and throws on an unknown one.
     */
    private static List<RiseAttribute> types(JsonArray array) { List<RiseAttribute> result = new ArrayList<>(); for (JsonElement value : array) result.add(RiseAttribute.byId(value.getAsString())); return result; }
    public Collection<Weapon> weapons() { return weapons.values(); } public Collection<Monster> monsters() { return monsters.values(); } public Optional<Weapon> weapon(String sourceId) { return Optional.ofNullable(weapons.get(sourceId)); }
    /**
     * A ForgeProfile on the stack wins over bindings. With a three-entry route, stage 2 gives the
     * third weapon, while stage 5 or -1 falls back to the first. An unbound item gives empty.
     */
    public Optional<Weapon> weapon(ItemStack stack) { Optional<ForgeProfile> forge = ForgeProfile.of(stack); return forge.isPresent() ? Optional.of(forge.get().weapon()) : weapon(stack.m_41720_(), SmithyRecipe.stage(stack)); } public Optional<Weapon> weapon(Item item, int stage) { List<String> route = bindings.get(ForgeRegistries.ITEMS.getKey(item)); return route == null ? Optional.empty() : weapon(route.get(stage >= 0 && stage < route.size() ? stage : 0)); }
    /**
     * reference returns a deep copy so callers cannot alter the stored JSON.
     */
    public Optional<Monster> monster(ResourceLocation entity) { return Optional.ofNullable(monsters.get(entity)); } public Optional<Monster> monster(Entity entity) { return monster(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())); } public JsonObject reference() { return source.deepCopy(); }
    /**
     * Scans the raw monsters array for the first entry whose id matches the parsed monster and
     * copies it. The result is empty when the entity has no monster.
     */
    public Optional<JsonObject> monsterReference(ResourceLocation entity) { return monster(entity).map(monster -> { for (JsonElement element : source.getAsJsonArray("monsters")) if (element.getAsJsonObject().get("id").getAsString().equals(monster.id())) return element.getAsJsonObject().deepCopy(); throw new IllegalStateException("Missing monster reference"); }); }
}
