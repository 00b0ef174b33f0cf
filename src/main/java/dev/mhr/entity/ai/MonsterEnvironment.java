/*
 * Environment rules for monster bodies: predicates for grounded combatants, airborne hosts,
 * charging actions and block support, plus movement adjusters. prepareMove is the main path. It
 * applies RideEnvironment first and then, for MoverType.SELF moves of grounded, non-jumping
 * monsters, runs the step, charge-ledge and terrain-jump rules in that order. settleSmallDrop and
 * landWaterTravel handle falling a short way and walking through shallow fluid. Drop limits use
 * SMALL_DROP and step limits use STEP_HEIGHT.
 */
package dev.mhr.entity.ai;

import dev.mhr.CommonEvents;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.hunting.RideEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Environment rules shared by authored locomotion and natural pursuit. */
public final class MonsterEnvironment {
    public static final float STEP_HEIGHT = 3.05F;
    public static final double SMALL_DROP = 3.001;
    public static final double MAX_JUMP = 6.0D;

    /** True for water at the feet whose surface lies within a small drop of a solid floor. */
    public static boolean shallowWater(BlockGetter level, BlockPos pos) {
        // Uses pos when it holds the f_13131_-tagged fluid and otherwise pos.m_7495_(). If neither
        // does, the result is false.
        BlockPos immersed = level.m_6425_(pos).m_205070_(FluidTags.f_13131_) ? pos : pos.m_7495_();
        if (!level.m_6425_(immersed).m_205070_(FluidTags.f_13131_)) return false;
        BlockPos top = immersed;
        // Climbs with m_7494_ at most three times; if the fluid still continues above after that,
        // the check below rejects the column.
        for (int steps = 0; steps < 3 && level.m_6425_(top.m_7494_()).m_205070_(FluidTags.f_13131_); steps++) {
            top = top.m_7494_();
        }
        if (level.m_6425_(top.m_7494_()).m_205070_(FluidTags.f_13131_)) return false;
        // The surface is the top block's Y plus its m_76155_ value.
        double surface = top.m_123342_() + level.m_6425_(top).m_76155_(level, top);
        // Scans offsets 0 to 4 down from top, and the first shape that is not m_83281_ decides. A
        // surface at 64.9 over a full block at 62 gives 64.9 − 63 = 1.9 ≤ 3.001, so the result is
        // true.
        for (int offset = 0; offset <= 4; offset++) {
            BlockPos floor = top.m_6625_(offset);
            VoxelShape shape = level.m_8055_(floor).m_60812_(level, floor);
            if (!shape.m_83281_()) {
                return surface - (floor.m_123342_() + shape.m_83297_(Direction.Axis.Y)) <= SMALL_DROP;
            }
            // A fluid-free empty block ends the scan with false, as does finding nothing within
            // five blocks.
            if (!level.m_6425_(floor).m_205070_(FluidTags.f_13131_)) return false;
        }
        return false;
    }

    /**
     * Requires both Mob and MonsterCombatant, m_6084_ true and m_20068_ false.
     */
    public static boolean groundedMonster(Entity entity) {
        return entity instanceof Mob && entity instanceof MonsterCombatant && entity.m_6084_()
                && !entity.m_20068_();
    }

    /**
     * Only MonsterTerrainNavigation.Host instances can count as jumping.
     */
    public static boolean jumping(Entity entity) {
        return entity instanceof MonsterTerrainNavigation.Host host && host.airborneMotion();
    }

    /** Step clearance for a supported monster that is ridden, charging or able to traverse terrain. */
    public static double bodyClearance(Mob monster, double fallback) {
        // && binds tighter than ||, so the Host clause reads as Host and canTraverseTerrain inside
        // the parenthesised alternatives.
        return groundedMonster(monster) && !jumping(monster)
                && (monster.m_20096_() || supported(monster))
                && (monster.m_20160_() || charging(monster) || monster instanceof MonsterTerrainNavigation.Host host
                && host.canTraverseTerrain()) ? STEP_HEIGHT : fallback;
    }

    /** True when the body fits up to one step height higher along the movement with ground right under it. */
    public static boolean canStep(Mob monster, Vec3 horizontal) {
        if (!groundedMonster(monster) || jumping(monster) || !(monster.m_20096_() || supported(monster))) return false;
        AABB current = monster.m_20191_();
        // Rises go 0.25, 0.5 … 3.0, and 3.25 exceeds STEP_HEIGHT. The lowest rise passing all
        // three checks returns true.
        for (double rise = 0.25D; rise <= STEP_HEIGHT; rise += 0.25D) {
            AABB raised = current.m_82383_(horizontal.m_82520_(0, rise, 0));
            if (!monster.m_9236_().m_45756_(monster, raised)) continue;
            // The raised box must rest on something just below it.
            if (monster.m_9236_().m_45756_(monster, raised.m_82386_(0, -0.05, 0))) continue;
            if (monster.m_9236_().m_45756_(monster, current.m_82363_(0, rise, 0))) return true;
        }
        return false;
    }

    public static boolean charging(Entity entity) {
        if (!(entity instanceof ConfiguredCombatBody body)) return false;
        // Matching is by substring after lowercasing with Locale.ROOT, so any name containing
        // charge, rush, dash or ram counts. The five listed exact names also count, and any name
        // containing prepare or start never does. For example, charge_start is false.
        String action = body.combatAction().toLowerCase(Locale.ROOT);
        return (action.contains("charge") || action.contains("rush") || action.contains("dash")
                || action.contains("ram") || Set.of("ride_launch", "umbrella_end", "scissors_end",
                "ride_finisher_fire_again", "ride_finisher_end").contains(action))
                && !action.contains("prepare") && !action.contains("start");
    }

    public static boolean supported(Entity entity) {
        AABB current = entity.m_20191_();
        // The probe box is inset 0.02 on each horizontal side and runs from 0.08 below the box
        // bottom to 0.001 above it. Any result counts as support.
        return entity.m_9236_().m_186434_(entity, new AABB(
                current.f_82288_ + 0.02D, current.f_82289_ - 0.08D, current.f_82290_ + 0.02D,
                current.f_82291_ - 0.02D, current.f_82289_ + 0.001D, current.f_82293_ - 0.02D)).iterator().hasNext();
    }

    /** Checks for ground within a small drop under the front edge and both front corners of a charge. */
    public static boolean chargeSupported(Mob monster, Vec3 intendedMotion) {
        // A motion whose m_165925_ is under 1.0E-7 needs no check.
        if (intendedMotion.m_165925_() < 1.0E-7) return true;
        Vec3 forward = intendedMotion.m_82542_(1, 0, 1).m_82541_();
        // The front probe sits at the position plus the horizontal motion, pushed forward by half
        // of m_20205_ plus 0.3. The side offset is perpendicular in XZ at 0.35 of m_20205_.
        Vec3 front = monster.m_20182_().m_82549_(intendedMotion.m_82542_(1, 0, 1))
                .m_82549_(forward.m_82490_(monster.m_20205_() * 0.5 + 0.3));
        Vec3 side = new Vec3(forward.f_82481_, 0, -forward.f_82479_).m_82490_(monster.m_20205_() * 0.35);
        for (Vec3 point : List.of(front, front.m_82549_(side), front.m_82546_(side))) {
            // Each ray runs from STEP_HEIGHT above the probe to 3.021 below it. A miss fails. So
            // does a hit more than SMALL_DROP under m_20186_: 70 versus 66.5 gives 3.5, which
            // fails.
            BlockHitResult hit = monster.m_9236_().m_45547_(new ClipContext(point.m_82520_(0, STEP_HEIGHT, 0),
                    point.m_82520_(0, -3.021, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, monster));
            if (hit.m_6662_() != HitResult.Type.BLOCK) return false;
            if (monster.m_20186_() - hit.m_82450_().f_82480_ > SMALL_DROP) return false;
        }
        return true;
    }

    /** Adjusts a monster's own movement for stepping, ledges during charges and terrain jumps. */
    public static Vec3 prepareMove(Mob monster, MoverType type, Vec3 movement) {
        // The ride adjustment is applied for every move type before any early return.
        if (!monster.m_9236_().f_46443_) movement = RideEnvironment.movement(monster, movement);
        if (type != MoverType.SELF || monster.m_9236_().f_46443_ || !groundedMonster(monster)
                || jumping(monster) || CommonEvents.disabled(monster)) return movement;
        // Step height is set again on each qualifying move.
        monster.m_274367_(STEP_HEIGHT);
        boolean supported = monster.m_20096_() || supported(monster);
        // m_6853_(true) is passed only when neither the requested nor the current vertical motion
        // is upward.
        if (supported && movement.f_82480_ <= 0 && monster.m_20184_().f_82480_ <= 0) {
            monster.m_6853_(true);
        }
        // A charge stops horizontally instead of running off an unsupported edge.
        if (supported && movement.f_82480_ <= 0.1 && charging(monster) && !chargeSupported(monster, movement)) {
            // Clears the horizontal part of both the stored motion and the returned move, keeping
            // only downward vertical motion.
            monster.m_20334_(0, Math.min(0, monster.m_20184_().f_82480_), 0);
            return new Vec3(0, Math.min(0, movement.f_82480_), 0);
        }
        // Requires no m_20160_, horizontal motion above 1.0E-4, a traversing host and a box
        // shifted by the horizontal move that fails m_45756_. tryMotionJump runs only after all of
        // these pass.
        if (supported && movement.f_82480_ <= 0.1
                && !monster.m_20160_() && movement.m_165925_() > 1.0E-4D
                && monster instanceof MonsterTerrainNavigation.Host host && (host.canTraverseTerrain()
                && !monster.m_9236_().m_45756_(monster, monster.m_20191_()
                .m_82383_(movement.m_82542_(1, 0, 1)))
                && MonsterTerrainNavigation.tryMotionJump(monster, movement))) {
            // The started jump supplies the motion from here on.
            return Vec3.f_82478_;
        }
        return movement;
    }

    /** Moves a monster down onto ground found within a small drop below it. */
    public static void settleSmallDrop(Mob monster) {
        // Skipped for non-grounded or jumping monsters, any upward motion, m_20077_, or a body
        // already supported.
        if (!groundedMonster(monster) || jumping(monster) || monster.m_20184_().f_82480_ > 0
                || monster.m_20077_() || supported(monster)) return;
        // Deep water is left to swimming.
        if (monster.m_20072_() && !shallowWater(monster.m_9236_(), monster.m_20183_())) return;
        AABB current = monster.m_20191_();
        // The probe reaches SMALL_DROP plus 0.02 below the feet with the same 0.02 inset as
        // supported().
        AABB drop = new AABB(current.f_82288_ + 0.02, current.f_82289_ - SMALL_DROP - 0.02,
                current.f_82290_ + 0.02, current.f_82291_ - 0.02, current.f_82289_, current.f_82293_ - 0.02);
        if (monster.m_9236_().m_186434_(monster, drop).iterator().hasNext()) {
            // The body moves down by 3.021, and the following support check decides whether it
            // counts as landed.
            monster.m_6478_(MoverType.SELF, new Vec3(0, -3.021, 0));
            if (supported(monster)) {
                monster.m_6853_(true);
                // Drop the vertical momentum once landed.
                monster.m_20256_(monster.m_20184_().m_82542_(1, 0, 1));
            }
        }
    }

    /** Walks a monster through shallow water with gravity instead of swimming. */
    public static boolean landWaterTravel(Mob monster, Vec3 input) {
        if (monster.m_9236_().f_46443_ || !groundedMonster(monster) || jumping(monster)
                || !monster.m_20072_() || !shallowWater(monster.m_9236_(), monster.m_20183_())) {
            return false;
        }
        // Input is applied with m_6113_, and then gravity of 0.08 is subtracted from the vertical
        // motion.
        monster.m_19920_(monster.m_6113_(), input);
        Vec3 motion = monster.m_20184_();
        double vertical = motion.f_82480_ - 0.08;
        monster.m_6478_(MoverType.SELF, new Vec3(motion.f_82479_, vertical, motion.f_82481_));
        // Horizontal motion is damped by 0.91 and vertical by 0.98, and the vertical is zeroed
        // when f_19863_ is set. Starting from rest, the body moves −0.08 and stores −0.0784.
        monster.m_20334_(motion.f_82479_ * 0.91, monster.f_19863_ ? 0 : vertical * 0.98, motion.f_82481_ * 0.91);
        return true;
    }

    private MonsterEnvironment() {}
}
