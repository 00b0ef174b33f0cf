// Stand-in for the host's net.minecraft.server.MinecraftServer (one overworld, made with the server; its data packs are the classpath's data/ folders).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA);
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess();
    private final TagManager tags = new TagManager(registryAccess);
    private final LootDataManager lootData = new LootDataManager();
    private final RecipeManager recipes = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        loadDamageTypes();
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public PlayerList m_6846_() { return playerList; }
    public int m_129921_() { return tickCount; }
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    public ResourceManager m_177941_() { return resources; }
    public LootDataManager m_278653_() { return lootData; }
    public RecipeManager m_129894_() { return recipes; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public RegistryAccess m_206579_() { return registryAccess; }

    /** The server's own data listeners, which read data/ before the mods' ones: tags first, then loot, recipes, advancements. */
    public List<PreparableReloadListener> reloadListeners() {
        return List.of(tags, lootData, recipes, advancements);
    }

    /**
     * The damage type registry, as the server builds it before its levels: the host's own types, then each
     * data/NS/damage_type/NAME.json ({"message_id", "exhaustion"}) as NS:NAME.
     */
    private void loadDamageTypes() {
        Registry<DamageType> registry = registryAccess.m_175515_(Registries.f_268580_);
        DamageTypes.m_268753_(registry);
        resources.m_214159_("damage_type", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("damage_type/".length(), path.length() - 5));
            try (Reader reader = resource.m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Registry.m_122965_(registry, id, new DamageType(GsonHelper.m_13906_(json, "message_id"), GsonHelper.m_13915_(json, "exhaustion")));
            } catch (IOException | RuntimeException e) {
                System.out.println("Couldn't read damage type " + id + ": " + e.getMessage());
            }
        });
    }
    public boolean m_129799_() { return true; }

    /** Runs the work on the server thread: at once when called there, else before the next tick (a client's packets). */
    @Override public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    /** One server tick, after the work queued for it, between Forge's server tick events: every level ticks its block updates and entities, between its level tick events. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tickEntities();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
