/*
 * Defines a smithy recipe that upgrades one weapon item into another at a given forge stage, with
 * material costs, stats written into the item's data and a grid position. Recipes are built from
 * datapack JSON or from a network buffer by the nested serializer, and the canonical constructor
 * checks bounds on both paths. At use time, accepts checks the input stack against inputStage and
 * inputRoute, payment picks the cost list, and result builds the upgraded stack. The standard
 * container match never succeeds, so these recipes never complete through that check.
 */
package dev.mhr.smithy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mhr.equipment.Sharpness;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public record SmithyRecipe(ResourceLocation id, String series, String kind, int stage, List<Item> weapons, List<Cost> costs, int attackBonus, int durability, Item input, String parent, boolean direct, List<Cost> directCosts, int column, int row, int inputStage, String inputRoute, ForgeProfile profile) implements Recipe<Container> {
    /**
     * One material requirement: an ingredient, how many are needed, and a source label that JSON
     * and the network carry through unchanged.
     */
    public record Cost(Ingredient ingredient, int count, String source) {
        public Item item() { return ingredient.m_43908_()[0].m_41720_(); }
        public boolean matches(ItemStack stack) { return ingredient.test(stack); }
    }
    /**
     * Keys in a stack's data that result writes; ROUTE holds the id of the recipe that produced
     * the stack, which accepts and represents compare.
     */
    public static final String STAGE = "MhrForgeStage", BONUS = "MhrForgeAttackBonus", DURABILITY = "MhrForgeDurability", ROUTE = "MhrForgeRecipe";
    /**
     * The three lists are replaced by unmodifiable copies, so later changes to the caller's lists
     * do not reach the recipe.
     */
    public SmithyRecipe {weapons = List.copyOf(weapons); costs = List.copyOf(costs); directCosts = List.copyOf(directCosts);
        // Stages, columns and rows must lie in 0..1024 and durability in 0..1,000,000, and there
        // must be exactly one weapon, which is not the item that needsInput treats as "no input".
        if (stage < 0 || stage > 1024 || inputStage < 0 || inputStage > 1024 || weapons.size() != 1 || weapons.get(0) == Items.f_41852_ || durability < 0 || durability > 1_000_000 || column < 0 || column > 1024 || row < 0 || row > 1024) throw new IllegalArgumentException("Smithy recipe bounds: " + id);
        // An empty route means any predecessor; a set route must parse as a resource location and
        // may not name this recipe, which would make it its own predecessor.
        if (!inputRoute.isEmpty() && (ResourceLocation.m_135820_(inputRoute) == null || inputRoute.equals(id.toString()))) throw new IllegalArgumentException("Invalid smithy predecessor: " + id);
    }
    /**
     * A stack without data counts as stage 0, the same as an unforged base weapon.
     */
    public static int stage(ItemStack stack) { return stack.m_41782_() ? stack.m_41783_().m_128451_(STAGE) : 0; }
    public boolean needsInput() { return input != Items.f_41852_; }
    /**
     * The stack must be the input item at exactly inputStage; with a route set, it must also carry
     * that route id, so a stack without data fails. Example: inputStage 2 and route "a:b" accept a
     * stage-2 stack made by a:b but reject one made by a:c.
     */
    public boolean accepts(ItemStack stack) { return stack.m_150930_(input) && stage(stack) == inputStage && (inputRoute.isEmpty() || stack.m_41782_() && inputRoute.equals(stack.m_41783_().m_128461_(ROUTE))); }
    /**
     * Item and stage must match; a stack with no route, such as a freshly crafted base weapon,
     * matches every recipe with that item and stage.
     */
    public boolean represents(ItemStack stack) { return weapons.contains(stack.m_41720_()) && stage(stack) == stage && (!stack.m_41782_() || !stack.m_41783_().m_128441_(ROUTE) || id.toString().equals(stack.m_41783_().m_128461_(ROUTE))); }
    /**
     * In direct mode this is directCosts, which the JSON reader fills from "materials" when
     * "direct_materials" is absent.
     */
    public List<Cost> payment(boolean directMode) { return directMode ? directCosts : costs; }
    /**
     * The constructor allows exactly one weapon, so index 0 is the only index that works.
     */
    public ItemStack result(int index, ItemStack old) {
        // Migration runs on a copy so the caller's stack is left unchanged.
        if (Sharpness.managed(old)) { old = old.m_41777_(); Sharpness.migrate(old); }
        // The new stack starts with the old stack's data; the forge keys below then overwrite or
        // remove their entries.
        ItemStack stack = new ItemStack(weapons.get(index)); if (!old.m_41619_() && old.m_41782_()) stack.m_41751_(old.m_41783_().m_6426_());
        // When the old stack has no managed sharpness, the ratio is 1/1, so the new weapon gets
        // its full capacity.
        boolean preserveSharpness = Sharpness.managed(old); int oldCapacity = preserveSharpness ? Sharpness.capacity(old) : 1; int oldRemaining = preserveSharpness ? Sharpness.remaining(old) : 1;
        // Stage 0 removes the forge stats so a base weapon carries no stale bonus.
        if (stage > 0) { stack.m_41784_().m_128405_(STAGE, stage); stack.m_41784_().m_128405_(BONUS, attackBonus); stack.m_41784_().m_128405_(DURABILITY, durability); }
        else if (stack.m_41782_()) { stack.m_41783_().m_128473_(STAGE); stack.m_41783_().m_128473_(BONUS); stack.m_41783_().m_128473_(DURABILITY); }
        // The route is set to this recipe's id even at stage 0, which ties the stack to this
        // recipe in later represents checks.
        if (stack.m_41782_()) stack.m_41783_().m_128473_("MhrRenderSide"); stack.m_41784_().m_128359_(ROUTE, id.toString());
        // The profile entry is replaced rather than merged, and it is removed when this recipe has
        // none.
        stack.m_41783_().m_128473_("MhrForgeProfile"); if (profile != null) stack.m_41783_().m_128365_("MhrForgeProfile", profile.save());
        // keep the remaining sharpness proportional to the new weapon's capacity
        stack.m_41721_(Math.min(stack.m_41773_(), Math.max(0, stack.m_41776_() - 1))); if (Sharpness.managed(stack)) Sharpness.set(stack, (int)((long)Sharpness.capacity(stack) * oldRemaining / oldCapacity)); return stack; }
    /**
     * An empty old stack carries no data, so the preview shows clean stats and full sharpness.
     */
    public ItemStack preview(int index) { return result(index, ItemStack.f_41583_); }
    public boolean m_5818_(Container container, Level level) { return false; }
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) { return ItemStack.f_41583_; }
    public boolean m_8004_(int width, int height) { return false; }
    /**
     * The displayed result is the preview of the single weapon.
     */
    public ItemStack m_8043_(RegistryAccess registryAccess) { return preview(0); }
    public ResourceLocation m_6423_() { return id; }
    public RecipeType<?> m_6671_() { return SmithyModule.TYPE.get(); }
    public RecipeSerializer<?> m_7707_() { return SmithyModule.SERIALIZER.get(); }
    public boolean m_5598_() { return true; }

    public static final class Serializer implements RecipeSerializer<SmithyRecipe> {
        /**
         * Ids that fail to parse or are not in the item registry are rejected instead of resolving
         * to a default item.
         */
        private Item item(String id) { var key = ResourceLocation.m_135820_(id); if (key == null || !ForgeRegistries.ITEMS.containsKey(key)) throw new JsonParseException("Unknown smithy item: " + id); return ForgeRegistries.ITEMS.getValue(key); }
        /**
         * Each entry uses "tag" if present, otherwise "item"; counts must lie in 1..2304, and the
         * size limit of four is checked only after every entry has been parsed.
         */
        private List<Cost> costs(JsonArray array) {
            List<Cost> list = new ArrayList<>();
            for (JsonElement element : array) {
                JsonObject cost = element.getAsJsonObject(), ingredientJson = new JsonObject();
                if (cost.has("tag")) ingredientJson.add("tag", cost.get("tag"));
                else ingredientJson.add("item", cost.get("item"));
                int count = GsonHelper.m_13927_(cost, "count");
                if (count < 1 || count > 2304) throw new JsonParseException("Invalid cost");
                list.add(new Cost(Ingredient.m_43917_(ingredientJson), count, GsonHelper.m_13906_(cost, "source")));
            }
            if (list.size() > 4) throw new JsonParseException("Too many materials");
            return List.copyOf(list);
        }
        @Override public SmithyRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // Only the first "weapons" entry is read; any further entries are ignored.
            List<Item> weapons = List.of(item(json.getAsJsonArray("weapons").get(0).getAsString())); if (weapons.get(0) == Items.f_41852_) throw new JsonParseException("Empty weapon");
            int stage = GsonHelper.m_13824_(json, "stage", 0);
            // Defaults: attack bonus 2, durability 375, input "minecraft:air" (no input), and
            // input stage one below stage but not below 0, so stage 3 expects input stage 2 and
            // stage 0 expects 0. Column and row are required.
            return new SmithyRecipe(id, GsonHelper.m_13906_(json, "series"), GsonHelper.m_13906_(json, "kind"), stage, weapons,
                    costs(json.getAsJsonArray("materials")), GsonHelper.m_13824_(json, "attack_bonus", 2), GsonHelper.m_13824_(json, "durability", 375),
                    item(GsonHelper.m_13851_(json, "input", "minecraft:air")), GsonHelper.m_13851_(json, "parent", ""), GsonHelper.m_13855_(json, "direct", false),
                    costs(json.has("direct_materials") ? json.getAsJsonArray("direct_materials") : json.getAsJsonArray("materials")), GsonHelper.m_13927_(json, "column"),
                    GsonHelper.m_13927_(json, "row"), GsonHelper.m_13824_(json, "input_stage", Math.max(0, stage - 1)), GsonHelper.m_13851_(json, "input_route", ""),
                    json.has("profile") ? ForgeProfile.fromJson(json.getAsJsonObject("profile"), weapons.get(0), stage) : null);
        }
        /**
         * Mirrors writeCosts: a count of at most four, then an ingredient, count and source for
         * each cost.
         */
        private List<Cost> readCosts(FriendlyByteBuf buffer) { int count = buffer.m_130242_(); if (count < 0 || count > 4) throw new IllegalArgumentException("cost count"); List<Cost> list = new ArrayList<>(); for (int i = 0; i < count; i++) list.add(new Cost(Ingredient.m_43940_(buffer), buffer.m_130242_(), buffer.m_130277_())); return List.copyOf(list); }
        private void writeCosts(FriendlyByteBuf buffer, List<Cost> costs) { buffer.m_130130_(costs.size()); for (Cost cost : costs) { cost.ingredient.m_43923_(buffer); buffer.m_130130_(cost.count); buffer.m_130070_(cost.source); } }
        /**
         * Arguments are evaluated left to right, so these inline reads consume the buffer in
         * exactly the order that the write method below produces.
         */
        @Override public SmithyRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            return new SmithyRecipe(id, buffer.m_130277_(), buffer.m_130277_(), buffer.m_130242_(), List.of(item(buffer.m_130277_())), readCosts(buffer),
                    buffer.m_130242_(), buffer.m_130242_(), item(buffer.m_130277_()), buffer.m_130277_(), buffer.readBoolean(), readCosts(buffer),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130277_(), buffer.readBoolean() ? ForgeProfile.load(buffer.m_130260_()) : null);
        }
        /**
         * Weapon and input travel as registry ids and are resolved through item() on read, and a
         * presence flag comes before the optional profile.
         */
        @Override public void m_6178_(FriendlyByteBuf buffer, SmithyRecipe recipe) { buffer.m_130070_(recipe.series); buffer.m_130070_(recipe.kind); buffer.m_130130_(recipe.stage); buffer.m_130070_(ForgeRegistries.ITEMS.getKey(recipe.weapons.get(0)).toString()); writeCosts(buffer, recipe.costs); buffer.m_130130_(recipe.attackBonus); buffer.m_130130_(recipe.durability); buffer.m_130070_(ForgeRegistries.ITEMS.getKey(recipe.input).toString()); buffer.m_130070_(recipe.parent); buffer.writeBoolean(recipe.direct); writeCosts(buffer, recipe.directCosts); buffer.m_130130_(recipe.column); buffer.m_130130_(recipe.row); buffer.m_130130_(recipe.inputStage); buffer.m_130070_(recipe.inputRoute); buffer.writeBoolean(recipe.profile != null); if (recipe.profile != null) buffer.m_130079_(recipe.profile.save()); }
    }
}
