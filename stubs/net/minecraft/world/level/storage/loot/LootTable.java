// Stand-in for the host's net.minecraft.world.level.storage.loot.LootTable: pools of weighted entries, read from data/*/loot_tables.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(new JsonObject());

    private final List<Pool> pools = new ArrayList<>();
    private final List<Function> functions;

    /**
     * Reads the host's table shape as the mod's data uses it: pools with rolls and bonus_rolls (a number, or {min, max}
     * uniform), conditions, and weighted entries of type item (name, weight, functions); functions (set_count with
     * count and add) on an entry, a pool or the table.
     */
    LootTable(JsonObject json) {
        for (JsonElement pool : GsonHelper.m_13832_(json, "pools", new JsonArray())) pools.add(new Pool(pool.getAsJsonObject()));
        functions = functions(json);
    }

    /** The items the table gives, rolled with the level's random; stacks above their size are split. */
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        roll(params, stack -> {
            while (stack.m_41613_() > stack.m_41741_()) out.add(stack.m_41620_(stack.m_41741_()));
            if (!stack.m_41619_()) out.add(stack);
        });
        return out;
    }

    void roll(LootParams params, Consumer<ItemStack> out) {
        for (Pool pool : pools) pool.roll(params, stack -> out.accept(apply(functions, stack, params)));
    }

    private static ItemStack apply(List<Function> functions, ItemStack stack, LootParams params) {
        for (Function f : functions) stack = f.apply(stack, params.level.f_46441_);
        return stack;
    }

    private static List<Function> functions(JsonObject json) {
        List<Function> out = new ArrayList<>();
        for (JsonElement e : GsonHelper.m_13832_(json, "functions", new JsonArray())) {
            JsonObject f = e.getAsJsonObject();
            String type = id(GsonHelper.m_13906_(f, "function"));
            if (!type.equals("minecraft:set_count")) throw new JsonParseException("Unknown loot function " + type);
            Number count = new Number(f.get("count"));
            count.integer(RandomSource.m_216327_());
            boolean add = GsonHelper.m_13855_(f, "add", false);
            out.add((stack, random) -> {
                stack.m_41764_(Math.max(0, Math.min((add ? stack.m_41613_() : 0) + count.integer(random), 64 * 64)));
                return stack;
            });
        }
        return out;
    }

    /** Whether every condition holds, read when the table loads, so a table with one the stand-in does not know fails then. */
    private static boolean conditions(JsonObject json) {
        boolean all = true;
        for (JsonElement e : GsonHelper.m_13832_(json, "conditions", new JsonArray())) {
            String type = id(GsonHelper.m_13906_(e.getAsJsonObject(), "condition"));
            all &= switch (type) {
                // Nothing in the stand-in rolls a table for an explosion or with a block state.
                case "minecraft:survives_explosion" -> true;
                case "minecraft:block_state_property" -> false;
                default -> throw new JsonParseException("Unknown loot condition " + type);
            };
        }
        return all;
    }

    private static String id(String name) {
        return new ResourceLocation(name).toString();
    }

    private interface Function {
        ItemStack apply(ItemStack stack, RandomSource random);
    }

    /** A number provider: a number or a uniform range. */
    private record Number(JsonElement json) {
        Number {
            if (json == null) throw new JsonParseException("Missing number");
        }

        private JsonObject uniform() {
            JsonObject o = json.getAsJsonObject();
            String type = id(GsonHelper.m_13851_(o, "type", "uniform"));
            if (!type.equals("minecraft:uniform")) throw new JsonParseException("Unknown number provider " + type);
            return o;
        }

        float value(RandomSource random) {
            if (json.isJsonPrimitive()) return json.getAsFloat();
            JsonObject o = uniform();
            float min = new Number(o.get("min")).value(random), max = new Number(o.get("max")).value(random);
            return min + random.m_188501_() * (max - min);
        }

        int integer(RandomSource random) {
            if (json.isJsonPrimitive()) return Math.round(json.getAsFloat());
            JsonObject o = uniform();
            int min = new Number(o.get("min")).integer(random), max = new Number(o.get("max")).integer(random);
            return max < min ? min : min + random.m_188503_(max - min + 1);
        }
    }

    private static final class Pool {
        private final boolean met;
        private final Number rolls;
        private final Number bonusRolls;
        private final List<Entry> entries = new ArrayList<>();
        private final List<Function> functions;

        Pool(JsonObject json) {
            rolls = new Number(json.get("rolls"));
            bonusRolls = new Number(json.has("bonus_rolls") ? json.get("bonus_rolls") : new com.google.gson.JsonPrimitive(0));
            for (JsonElement e : GsonHelper.m_13933_(json, "entries")) entries.add(new Entry(e.getAsJsonObject()));
            functions = functions(json);
            met = conditions(json);
            rolls.value(RandomSource.m_216327_());
        }

        void roll(LootParams params, Consumer<ItemStack> out) {
            if (!met) return;
            RandomSource random = params.level.f_46441_;
            // Rolls are read as a float and floored together with the luck term. So uniform rolls
            // {min: 1, max: 3} give 1 or 2 here, since 1 + r * 2 stays below 3. The host takes
            // rolls as a whole number first, giving 1 to 3.
            int times = (int) Math.floor(rolls.value(random) + bonusRolls.value(random) * params.luck);
            for (int i = 0; i < times; i++) {
                List<Entry> open = entries.stream().filter(entry -> entry.met).toList();
                // Weights are the plain weight field: quality is never read, while the host adds
                // quality times luck to each weight.
                int total = open.stream().mapToInt(entry -> entry.weight).sum();
                if (total <= 0) continue;
                int pick = random.m_188503_(total);
                for (Entry entry : open) {
                    if ((pick -= entry.weight) >= 0) continue;
                    entry.roll(params, stack -> out.accept(apply(functions, stack, params)));
                    break;
                }
            }
        }
    }

    private static final class Entry {
        private final Item item;
        private final int weight;
        private final List<Function> functions;
        private final boolean met;

        Entry(JsonObject json) {
            String type = id(GsonHelper.m_13906_(json, "type"));
            if (!type.equals("minecraft:item")) throw new JsonParseException("Unknown loot entry type " + type);
            ResourceLocation name = new ResourceLocation(GsonHelper.m_13906_(json, "name"));
            item = BuiltInRegistries.f_257033_.m_7745_(name);
            if (item == null) throw new JsonParseException("Unknown item " + name);
            weight = GsonHelper.m_13824_(json, "weight", 1);
            functions = functions(json);
            met = conditions(json);
        }

        void roll(LootParams params, Consumer<ItemStack> out) {
            out.accept(apply(functions, new ItemStack(item), params));
        }
    }
}
