// Stand-in for the host's net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RecipeManager recipeManager = new RecipeManager();
    private final DamageSources damageSources;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, NavigableSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this(dimension, clientSide, seed, new RegistryAccess.ImmutableRegistryAccess());
    }

    /** A server's levels share the server's registries. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed, RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources(registryAccess);
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /**
     * Always NORMAL here, while in Minecraft the difficulty comes from the level's saved data and
     * can be changed.
     */
    public Difficulty m_46791_() {
        return Difficulty.NORMAL;
    }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /**
     * Day is judged from day time alone here: it is day when the time modulo 24000 is below 13000
     * or at least 23000, so 13500 is night. Minecraft instead uses sky darkening, and there it is
     * never day in a dimension with fixed time.
     */
    public boolean m_46461_() {
        long time = Math.floorMod(m_46468_(), 24000L);
        return time < 13000L || time >= 23000L;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public RecipeManager m_7465_() {
        return recipeManager;
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    public boolean m_46739_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        long column = ChunkPos.m_45589_(key.m_123341_(), key.m_123343_());
        if (state.m_60795_()) {
            blocks.remove(key);
            NavigableSet<Integer> ys = columns.get(column);
            if (ys != null) ys.remove(key.m_123342_());
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(column, c -> new TreeSet<>()).add(key.m_123342_());
        }
        if (old.m_60734_() != state.m_60734_()) {
            old.m_60734_().m_6810_(old, this, key, state, false);
            blockEntities.remove(key);
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.m_142194_(key, state);
                if (created != null) {
                    created.m_142339_(this);
                    blockEntities.put(key, created);
                }
            }
        }
        return true;
    }

    /**
     * The drop flag is ignored here, so no items drop and no break effects play, unlike Minecraft.
     */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        return m_46961_(pos, drop);
    }

    /**
     * Empty here, while in Minecraft this notifies the six neighboring blocks.
     */
    public void m_46672_(BlockPos pos, Block block) {
    }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, gameTime + delay));
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        NavigableSet<Integer> column = columns.get(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()));
        return column == null || column.higher(pos.m_123342_()) == null;
    }

    @Override
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        NavigableSet<Integer> column = columns.get(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()));
        if (column != null) {
            for (int y : column.descendingSet()) {
                BlockPos p = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
                if (!m_8055_(p).m_60812_(this, p).m_83281_()) return p.m_7494_();
            }
        }
        return new BlockPos(pos.m_123341_(), m_141937_(), pos.m_123343_());
    }

    @Override
    public boolean m_46855_(AABB box) {
        for (BlockPos p : statesIn(box)) {
            if (!m_8055_(p).m_60819_().m_76178_()) return true;
        }
        return false;
    }

    @Override
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos p : statesIn(box)) {
            VoxelShape shape = m_8055_(p).m_60812_(this, p).m_83216_(p.m_123341_(), p.m_123342_(), p.m_123343_());
            for (AABB part : shape.m_83299_()) {
                if (part.m_82381_(box)) {
                    out.add(shape);
                    break;
                }
            }
        }
        return out;
    }

    private List<BlockPos> statesIn(AABB box) {
        int x1 = (int) Math.floor(box.f_82288_), y1 = (int) Math.floor(box.f_82289_), z1 = (int) Math.floor(box.f_82290_);
        int x2 = (int) Math.floor(box.f_82291_), y2 = (int) Math.floor(box.f_82292_), z2 = (int) Math.floor(box.f_82293_);
        List<BlockPos> out = new ArrayList<>();
        long volume = (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
        if (volume <= blocks.size()) {
            for (BlockPos p : BlockPos.m_121976_(x1, y1, z1, x2, y2, z2)) {
                if (blocks.containsKey(p)) out.add(p);
            }
        } else {
            for (BlockPos p : blocks.keySet()) {
                if (p.m_123341_() >= x1 && p.m_123341_() <= x2 && p.m_123342_() >= y1 && p.m_123342_() <= y2
                        && p.m_123343_() >= z1 && p.m_123343_() <= z2) out.add(p);
            }
        }
        return out;
    }

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_()) return false;
        for (Entity e : entities) {
            if (e == entity || !e.m_213877_() && e.m_20148_().equals(entity.m_20148_())) return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        track(entity, true);
        return true;
    }

    /** Called by the entity when it is removed: players stop tracking it, then it leaves the level. */
    public void entityRemoved(Entity entity) {
        if (!entities.contains(entity)) return;
        track(entity, false);
        entities.remove(entity);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Every player of the level tracks every other entity in it (the stand-in has no tracking range). */
    private void track(Entity entity, boolean start) {
        for (Entity e : new ArrayList<>(entities)) {
            if (e == entity) continue;
            if (entity instanceof ServerPlayer player) seen(e, player, start);
            if (e instanceof ServerPlayer player) seen(entity, player, start);
        }
    }

    private static void seen(Entity entity, ServerPlayer player, boolean start) {
        if (start) {
            entity.m_6457_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        } else {
            entity.m_6452_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
        }
    }

    public Entity m_6815_(int id) {
        for (Entity e : allEntities()) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p && !p.m_213877_()) out.add(p);
        }
        return out;
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    private List<Entity> allEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e.m_213877_()) continue;
            out.add(e);
            if (e.isMultipartEntity() && e.getParts() != null) {
                for (PartEntity<?> part : e.getParts()) out.add(part);
            }
        }
        return out;
    }

    public void tickEntities() {
        // Day time advances on every tick here even when the daylight-cycle game rule is off,
        // unlike Minecraft.
        gameTime++;
        dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = m_8055_(t.pos);
            if (state.m_60734_() == t.block && this instanceof ServerLevel server) t.block.m_213897_(state, server, t.pos, f_46441_);
        }
        for (Map.Entry<BlockPos, BlockEntity> e : new ArrayList<>(blockEntities.entrySet())) {
            tickBlockEntity(e.getKey(), e.getValue());
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_()) e.m_8119_();
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(BlockPos pos, T blockEntity) {
        BlockState state = m_8055_(pos);
        if (!(state.m_60734_() instanceof EntityBlock entityBlock)) return;
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = (BlockEntityTicker<T>) entityBlock.m_142354_(this, state, blockEntity.m_58903_());
        if (ticker != null) ticker.m_155252_(this, pos, state, blockEntity);
    }

    /**
     * Entity events, sounds and particles are dropped here rather than sent to clients as in
     * Minecraft.
     */
    public void m_7605_(Entity entity, byte event) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }
}
