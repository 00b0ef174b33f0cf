// Stand-in for the host's net.minecraft.server.MinecraftServer (one overworld, made with the server; resources come from the classpath's data/ folder).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final LootDataManager lootData = new LootDataManager();
    private final ResourceManager resources = location -> Optional.ofNullable(
            MinecraftServer.class.getResource("/data/" + location.m_135827_() + "/" + location.m_135815_()))
            .map(url -> new Resource(url::openStream));
    private int tickCount;

    public MinecraftServer() {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public PlayerList m_6846_() { return playerList; }
    public int m_129921_() { return tickCount; }
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    public ResourceManager m_177941_() { return resources; }
    public LootDataManager m_278653_() { return lootData; }
    public boolean m_129799_() { return true; }

    /** One server tick: every level ticks its block updates and entities. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tickEntities();
    }
}
