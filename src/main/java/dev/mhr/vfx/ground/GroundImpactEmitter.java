/*
 * Collects the top faces of blocks touched by an actor's combat volumes and sends them to clients
 * as ground-impact cells. An emitter instance calls `sample` repeatedly to queue newly touched
 * cells and then `flush` to send the queued batch; `reset` starts over. The instance keeps dedupe,
 * cache and power state across these calls. The static `strength` picks a per-creature multiplier
 * for an action. The static `blast` sweeps a sphere along a segment and sends its hits in one
 * call, with no instance state.
 */
package dev.mhr.vfx.ground;

import dev.mhr.combat.CombatVolume;
import dev.mhr.creature.arzuros.ArzurosEntity;
import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.zinogre.ZinogreEntity;
import dev.mhr.entity.KhezuEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GroundImpactEmitter {
    /**
     * Caps the cells emitted between resets, and the cells per `blast` call.
     */
    public static final int MAX_CELLS = 1536;
    /**
     * Budget of distinct block lookups per game tick, shared by all `sample` calls on this
     * instance.
     */
    private static final int MAX_SURFACE_PROBES_PER_TICK = 16384;
    /**
     * Barroth is matched against the entity's `family()`, not the action argument.
     */
    private static final Set<String> BARROTH = Set.of("head_slam", "jump_attack_land", "side_tackle");
    private static final Set<String> TIGREX = Set.of("slam", "slam_angry", "leap_land", "rock", "heavy_bite",
            "rush_tail", "drift_tail", "tail_spin", "back_tail");
    private static final Set<String> ARZUROS = Set.of("slam", "hip_attack", "hip_long");
    private static final Set<String> ZINOGRE = Set.of("punch_left", "punch_right", "tail_slam",
            "back_slam_end", "jump_attack_land", "somersault_land");
    private static final Set<String> KHEZU = Set.of("leap_land", "electric_leap_land", "ceiling_leap_land");

    /**
     * Every key queued since the last reset; `flush` keeps it, so a position is sent at most once
     * per reset.
     */
    private final Set<Long> emitted = new HashSet<>();
    /**
     * Insertion order sets the order in which cells are sent.
     */
    private final LinkedHashMap<Long, GroundImpactNetwork.Cell> pending = new LinkedHashMap<>();
    private final Map<Long, BlockState> surfaceCache = new HashMap<>();
    /**
     * Tick whose lookups fill `surfaceCache`; MIN_VALUE forces a clear on the first sample.
     */
    private long cachedTick = Long.MIN_VALUE;
    /**
     * Largest capped strength seen since reset; `flush` sends it but leaves it in place.
     */
    private float power;

    public void reset() {
        emitted.clear();
        pending.clear();
        surfaceCache.clear();
        cachedTick = Long.MIN_VALUE;
        power = 0.0F;
    }

    /**
     * Returns 0 when the actor or action yields no impact; for example, a Tigrex "rock" returns
     * 1.25.
     */
    public static float strength(Entity actor, String action) {
        if (actor instanceof BarrothEntity e) return BARROTH.contains(e.family()) ? 1.0F : 0.0F;
        if (actor instanceof TigrexEntity) return TIGREX.contains(action) ? 1.25F : 0.0F;
        if (actor instanceof ArzurosEntity) return ARZUROS.contains(action) ? 0.65F : 0.0F;
        if (actor instanceof ZinogreEntity) return ZINOGRE.contains(action) ? 1.15F : 0.0F;
        if (actor instanceof KhezuEntity) return KHEZU.contains(action) ? 0.85F : 0.0F;
        return 0.0F;
    }

    public void sample(Entity actor, List<CombatVolume> volumes, float strength) {
        if (!(actor.m_9236_() instanceof ServerLevel level) || !Float.isFinite(strength)
                || strength <= 0.0F || emitted.size() >= MAX_CELLS) return;
        long tick = level.m_46467_();
        // Cached block states are valid only within one tick.
        if (tick != cachedTick) { surfaceCache.clear(); cachedTick = tick; }
        // Example: samples at 0.85 and then 2.5 leave power at 2.0.
        power = Math.max(power, Math.min(2.0F, strength));
        for (CombatVolume volume : volumes) {
            AABB b = volume.bounds();
            if (b.m_82362_() > 32.0 || b.m_82385_() > 32.0 || b.m_82376_() > 32.0) continue;
            // The 0.12 padding lets a block top lying just under the volume count as contact.
            CombatVolume contact = volume.expanded(0.12);
            // X and z span the bounds padded by 0.12. Y runs from the top downward to one below
            // the padded bottom, so the first cells found are the highest ones.
            for (int x = (int) Math.floor(b.f_82288_ - 0.12); x <= Math.floor(b.f_82291_ + 0.12); x++)
            for (int z = (int) Math.floor(b.f_82290_ - 0.12); z <= Math.floor(b.f_82293_ + 0.12); z++)
            for (int y = (int) Math.floor(b.f_82292_); y >= Math.floor(b.f_82289_ - 0.12) - 1; y--) {
                // Returns rather than continuing, which skips the remaining volumes.
                if (emitted.size() >= MAX_CELLS) return;
                BlockPos pos = new BlockPos(x, y, z);
                long key = pos.m_121878_();
                if (emitted.contains(key) || !level.m_46805_(pos)) continue;
                // Once the budget is spent, only positions already looked up this tick can still
                // be tested.
                if (surfaceCache.size() >= MAX_SURFACE_PROBES_PER_TICK && !surfaceCache.containsKey(key)) return;
                BlockState state = surfaceCache.computeIfAbsent(key, k -> level.m_8055_(pos));
                if (!eligible(level, pos, state)) continue;
                // Contact is tested against a slab 0.02 thick around the block top at y+1, so only
                // the top face counts.
                if (!contact.intersects(CombatVolume.box(new AABB(x, y + 0.99, z,
                        x + 1, y + 1.01, z + 1)))) continue;
                emitted.add(key);
                pending.put(key, new GroundImpactNetwork.Cell(pos, state));
            }
        }
    }

    public void flush(Entity actor) {
        // Because `pending` is known to be non-empty here, the centroid division below never
        // divides by zero.
        if (!(actor.m_9236_() instanceof ServerLevel level) || pending.isEmpty()) return;
        // Snapshot taken because `pending` is cleared after sending.
        List<GroundImpactNetwork.Cell> cells = List.copyOf(pending.values());
        Vec3 centre = Vec3.f_82478_;
        for (GroundImpactNetwork.Cell c : cells) centre = centre.m_82549_(c.pos().m_252807_());
        centre = centre.m_82490_(1.0 / cells.size());
        // The seed XORs the actor UUID's low bits with game time, so one actor gets a different
        // seed in each tick.
        GroundImpactNetwork.send(level, actor.m_20148_().getLeastSignificantBits() ^ level.m_46467_(),
                centre, power, cells);
        pending.clear();
    }

    /**
     * Shared by `sample` and `blast`; the last two checks look at the position above pos rather
     * than pos itself.
     */
    public static boolean eligible(Level level, BlockPos pos, BlockState state) {
        return !state.m_60795_() && !state.m_155947_() && state.m_60819_().m_76178_()
                && !state.m_204336_(BlockTags.f_13035_)
                && state.m_60799_() == RenderShape.MODEL
                && state.m_60838_(level, pos) && state.m_60800_(level, pos) >= 0.0F
                && level.m_6425_(pos.m_7494_()).m_76178_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_();
    }

    public static void blast(Entity actor, Vec3 from, Vec3 to, double radius, float strength) {
        // Radius must lie in (0, 24], both endpoints must be finite and the segment no longer than
        // 96.
        if (!(actor.m_9236_() instanceof ServerLevel level) || !Double.isFinite(radius) || radius <= 0.0
                || radius > 24.0 || !Double.isFinite(from.m_82556_()) || !Double.isFinite(to.m_82556_())
                || from.m_82557_(to) > 96.0 * 96.0) return;
        List<GroundImpactNetwork.Cell> cells = new ArrayList<>();
        // The 0.71 pad is just over half a block-top diagonal (√0.5 ≈ 0.707); e.g. radius 2 gives
        // broad 7.34, the squared reach for the top-centre check.
        double broad = (radius + 0.71) * (radius + 0.71), low = Math.min(from.f_82480_, to.f_82480_) - radius;
        int high = (int) Math.floor(Math.max(from.f_82480_, to.f_82480_) + radius);
        for (int x = (int) Math.floor(Math.min(from.f_82479_, to.f_82479_) - radius), lastX = (int) Math.floor(Math.max(from.f_82479_, to.f_82479_) + radius); x <= lastX; x++)
        for (int z = (int) Math.floor(Math.min(from.f_82481_, to.f_82481_) - radius), lastZ = (int) Math.floor(Math.max(from.f_82481_, to.f_82481_) + radius); z <= lastZ; z++)
        for (int y = Math.min(high, level.m_151558_() - 1), last = Math.max((int) Math.floor(low) - 1, level.m_141937_()); y >= last; y--) {
            // Once the cap is reached, the cells found so far are sent and the scan stops.
            if (cells.size() >= MAX_CELLS) { GroundImpactNetwork.send(level, actor.m_20148_().getLeastSignificantBits() ^ level.m_46467_(), from.m_165921_(to, 0.5), Math.min(2.0F, strength), cells); return; }
            // Cheap rejection by the distance from the block's top centre to the segment.
            if (GroundImpactMotion.segmentDistanceSquared(x + 0.5, y + 1, z + 0.5,
                    from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_) > broad) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!eligible(level, pos, state)) continue;
            // After a hit, the break ends this column, so each column adds only its highest
            // touched cell.
            if (!CombatVolume.box(new AABB(x, y + 0.999, z, x + 1, y + 1.001, z + 1))
                    .sweepSphere(from, to, radius).isEmpty()) { cells.add(new GroundImpactNetwork.Cell(pos, state)); break; }
        }
        // `send` ignores an empty list, so a blast with no hits sends nothing.
        GroundImpactNetwork.send(level, actor.m_20148_().getLeastSignificantBits() ^ level.m_46467_(), from.m_165921_(to, 0.5), Math.min(2.0F, strength), cells);
    }
}
