/*
 * Keeps a Tigrex moving when it stalls while closing on a target, and when it is swimming. watch
 * samples position every 10 ticks and, after two stalled samples, plans a short detour waypoint.
 * destination and pursue then steer to that waypoint until it expires or is reached. pursue shares
 * its repath timer with watch, so a fresh detour path is not overwritten at once. escapeWater runs
 * separately: once in water it periodically scans rings around the actor for a dry landing, then
 * drives velocity and yaw directly instead of using navigation, until dry footing or shallow-water
 * stepping ends it.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.entity.ai.MonsterEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Detours around stalls while positioning, and steers out of deep water
    toward the nearest reachable shore. */
public final class TigrexTerrain {
    private final TigrexEntity actor;
    /**
     * last is the position at the previous stall sample, waypoint is the current detour target,
     * and shore is the chosen landing point, null when none was found.
     */
    private Vec3 last, waypoint, shore;
    /**
     * All four are compared against the actor's tickCount: stagnant accumulates stalled ticks,
     * waypointUntil ends a detour, repathAt throttles repathing, and shoreAt schedules the next
     * shore scan.
     */
    private int stagnant, waypointUntil, repathAt, shoreAt;
    /**
     * True from the first in-water call of escapeWater until the actor reaches dry footing or
     * steps in shallow water, so the escape keeps running even after the actor leaves the water.
     */
    private boolean escaping;

    TigrexTerrain(TigrexEntity actor) { this.actor = actor; }

    public boolean detouring() {
        // A detour stays active only while it is set, unexpired and more than 2 blocks away
        // (squared distance above 4), so coming within 2 blocks ends it early.
        return waypoint != null && actor.f_19797_ < waypointUntil
                && actor.m_20182_().m_82557_(waypoint) > 4;
    }

    public Vec3 destination(LivingEntity target) {
        return detouring() ? waypoint : target.m_20182_();
    }

    public void pursue(LivingEntity target) {
        // Repaths at most once every 8 ticks while the current path is still running; a finished
        // path allows an immediate new move order.
        if (actor.f_19797_ < repathAt && !actor.m_21573_().m_26571_()) return;
        repathAt = actor.f_19797_ + 8;
        Vec3 goal = destination(target);
        actor.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.65);
    }

    public void watch(LivingEntity target) {
        boolean phase = TigrexEntity.free(actor.action())
                || actor.action() == TigrexEntity.Action.TURN
                || actor.action() == TigrexEntity.Action.QUICK_TURN
                || actor.holdingCombatRecovery();
        // Samples only every 10th tick and only in free, turning or recovery phases, so time spent
        // in attacks never counts as stalling.
        if (actor.f_19797_ % 10 != 0 || !phase) return;
        // Moving less than about 0.59 blocks (squared 0.35) since the last sample adds 10 stalled
        // ticks and any larger move resets the count, so reaching 20 means two stalled samples in
        // a row.
        if (last != null && actor.m_20182_().m_82557_(last) < .35) stagnant += 10;
        else stagnant = 0;
        last = actor.m_20182_();
        if (stagnant < 20) return;
        stagnant = 0;
        // Yaw facing the target in the game's convention, atan2 of -dx and dz, used as the base
        // heading for the detour offsets.
        float toward = (float) Math.toDegrees(Math.atan2(
                actor.m_20185_() - target.m_20185_(), target.m_20189_() - actor.m_20189_()));
        // Candidates are tried in order: flanking at 65 degrees either side, then 110, then
        // straight back; 8-block spots before 12; level before one or two blocks up or down. The
        // first spot that passes every check wins.
        for (int side : new int[] {65, -65, 110, -110, 180}) {
            for (int gap : new int[] {8, 12}) {
                for (int up : new int[] {0, 1, 2, -1, -2}) {
                    Vec3 spot = actor.m_20182_().m_82549_(Vec3.m_82498_(0, toward + side).m_82490_(gap)).m_82520_(0, up, 0);
                    BlockPos cell = BlockPos.m_274446_(spot);
                    // Skips spots in unloaded chunks and spots without a collision shape under the
                    // cell to stand on.
                    if (!actor.m_9236_().m_46805_(cell) || actor.m_9236_().m_8055_(cell.m_7495_())
                            .m_60812_(actor.m_9236_(), cell.m_7495_()).m_83281_()) continue;
                    Vec3 landing = Vec3.m_82539_(cell);
                    // The actor's bounding box, shifted to the cell's bottom centre, must fit
                    // without collision, and the environment check must not report that heading as
                    // blocked.
                    if (actor.m_9236_().m_45756_(actor, actor.m_20191_()
                            .m_82383_(landing.m_82546_(actor.m_20182_())))
                            && !TigrexEnvironment.blocked(actor, landing, toward + side)) {
                        // Only a path that reaches the cell itself (accuracy 0) is accepted;
                        // otherwise the search goes on to the next candidate.
                        Path path = actor.m_21573_().m_7864_(cell, 0);
                        if (path != null && path.m_77403_()) {
                            waypoint = landing;
                            // The detour lasts up to 100 ticks, and repathAt is pushed 8 ticks out
                            // so pursue does not replace this path on its next call.
                            waypointUntil = actor.f_19797_ + 100;
                            repathAt = actor.f_19797_ + 8;
                            actor.m_21573_().m_26536_(path, 1.65);
                            return;
                        }
                    }
                }
            }
        }
    }

    public boolean escapingWater() { return escaping; }

    public static boolean shallow(BlockGetter world, BlockPos feet) {
        return MonsterEnvironment.shallowWater(world, feet);
    }

    /**
     * Climbs from the feet or the block below through up to 16 more water blocks and adds the top
     * block's fluid height; e.g. top water at y 62 gives 62 plus that fluid's height. Without
     * water at either starting block it falls back to the actor's Y.
     */
    private double surface() {
        BlockPos at = actor.m_20183_();
        if (!actor.m_9236_().m_6425_(at).m_205070_(FluidTags.f_13131_)) at = at.m_7495_();
        if (!actor.m_9236_().m_6425_(at).m_205070_(FluidTags.f_13131_)) return actor.m_20186_();
        for (int scan = 0; scan < 16 && actor.m_9236_().m_6425_(at.m_7494_()).m_205070_(FluidTags.f_13131_); scan++)
            at = at.m_7494_();
        return at.m_123342_() + actor.m_9236_().m_6425_(at).m_76155_(actor.m_9236_(), at);
    }

    /** Steers the actor toward the best nearby shore while it is in deep
        water; shallow crossings and dry footing keep normal movement. */
    public boolean escapeWater() {
        BlockPos feet = actor.m_20183_(), below = feet.m_7495_();
        // True when the feet block holds no fluid and the block below has a collision shape.
        boolean deep = actor.m_9236_().m_6425_(feet).m_76178_()
                && !actor.m_9236_().m_8055_(below).m_60812_(actor.m_9236_(), below).m_83281_();
        // Shallow-water stepping, or standing on that dry footing, ends any escape and clears the
        // shore so normal movement resumes.
        if (actor.shallowWaterSteps() || actor.m_20096_() && deep) {
            escaping = false;
            shore = null;
            return false;
        }
        if (!escaping && !actor.m_20072_()) return false;
        // Starting an escape zeroes shoreAt so the first call scans at once.
        if (!escaping) { escaping = true; shoreAt = 0; }
        double water = surface();
        // Rescans every 40 ticks; between scans the last shore found stays in use.
        if (actor.f_19797_ >= shoreAt) {
            shoreAt = actor.f_19797_ + 40;
            shore = null;
            double best = Double.MAX_VALUE;
            // Eight rings from 4 to 32 blocks, each sampled in 16 directions 22.5 degrees apart,
            // with five heights from 2 below to 2 above the surface level: up to 640 blocks per
            // scan.
            for (int range = 4; range <= 32; range += 4) for (int slice = 0; slice < 16; slice++) {
                BlockPos column = BlockPos.m_274561_(actor.m_20185_() + Math.sin(slice * Math.PI / 8) * range,
                        water, actor.m_20189_() + Math.cos(slice * Math.PI / 8) * range);
                if (!actor.m_9236_().m_46805_(column)) continue;
                for (int y = Mth.m_14107_(water) - 2; y <= Mth.m_14107_(water) + 2; ++y) {
                    BlockPos ground = new BlockPos(column.m_123341_(), y, column.m_123343_());
                    VoxelShape shape = actor.m_9236_().m_8055_(ground).m_60812_(actor.m_9236_(), ground);
                    // A landing block must have a collision shape and no fluid; the spot is placed
                    // on top of that shape.
                    if (shape.m_83281_() || !actor.m_9236_().m_6425_(ground).m_76178_()) continue;
                    Vec3 spot = new Vec3(column.m_123341_() + .5, y + shape.m_83297_(Direction.Axis.Y), column.m_123343_() + .5);
                    // The block the spot falls in must also be free of fluid, and the spot must
                    // lie within 3.05 blocks of the water surface.
                    if (!actor.m_9236_().m_6425_(BlockPos.m_274446_(spot)).m_76178_()
                            || spot.f_82480_ > water + 3.05F || spot.f_82480_ < water - 3.05F) continue;
                    // Score is squared distance from the actor plus, when there is a target, 0.75
                    // times squared distance from the target; e.g. 100 from the actor and 400 from
                    // the target scores 400, so shores toward the target are favoured.
                    double score = actor.m_20182_().m_82557_(spot)
                            + (actor.m_5448_() == null ? 0 : spot.m_82557_(actor.m_5448_().m_20182_()) * .75);
                    // A candidate replaces the best one only if the actor's box fits at the spot
                    // without collision.
                    if (score < best && actor.m_9236_().m_45756_(actor,
                            actor.m_20191_().m_82383_(spot.m_82546_(actor.m_20182_()))))
                        { best = score; shore = spot; }
                }
            }
        }
        // Navigation is stopped and movement inputs zeroed so they do not fight the velocity set
        // below.
        actor.m_21573_().m_26573_();
        actor.m_7910_(0); actor.m_21564_(0); actor.m_21570_(0);
        // Horizontal push of 0.18 blocks per tick toward the shore, or none when no shore was
        // found.
        Vec3 drift = shore == null ? Vec3.f_82478_
                : shore.m_82546_(actor.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(.18);
        // By default the actor is held 0.6 below the surface; within the landing distance plus one
        // block of the shore, the target becomes just above the shore spot so it climbs out.
        double vertical = water - .6;
        if (shore != null && actor.m_20182_().m_82546_(shore).m_165924_()
                < TigrexEnvironment.landingDistance(actor, drift) + 1) vertical = shore.f_82480_ + .05;
        // Vertical speed is 20% of the gap to the target height, clamped between -0.1 and 0.18;
        // e.g. a 1.9 block gap gives 0.38, clamped to 0.18.
        actor.m_20334_(drift.f_82479_, Mth.m_14008_((vertical - actor.m_20186_()) * .2, -.1, .18), drift.f_82481_);
        // Yaw turns only when there is horizontal drift, by at most 5 degrees per call toward the
        // drift heading, and body and head take the same value.
        if (drift.m_165925_() > .001) {
            float yaw = (float) Math.toDegrees(Math.atan2(-drift.f_82479_, drift.f_82481_));
            float visible = Mth.m_14148_(actor.m_146908_(), yaw, 5);
            actor.m_146922_(visible); actor.f_20883_ = visible; actor.f_20885_ = visible;
        }
        // Returns true whenever an escape is active, including when no shore was found and the
        // actor only holds its depth.
        return true;
    }
}
