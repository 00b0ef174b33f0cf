/*
 * Client-side display of ground impacts: each received packet turns eligible blocks into tiles,
 * keyed by packed block position, that sink and may throw a tumbling copy of themselves. receive
 * and tick change the TILES map and then call publishMask, which republishes the immutable masked
 * snapshot that masked() reads, and marks the surrounding render sections for rebuild so the
 * original block is hidden or shown again. render draws each tile at its sunken height, plus its
 * debris copy, after cutout blocks. Each entry point first calls world, so a level change drops
 * every tile before any other work happens.
 */
package dev.mhr.vfx.ground.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.vfx.ground.GroundImpactEmitter;
import dev.mhr.vfx.ground.GroundImpactMotion;
import dev.mhr.vfx.ground.GroundImpactNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class GroundImpactClient
{
    // Upper bound on the number of tiles tracked at once.
    private static final int MAX_ACTIVE = 3072;
    /**
     * Tiles by packed block position, in insertion order; only receive, tick, render and world
     * touch it, unlike the volatile snapshot.
     */
    private static final Map<Long, Tile> TILES = new LinkedHashMap<>();
    // Immutable snapshot swapped atomically, so it may be read from render
    // worker threads.
    private static volatile Map<Long, BlockState> masked = Map.of();
    /**
     * Level that TILES and masked belong to; masked() answers false for any other level.
     */
    private static volatile ClientLevel world;
    /**
     * Shared and reseeded per block in renderBlock, so the choice of model render types stays the
     * same from frame to frame.
     */
    private static final RandomSource RENDER_RANDOM = RandomSource.m_216327_();

    /**
     * One block's impact animation; all timing is in world ticks measured from start.
     */
    private static final class Tile
    {
        final BlockPos pos;
        final BlockState state;
        final double start;
        final double depth;
        final double random;
        final double dx;
        final double dz;
        final double speed;
        final double base;
        final boolean eject;
        boolean dust;

        /**
         * previous is the tile this one replaces at the same position, so a block that is hit
         * again keeps sinking from its current height.
         */
        Tile(GroundImpactNetwork.Cell cell, GroundImpactNetwork.Impact packet, double now, Tile previous)
        {
            pos = cell.pos();
            state = cell.state();
            // Mixing the position with the packet seed gives each block its own stable random
            // value for each impact.
            long key = pos.m_121878_() ^ packet.seed();
            random = GroundImpactMotion.unit(key);
            Vec3 direction = pos.m_252807_().m_82546_(packet.center()).m_82542_(1.0, 0, 1.0);
            double distance = direction.m_82553_();
            // A block at the impact center has no outward direction, so a random horizontal one is
            // taken from its random value.
            if (distance < 0.001)
            {
                double angle = random * Math.PI * 2.0;
                direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            }
            else direction = direction.m_82490_(1.0 / distance);
            dx = direction.f_82479_;
            dz = direction.f_82481_;
            // The wave reaches blocks later with distance, one tick per 1.6 blocks, capped at 6:
            // at distance 4 it starts 2.5 ticks after the packet time, and from 9.6 blocks on it
            // starts 6 ticks after.
            start = packet.time() + Math.min(6.0, distance / 1.6);
            depth = GroundImpactMotion.depth(packet.power(), distance / packet.radius());
            // Freezes the replaced tile's floor at the current time as the new base.
            base = previous == null ? 0 : previous.floor(now - previous.start);
            speed = GroundImpactMotion.launchSpeed(packet.power(), random);
            // Debris chance grows from 0.35 at the center to 0.55 at the radius and beyond; the
            // key is offset by 19 so this draw does not match random.
            eject = GroundImpactMotion.unit(key + 19L) < 0.35 + 0.2 * Math.min(1.0, distance / packet.radius());
        }

        double floor(double age)
        {
            return GroundImpactMotion.floorY(age, depth, base);
        }
    }

    /** Thread-safe query whether a block is currently hidden by an impact tile. */
    public static boolean masked(Level level, BlockPos pos, BlockState original)
    {
        Map<Long, BlockState> snapshot = masked;
        // Compares by identity with the snapshot state, so a block whose state has changed since
        // the impact is drawn normally again.
        return !snapshot.isEmpty() && level == world && snapshot.get(pos.m_121878_()) == original;
    }

    /**
     * Called at the start of each entry point; a new or null level drops every tile and empties
     * the mask.
     */
    private static void world(ClientLevel level)
    {
        if (world == level) return;
        TILES.clear();
        masked = Map.of();
        world = level;
    }

    public static void receive(GroundImpactNetwork.Impact packet)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        world(minecraft.f_91073_);
        // Ignores packets for any dimension other than the one being shown.
        if (world == null || !world.m_46472_().m_135782_().equals(packet.dimension())) return;
        double now = world.m_46467_();
        // Packets delayed too long or more than one second ahead of the local
        // clock are discarded.
        if (now - packet.time() > 66.0 || packet.time() - now > 20) return;
        // Positions whose block mesh must be rebuilt to hide the original block.
        Set<BlockPos> dirty = new HashSet<>();
        for (GroundImpactNetwork.Cell cell : packet.cells())
        {
            if (!world.m_46805_(cell.pos()) || world.m_8055_(cell.pos()) != cell.state() ||
                !GroundImpactEmitter.eligible(world, cell.pos(), cell.state())) continue;
            long key = cell.pos().m_121878_();
            Tile old = TILES.get(key);
            // Skip tiles hit again too recently, and new tiles once the cap is reached.
            if (old != null && now - old.start < 8.0 || old == null && TILES.size() >= MAX_ACTIVE) continue;
            Tile tile = new Tile(cell, packet, now, old);
            TILES.put(key, tile);
            // Only new tiles and tiles that have already left the mask are dirtied here, because
            // a replaced tile that is still masked needs no rebuild.
            if (old == null || !masked.containsKey(key)) dirty.add(cell.pos());
        }
        publishMask(now, dirty);
    }

    /**
     * Rebuilds the snapshot from tiles younger than 66 ticks, adds every position leaving the mask
     * to dirty, and then asks the renderer to redraw the affected sections.
     */
    private static void publishMask(double now, Set<BlockPos> dirty)
    {
        Map<Long, BlockState> next = new HashMap<>();
        for (var e : TILES.entrySet()) if (now - e.getValue().start < 66.0) next.put(e.getKey(), e.getValue().state);
        // Positions that were masked but no longer are must be redrawn so the real block shows
        // again.
        for (long key : masked.keySet()) if (!next.containsKey(key)) dirty.add(BlockPos.m_122022_(key));
        masked = Map.copyOf(next);
        Set<Long> sections = new HashSet<>();
        // Each dirty block and all 26 neighbours are mapped to sections, since face culling of
        // neighbours may change; (x + 1) >> 4 moves a block at x 15 into section 1, and the set
        // keeps each section only once.
        for (BlockPos p : dirty)
            for (int x = -1; x <= 1; x++)
                for (int y = -1; y <= 1; y++)
                    for (int z = -1; z <= 1; z++)
                        sections.add(SectionPos.m_123209_(p.m_123341_() + x >> 4, p.m_123342_() + y >> 4, p.m_123343_() + z >> 4));
        LevelRenderer renderer = Minecraft.m_91087_().f_91060_;
        for (long key : sections)
        {
            SectionPos s = SectionPos.m_123184_(key);
            renderer.m_109770_(s.m_123170_(), s.m_123206_(), s.m_123222_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event)
    {
        // Acting once per tick, at its end phase, keeps the tile timing at one step per game tick.
        if (event.phase != TickEvent.Phase.END) return;
        world(Minecraft.m_91087_().f_91073_);
        if (world == null || Minecraft.m_91087_().m_91104_()) return;
        // Whole ticks only here; render adds the partial tick.
        long now = world.m_46467_();
        Set<BlockPos> dirty = new HashSet<>();
        boolean changed = false;
        for (Iterator<Map.Entry<Long, Tile>> it = TILES.entrySet().iterator(); it.hasNext();)
        {
            Tile tile = it.next().getValue();
            double age = now - tile.start;
            // A tile ends 74 ticks after its start, or sooner if its chunk unloads or its block
            // changes; its position is dirtied so the real block is drawn again.
            if (age > 74.0 || !world.m_46805_(tile.pos) || world.m_8055_(tile.pos) != tile.state)
            {
                dirty.add(tile.pos);
                it.remove();
                changed = true;
                continue;
            }
            // Between 66 and 74 ticks the tile is still drawn but should leave the mask, so a
            // republish is forced.
            if (age >= 66.0 && masked.containsKey(tile.pos.m_121878_())) changed = true;
            // Dust fires once, on the first tick at or after the tile's start, and only tiles that
            // eject debris spawn the particle, aimed outward from the top face.
            if (!tile.dust && age >= 0)
            {
                tile.dust = true;
                if (tile.eject)
                    world.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, tile.state), tile.pos.m_123341_() + 0.5,
                        tile.pos.m_123342_() + 1.02, tile.pos.m_123343_() + 0.5, tile.dx * 0.12, 0.16, tile.dz * 0.12);
            }
        }
        if (changed) publishMask(now, dirty);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event)
    {
        // Clears everything when the tracked level unloads, so no tile is kept for a dead level.
        if (event.getLevel() == world) world(null);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event)
    {
        // Tiles are drawn once per frame, in this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        world(mc.f_91073_);
        if (world == null || TILES.isEmpty()) return;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Set<RenderType> used = new HashSet<>();
        // Partial tick makes the sinking and flight smooth between game ticks.
        double now = world.m_46467_() + (double) event.getPartialTick();
        for (Tile tile : TILES.values())
        {
            // Inflated bounds cover the sunken block and the debris flight arc.
            if (!event.getFrustum().m_113029_(new AABB(tile.pos).m_82377_(3, 8, 3))) continue;
            double age = now - tile.start;
            // Tiles whose wave has not arrived are drawn at rest instead of being animated
            // backwards.
            if (age < 0) age = 0;
            // Light is read from the block above, because the block's own position is solid.
            int light = LevelRenderer.m_109541_(world, tile.pos.m_7494_());
            stack.m_85836_();
            // The sunken copy always sits at least 0.002 below the block position, even when the
            // floor offset is zero.
            stack.m_85837_(tile.pos.m_123341_() - camera.f_82479_, tile.pos.m_123342_() - camera.f_82480_ + Math.min(-0.002, tile.floor(age)), tile.pos.m_123343_() - camera.f_82481_);
            renderBlock(tile, stack, buffers, light, used);
            stack.m_85849_();
            // Only ejecting tiles draw a flying copy, and only while debrisScale is at least 0.01.
            if (!tile.eject) continue;
            double flight = GroundImpactMotion.flightTime(tile.speed);
            double scale = GroundImpactMotion.debrisScale(age, flight, 0.58 + tile.random * 0.34);
            if (scale < 0.01) continue;
            // Flight starts 0.55 above the block center and drifts 0.045 blocks per tick outward;
            // vertical motion comes from flightY.
            Vec3 from = tile.pos.m_252807_().m_82520_(0, 0.55, 0);
            Vec3 to = from.m_82520_(tile.dx * age * 0.045,
                GroundImpactMotion.flightY(age, tile.speed),
                tile.dz * age * 0.045);
            BlockHitResult hit = world.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_));
            // When the path hits a block, the debris is placed from the hit point, moved 15
            // percent back toward the start, so it does not end inside the block it struck.
            if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_().m_165921_(from, 0.15);
            stack.m_85836_();
            stack.m_85837_(to.f_82479_ - camera.f_82479_, to.f_82480_ - camera.f_82480_, to.f_82481_ - camera.f_82481_);
            // Tumble speed and direction on both axes come from the tile's random value, with
            // opposite signs on the two axes.
            stack.m_252781_(Axis.f_252529_.m_252977_((float) (age * (tile.random - 0.5) * 9.0)));
            stack.m_252781_(Axis.f_252403_.m_252977_((float) (age * (0.5 - tile.random) * 7.0)));
            stack.m_85841_((float) scale, (float) scale, (float) scale);
            // Scaling is applied before moving by half a block, so the block shrinks and spins
            // about its own center.
            stack.m_85837_(-0.5, -0.5, -0.5);
            renderBlock(tile, stack, buffers, light, used);
            stack.m_85849_();
        }
        // Each render type used by this pass is drawn now, since these buffers are not drawn by
        // the block pass.
        for (RenderType type : used) buffers.m_109912_(type);
    }

    /**
     * Draws the tile's block model through entity render types, so it can be placed anywhere by
     * the pose stack instead of being fixed to a chunk mesh.
     */
    private static void renderBlock(Tile tile, PoseStack stack, MultiBufferSource buffers, int light, Set<RenderType> used)
    {
        Minecraft mc = Minecraft.m_91087_();
        BlockRenderDispatcher renderer = mc.m_91289_();
        BakedModel model = renderer.m_110910_(tile.state);
        int tint = mc.m_91298_().m_92577_(tile.state, world, tile.pos, 0);
        RENDER_RANDOM.m_188584_(tile.pos.m_121878_());
        for (RenderType type : model.getRenderTypes(tile.state, RENDER_RANDOM, ModelData.EMPTY))
        {
            RenderType projected = RenderTypeHelper.getEntityRenderType(type, false);
            used.add(projected);
            // The packed tint is split into red, green and blue bytes, each scaled to the range 0
            // to 1.
            renderer.m_110937_().renderModel(stack.m_85850_(), buffers.m_6299_(projected), tile.state, model,
                ((tint >> 16) & 255) / 255.0f, ((tint >> 8) & 255) / 255.0f, (tint & 255) / 255.0f,
                light, OverlayTexture.f_118083_, ModelData.EMPTY, type);
        }
    }

    private GroundImpactClient() {}
}
