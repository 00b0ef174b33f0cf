/*
 * Ground navigation for mobs that implement Host, which hands climbs and drops on a path over to a
 * RideTraversal. Path search uses an evaluator that can treat host-approved water as walkable,
 * block water over some cells, and allow step-ups up to 6.05 blocks. Each update either advances
 * an active traversal or follows the path and checks whether the next node needs one. When a
 * traversal starts, the current path and speed are stored in resume and resumeSpeed, and the mob
 * is held still. When the traversal ends, navigation paths again to the stored path's target. The
 * static helpers let travel, save/load and other code query, start or cancel the traversal of a
 * mob using this navigation.
 */
package dev.mhr.entity.ai;

import dev.mhr.CommonEvents;
import dev.mhr.hunting.RideTraversal;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * Ground navigation that turns rises and small drops along a path into committed terrain
 * traversals, holding the mob still while one runs and resuming the path afterwards.
 */
public final class MonsterTerrainNavigation extends GroundPathNavigation {
    /**
     * Contract the navigated mob must implement; host() casts to it, so a mob without it fails
     * with ClassCastException.
     */
    public interface Host {
        boolean canTraverseTerrain();
        boolean terrainJumpPose();
        default boolean airborneMotion() { return terrainJumpPose(); }
        void terrainPose(RideTraversal.Phase phase);
        default void terrainPose(RideTraversal.Phase phase, boolean descending) { terrainPose(phase); }
        default RideTraversal.Policy terrainPolicy() { return RideTraversal.Policy.DEFAULT; }
        default int terrainPhaseTicks(RideTraversal.Phase phase, boolean descending, int dataDefault) { return dataDefault; }
        /** Whether the mob may keep traversing while standing in shallow water. */
        default boolean shallowWaterSteps() {
            // Only a host that is itself a Mob can answer true; any other implementor gets false.
            return this instanceof Mob mob && MonsterEnvironment.shallowWater(mob.m_9236_(), mob.m_20183_());
        }
        /** Whether path nodes over deep water should be blocked. */
        default boolean avoidDeepWaterPaths() { return false; }
        /**
         * The path evaluator consults this to report WATER cells as WALKABLE.
         */
        default boolean walkableWaterAt(BlockGetter level, BlockPos pos) {
            return MonsterEnvironment.shallowWater(level, pos);
        }
        default boolean terrainBodyClear(Vec3 horizontalTravel) { return true; }
        /**
         * Passed to RideTraversal.tryStart as the landing distance for both path-driven and
         * motion-driven starts.
         */
        default double terrainLandingDistance(Vec3 horizontalTravel) { return 0.65; }
    }

    /**
     * Field initializers run after super(mob, level), so host() can cast the mob here; the policy
     * is read once, at construction.
     */
    private final RideTraversal traversal = new RideTraversal(host().terrainPolicy());
    /**
     * Per-phase defaults; each tick they go through terrainPhaseTicks, so a host can override them
     * per phase and direction.
     */
    private final int startTicks;
    private final int riseTicks;
    private final int landTicks;
    /**
     * Path interrupted by the current traversal, or null when nothing should be re-pathed
     * afterwards.
     */
    private Path resume;
    private double resumeSpeed;
    /**
     * Heading in degrees that faceLaunch turns toward while a traversal is in its START phase.
     */
    private float launchYaw;

    public MonsterTerrainNavigation(Mob mob, Level level, int start, int rise, int land) {
        super(mob, level);
        this.startTicks = start;
        this.riseTicks = rise;
        this.landTicks = land;
    }

    private Host host() { return (Host) f_26494_; }
    private void pose(RideTraversal.Phase phase) { host().terrainPose(phase, traversal.descending()); }

    /**
     * Combines the mob's own state checks with the shared disable check and the host's permission;
     * water only blocks it when the host allows no shallow-water steps.
     */
    private boolean permitted() {
        return f_26494_.m_6084_() && !f_26494_.m_21525_() && !f_26494_.m_20160_()
                && (!f_26494_.m_20072_() || host().shallowWaterSteps())
                && !f_26494_.m_20077_() && !CommonEvents.disabled(f_26494_) && host().canTraverseTerrain();
    }

    @Override
    protected PathFinder m_5532_(int maxVisited) {
        // A fresh evaluator per finder, with two hooks layered on top of its cached type lookup.
        this.f_26508_ = new MonsterWalkNodeEvaluator() {
            @Override
            public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
                BlockPathTypes type = super.m_8086_(level, x, y, z);
                // Checked first, so host-approved water is never blocked by the deep-water rule
                // below.
                if (type == BlockPathTypes.WATER && host().walkableWaterAt(level, new BlockPos(x, y, z))) {
                    return BlockPathTypes.WALKABLE;
                }
                BlockPos below = new BlockPos(x, y - 1, z);
                // Blocks a water cell only when the host opts in and the cell below passes both
                // the fluid and the shape tests.
                if (type == BlockPathTypes.WATER && host().avoidDeepWaterPaths() && !level.m_6425_(below).m_76178_()
                        && level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                    return BlockPathTypes.BLOCKED;
                }
                return type;
            }

            @Override
            public int m_6065_(Node[] children, Node node) {
                // Let the search step up rises that a terrain traversal can climb.
                float old = this.f_77313_.m_274421_();
                try {
                    // The step-up limit is raised only for neighbour expansion and restored in
                    // finally even if the search throws; 6.05 stays just under the 6.1 gap
                    // accepted in the update.
                    this.f_77313_.m_274367_(6.05F);
                    return super.m_6065_(children, node);
                } finally {
                    this.f_77313_.m_274367_(old);
                }
            }
        };
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisited);
    }

    @Override
    public void m_7638_() {
        // During a traversal, ordinary path following is skipped entirely.
        if (traversal.active()) {
            // Losing permission or the host's jump pose aborts the traversal.
            if (!permitted() || !host().terrainJumpPose()) { cancel(); return; }
            // The mob only turns toward the launch heading while still in START.
            if (traversal.phase() == RideTraversal.Phase.START) faceLaunch();
            traversal.tick(
                f_26494_,
                host().terrainPhaseTicks(RideTraversal.Phase.START, traversal.descending(), startTicks),
                host().terrainPhaseTicks(RideTraversal.Phase.AIR, traversal.descending(), riseTicks),
                host().terrainPhaseTicks(RideTraversal.Phase.LAND, traversal.descending(), landTicks),
                this::pose);
            // Inputs are cleared every tick so nothing else drives the mob mid-traversal.
            hold();
            // Once the traversal ends, path again to the target of the interrupted path.
            if (!traversal.active() && resume != null) {
                Path pending = resume;
                // Cleared before re-pathing so a finished traversal triggers the resume only once.
                resume = null;
                if (!pending.m_77392_()) {
                    // A new path is built from the mob's landing spot to the old target, not from
                    // the old node list; if none is found, navigation stays without a path.
                    Path landed = m_7864_(pending.m_77406_(), 0);
                    if (landed != null) super.m_26536_(landed, resumeSpeed);
                }
            }
            return;
        }
        // Normal following runs first; the check below then looks at the node it now targets.
        super.m_7638_();
        if (!permitted() || f_26496_ == null || f_26496_.m_77392_()) return;

        Vec3 nextPosition = f_26496_.m_77380_(f_26494_);
        double heightGap = nextPosition.f_82480_ - f_26494_.m_20186_();
        // Steer toward a higher next node at the mob's current height.
        if (heightGap > 0.05 && heightGap <= 6.1) {
            f_26494_.m_21566_().m_6849_(nextPosition.f_82479_, f_26494_.m_20186_(), nextPosition.f_82481_, f_26497_);
        }
        Vec3 segment = nextPosition.m_82546_(f_26494_.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // Skips nodes less than 0.01 blocks away horizontally (squared length below 1e-4), where
        // no direction can be taken.
        if (segment.m_165925_() < 1.0e-4) return;
        // Path speed times the mob's attribute value, clamped to [0.22, 0.38]: 1.0×0.25 stays
        // 0.25, while 0.5×0.3=0.15 rises to 0.22.
        double launchSpeed = Mth.m_14008_(f_26497_ * f_26494_.m_21133_(Attributes.f_22279_), 0.22, 0.38);
        // Captured before any start so resume holds the path that was being followed when the
        // traversal began.
        Path pendingResume = f_26496_;
        double pendingResumeSpeed = f_26497_;
        boolean descended = traversal.tryStartDescent(f_26494_, segment.m_82541_().m_82490_(launchSpeed), this::pose,
                host()::terrainBodyClear);
        // Rises out of reach and clear walkable steps are left to ordinary path following.
        if (!descended && (heightGap > 6.1
            || heightGap <= host().terrainPolicy().stepHeight()
                && host().terrainBodyClear(segment.m_82541_().m_82490_(0.65)))) return;

        // A started descent skips the rise attempt; otherwise the rise is launched along the
        // segment scaled to 1.2.
        if (descended || traversal.tryStart(f_26494_, segment.m_82541_().m_82490_(1.2), this::pose,
            host()::terrainBodyClear, host().terrainLandingDistance(segment))) {
            resume = pendingResume;
            resumeSpeed = pendingResumeSpeed;
            // atan2(-x, z) in degrees: a segment toward +z gives 0 and one toward -x gives 90.
            launchYaw = (float) Math.toDegrees(Math.atan2(-segment.f_82479_, segment.f_82481_));
            faceLaunch();
            hold();
        }
    }

    private void faceLaunch() {
        float yaw = Mth.m_14148_(f_26494_.m_146908_(), launchYaw, 6.0F);
        // Writes one computed yaw to all three rotation fields so they stay in agreement.
        f_26494_.m_146922_(yaw); f_26494_.f_20883_ = yaw; f_26494_.f_20885_ = yaw;
    }

    private void hold() {
        // Besides zeroing the inputs, the move target is set to the mob's own position with speed
        // 0.
        f_26494_.m_21564_(0.0F); f_26494_.m_21570_(0.0F); f_26494_.m_7910_(0.0F); f_26494_.m_6862_(false);
        f_26494_.m_21566_().m_6849_(f_26494_.m_20185_(), f_26494_.m_20186_(), f_26494_.m_20189_(), 0.0);
    }

    private void cancel() {
        // The traversal is reset first, then resume is dropped so the end-of-traversal re-path
        // cannot fire.
        traversal.reset(f_26494_);
        resume = null;
        m_26573_();
        hold();
    }

    public static boolean active(Mob mob) {
        // False for mobs using any other navigation.
        return mob.m_21573_() instanceof MonsterTerrainNavigation nav && nav.traversal.active();
    }

    /** Starts a terrain traversal along the given movement outside of path following. */
    public static boolean tryMotionJump(Mob mob, Vec3 horizontalMovement) {
        if (!(mob.m_21573_() instanceof MonsterTerrainNavigation nav)
                || nav.traversal.active() || mob.m_20160_() || mob.m_20072_()
                || !nav.traversal.tryStart(mob, horizontalMovement, nav::pose,
                    nav.host()::terrainBodyClear, nav.host().terrainLandingDistance(horizontalMovement))) return false;
        // Motion-driven starts have no path to resume, and launchYaw keeps the current facing so
        // faceLaunch does not turn the mob.
        nav.resume = null;
        nav.launchYaw = mob.m_146908_();
        nav.hold();
        return true;
    }

    /** Cancels the mob's active traversal, if any. */
    public static void cancel(Mob mob) {
        if (mob.m_21573_() instanceof MonsterTerrainNavigation nav && nav.traversal.active()) nav.cancel();
    }

    /**
     * On the server, cancels an active traversal that is no longer permitted before the mob ticks.
     */
    public static void beforeTick(Mob mob) {
        // Skipped on the client; only the server cancels traversals.
        if (mob.m_9236_().f_46443_ || !(mob.m_21573_() instanceof MonsterTerrainNavigation nav)) return;
        if (!nav.traversal.active()) return;
        if (nav.permitted() && nav.host().terrainJumpPose()) return;
        // Keep the velocity a disabled mob already has across the cancellation.
        Vec3 reactionVelocity = CommonEvents.disabled(mob) ? mob.m_20184_() : null;
        nav.cancel();
        // Resets the pose only when the host still reports the jump pose after cancelling.
        if (mob.m_6084_() && nav.host().terrainJumpPose()) nav.host().terrainPose(RideTraversal.Phase.NONE);
        if (reactionVelocity != null) mob.m_20256_(reactionVelocity);
    }

    /**
     * Runs ordinary travel with the policy's step height, holds the mob still during a traversal,
     * and starts a small descent when ordinary movement carries it over a drop.
     */
    public static void travel(Mob mob, Runnable ordinaryTravel) {
        if (!(mob.m_21573_() instanceof MonsterTerrainNavigation nav)) {
            ordinaryTravel.run();
            return;
        }
        if (nav.traversal.active()) {
            // The traversal owns motion, so velocity is zeroed and ordinary travel is skipped.
            mob.m_20256_(Vec3.f_82478_);
            return;
        }
        float old = mob.m_274421_();
        try {
            if (nav.permitted()) {
                // The raised step height applies only for this travel call and is restored in
                // finally.
                mob.m_274367_(nav.host().terrainPolicy().stepHeight());
            }
            ordinaryTravel.run();
        } finally {
            mob.m_274367_(old);
        }
        // The descent check uses the velocity that ordinary travel just produced.
        if (nav.permitted() && nav.host().terrainPolicy().smallDrop() > 0
                && (!mob.m_20072_() || nav.host().shallowWaterSteps()) && !mob.m_20077_()
                && nav.traversal.startDescending(mob, mob.m_20184_(), nav::pose)) {
            nav.resume = nav.f_26496_;
            nav.resumeSpeed = nav.f_26497_;
            nav.hold();
        }
    }

    public static void save(Mob mob, CompoundTag tag) {
        // Stores only a flag, never the traversal state, so a loaded mob cannot continue a
        // traversal.
        tag.m_128379_("MhrAutoTerrainJump",
            active(mob) || (mob instanceof Host host && host.terrainJumpPose()));
    }

    public static void load(Mob mob, CompoundTag tag) {
        // A flagged mob is cancelled and has its pose cleared instead of resumed, since only the
        // flag was saved.
        if (tag.m_128471_("MhrAutoTerrainJump")) {
            cancel(mob);
            mob.m_20242_(false);
            if (mob.m_6084_() && mob instanceof Host host && host.terrainJumpPose()) {
                host.terrainPose(RideTraversal.Phase.NONE);
            }
        }
    }
}
