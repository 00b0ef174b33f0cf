// Stand-in for the host's net.minecraft.world.item.crafting.RecipeManager: the recipes of data/*/recipes, each read by the serializer its "type" names.
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private List<Recipe<?>> recipes = List.of();

    public RecipeManager() {
        super(new Gson(), "recipes");
    }

    /** A recipe that fails to read is left out with its error printed, as the host logs it; the rest load. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<Recipe<?>> read = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                read.add(m_44045_(id, json.getAsJsonObject()));
            } catch (RuntimeException e) {
                System.out.println("Parsing error loading recipe " + id + ": " + e.getMessage());
            }
        });
        recipes = List.copyOf(read);
    }

    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        String type = GsonHelper.m_13906_(json, "type");
        RecipeSerializer<?> serializer = ForgeRegistries.registry(Registries.f_256764_).getValue(new ResourceLocation(type));
        if (serializer == null) throw new JsonParseException("Invalid or unsupported recipe type '" + type + "'");
        return serializer.m_6729_(id, json);
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        return recipes.stream().filter(recipe -> recipe.m_6671_() == type).map(recipe -> (T) recipe).toList();
    }
}
