package dev.mhr.creature.valstrax.assault;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxAttackDamage;
import dev.mhr.creature.valstrax.combat.ValstraxAttackShapes;
import dev.mhr.creature.valstrax.combat.ValstraxAttackTimeline;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoveSelector;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxRetreatPlan;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxSurface;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.RideControllers;
import dev.mhr.vfx.ground.GroundImpactEmitter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider, CorpseBody,
        CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135042_);
    public final ValstraxRide ride = new ValstraxRide(this);
    private Vec3 processedRoot = Vec3.f_82478_;
    private int rageTicks;
    private final ValstraxMoveSelector moveSelector = new ValstraxMoveSelector();
    /**
     * -1 means no strike window has started yet.
     */
    private int strikeEvent = -1;
    private boolean slamHit;
    private int lastMove = -1;
    private int previousMove = -1;
    private boolean wingStance;
    // Set while a finished turn hands over to its follow-up action.
    private boolean decisionBoundary;
    private final Set<UUID> hit = new HashSet<>();
    /**
     * Loaded once and shared by every instance.
     */
    private static final ValstraxSurface SURFACE = loadSurface();
    private AABB meleeImpactBounds;
    private final GroundImpactEmitter groundImpactEmitter = new GroundImpactEmitter();
    private long meleeImpactSequence = -1L;

    public void reviewTurn(float yawDelta, boolean combatTransition, boolean wingsOpen) {
        wingStance = wingsOpen;
        // Aims at a point 12 blocks out along the new heading. Callers must pass at least 19.9
        // degrees and keep the body grounded and unridden, or this throws.
        if (!beginGroundTurn(m_20182_().m_82549_(Vec3.m_82498_(0, m_146908_() + yawDelta).m_82490_(12)),
                false, false, combatTransition)) {
            throw new IllegalStateException("Turn preparation rejected");
        }
    }

    private boolean beginGroundTurn(Vec3 replacementGoal, boolean resumeLocomotion, boolean run,
            boolean combatTransition) {
        return beginGroundTurn(replacementGoal, resumeLocomotion, run, combatTransition, false);
    }

    private boolean beginGroundTurn(Vec3 replacementGoal, boolean resumeLocomotion, boolean run,
            boolean combatTransition, boolean mounted) {
        // A mounted turn skips the rider checks, since the rider is the one asking for it.
        if (!available() || flying()
                || !mounted && (ride.controlled() || ride.ready())) {
            return false;
        }
        Vec3 toward = replacementGoal.m_82546_(m_20182_());
        // Gives yaw in Minecraft's convention, where 0 faces +Z and 90 faces -X.
        float desired = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        float yawDelta = Mth.m_14177_(desired - m_146908_());
        // Turns under 19.9 degrees are refused, so the caller moves without a turn clip. The
        // wrapped delta lies in [-180, 180], so facing -170 with a goal at 170 gives -20, which
        // does turn.
        if (Math.abs(yawDelta) < 19.9F) {
            return false;
        }
        ValstraxLocomotion.Turn turn = ValstraxLocomotion.turn(yawDelta, wingStance, combatTransition);
        float turnStart = m_146908_();
        change(Stage.TURN);
        // Edits a copy and writes it back, so the change goes through the synced entry.
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128359_("LocomotionClip", turn.clip());
        action.m_128379_("LocomotionMirror", turn.mirror());
        action.m_128359_("TurnLower", turn.lower());
        action.m_128350_("TurnWeight", turn.weight());
        action.m_128350_("TurnStart", turnStart);
        action.m_128350_("TurnDelta", yawDelta);
        action.m_128379_("TurnResume", resumeLocomotion);
        action.m_128379_("LocomotionRun", run);
        vector(action, "LocomotionGoal", replacementGoal);
        f_19804_.m_135381_(ACTION, action);
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
        return true;
    }

    private void beginLocomotion(Vec3 replacementGoal, boolean run) {
        if (beginGroundTurn(replacementGoal, true, run)) {
            return;
        }
        change(Stage.MOVE_START);
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128359_("LocomotionClip",
                run ? wingStance ? "em086_05_00186" : "em086_05_00059" : "em086_05_00043");
        action.m_128379_("LocomotionRun", run);
        action.m_128379_("LocomotionMirror", false);
        vector(action, "LocomotionGoal", replacementGoal);
        action.m_128350_("RootFrameYaw", m_146908_());
        f_19804_.m_135381_(ACTION, action);
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    public boolean beginGroundStop() {
        if ((stage() != Stage.RUN && stage() != Stage.WALK) || flying()
                || ride.controlled() || ride.ready()) {
            return false;
        }
        boolean walk = stage() == Stage.WALK;
        float heading = m_146908_();
        change(Stage.MOVE_STOP);
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        String clip = walk ? "em086_05_00003_Loop" : "em086_05_00073";
        // A walk stop adds no root travel, so its goal is the current position. A run stop's goal
        // is the clip's full root travel turned to the current heading.
        Vector3f source = walk ? new Vector3f() : rig.rootTravel(clip, rig.duration(clip));
        ValstraxAssaultRig.world(heading).transformDirection(source);
        CompoundTag state = f_19804_.m_135370_(ACTION).m_6426_();
        state.m_128359_("LocomotionClip", clip);
        state.m_128379_("LocomotionWalkStop", walk);
        // Length in ticks: 8 for walking, otherwise clip seconds times 20, so 1.5 s gives 30.
        state.m_128350_("LocomotionStopTicks", walk ? 8.0F : rig.duration(clip) * 20.0F);
        state.m_128379_("LocomotionMirror", false);
        state.m_128379_("TurnResume", false);
        state.m_128379_("LocomotionRun", false);
        state.m_128350_("RootFrameYaw", heading);
        vector(state, "LocomotionGoal", m_20182_().m_82520_(source.x, source.y, source.z));
        f_19804_.m_135381_(ACTION, state);
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
        return true;
    }

    public boolean walkStopping() {
        return stage() == Stage.MOVE_STOP
                && f_19804_.m_135370_(ACTION).m_128471_("LocomotionWalkStop");
    }

    private boolean tickLocomotion() {
        if (!nativeLocomotionPhase()) {
            return false;
        }
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        CompoundTag state = f_19804_.m_135370_(ACTION);
        float seconds = activeSeconds(0);
        if (stage() == Stage.TURN) {
            ValstraxLocomotion.Turn turn = ValstraxLocomotion.read(state);
            // Progress is clamped to 0..1. Without stored turn data, the clip's own progress is
            // used.
            float t = turn == null ? ValstraxLocomotion.progress(activeClip(), seconds, mirrored())
                    : Math.max(0, Math.min(1, turn.heading(seconds) / turn.angle()));
            m_146922_(state.m_128457_("TurnStart") + state.m_128457_("TurnDelta") * t);
            f_20883_ = m_146908_();
            f_20885_ = m_146908_();
        } else if (!walkStopping()) {
            Vector3f source = rig.rootTravel(activeClip(), seconds);
            Vec3 locomotionOffset = new Vec3(source.x, source.y, source.z);
            // Root travel is cumulative over the clip, so only the change since last tick is
            // applied.
            Vec3 stepOffset = locomotionOffset.m_82546_(processedRoot);
            processedRoot = locomotionOffset;
            ValstraxAssaultRig.world(state.m_128457_("RootFrameYaw"))
                    .transformDirection(source.set((float) stepOffset.f_82479_,
                            (float) stepOffset.f_82480_, (float) stepOffset.f_82481_));
            Vec3 travel = new Vec3(source.x, source.y, source.z);
            double remaining = vector(state, "LocomotionGoal").m_82546_(m_20182_()).m_165924_();
            // Clamp the start step to the remaining horizontal distance so it does not pass the goal.
            if (stage() == Stage.MOVE_START && travel.m_165924_() > remaining) {
                // Scales the step down to the distance left. A step of 0.6 with 0.4 remaining
                // scales by 0.667. The 0.001 floor avoids dividing by zero.
                travel = travel.m_82490_(remaining / Math.max(0.001, travel.m_165924_()));
            }
            m_6478_(MoverType.SELF, travel);
            m_20334_(0, m_20184_().f_82480_, 0);
        }
        ValstraxLocomotion.Turn turn = stage() == Stage.TURN
                ? ValstraxLocomotion.read(state) : null;
        float duration = stage() == Stage.MOVE_STOP && state.m_128441_("LocomotionStopTicks")
                ? state.m_128457_("LocomotionStopTicks")
                : (turn == null ? rig.duration(activeClip()) : turn.duration()) * 20.0F;
        // Snaps to the exact end yaw so interpolation error does not build up between turns.
        if (stageAge(0) >= duration) {
            boolean resume = state.m_128471_("TurnResume");
            boolean run = state.m_128471_("LocomotionRun");
            Vec3 replacementGoal = vector(state, "LocomotionGoal");
            if (stage() == Stage.TURN) {
                m_146922_(state.m_128457_("TurnStart") + state.m_128457_("TurnDelta"));
                f_20883_ = m_146908_();
                f_20885_ = m_146908_();
                // Marks the handover only while the follow-up is chosen. The finally clears it
                // even if that throws.
                decisionBoundary = true;
                try {
                    if (state.m_128471_("SpacingEntry")) {
                        LivingEntity target = m_5448_();
                        // Retreats only if the current target is still the one recorded when the
                        // turn began. Otherwise the body goes idle.
                        ValstraxRetreatPlan.Plan plan = groundTarget(target)
                                && state.m_128403_("RetreatTarget")
                                && target.m_20148_().equals(state.m_128342_("RetreatTarget"))
                                        ? ValstraxRetreatPlan.choose(this, target,
                                                state.m_128451_("RetreatAttack"))
                                        : null;
                        if (plan != null) {
                            startPlannedRetreat(target, plan);
                        } else {
                            change(Stage.IDLE);
                        }
                    } else if (state.m_128441_("TurnAttack")) {
                        LivingEntity target = m_5448_();
                        int move = state.m_128451_("TurnAttack");
                        if (groundTarget(target) && state.m_128403_("TurnAttackTarget")
                                && target.m_20148_().equals(state.m_128342_("TurnAttackTarget"))
                                && beginMove(target, move)) {
                            // Records the enraged variant actually used, then shifts the move
                            // history by one.
                            moveSelector.commit(ValstraxCombatRules.enragedVariant(move, rageTicks > 0));
                            previousMove = lastMove;
                            lastMove = move;
                        } else {
                            change(Stage.IDLE);
                        }
                    } else if (resume) {
                        beginLocomotion(replacementGoal, run);
                    } else {
                        finishGroundAction();
                    }
                } finally {
                    decisionBoundary = false;
                }
            } else if (stage() == Stage.MOVE_START) {
                if (run) {
                    // Running drops the wing stance, so later run clips pick the non-wing variant.
                    wingStance = false;
                }
                change(run ? Stage.RUN : Stage.WALK);
                m_21573_().m_26519_(replacementGoal.f_82479_,
                        replacementGoal.f_82480_, replacementGoal.f_82481_, run ? 1.65 : 0.75);
            } else {
                finishGroundAction();
            }
        }
        return true;
    }

    private void seekShore() {
        // Pushes up 0.09 each tick while in deep water, and looks for shore only every 20 ticks.
        if (shallowWaterSteps()) {
            return;
        }
        m_20256_(m_20184_().m_82520_(0, 0.09, 0));
        if (f_19797_ % 20 != 0) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            // Samples 20 spots within ±12 horizontally and -2..+4 vertically. It stops at the
            // first loaded, fluid-free spot with a solid block below, air at it and above, and an
            // accepted path.
            BlockPos p = m_20183_().m_7918_(f_19796_.m_188503_(25) - 12,
                    f_19796_.m_188503_(7) - 2, f_19796_.m_188503_(25) - 12);
            if (m_9236_().m_46805_(p) && m_9236_().m_6425_(p).m_76178_()
                    && m_9236_().m_8055_(p.m_7495_()).m_60804_(m_9236_(), p.m_7495_())
                    && m_9236_().m_8055_(p).m_60795_()
                    && m_9236_().m_8055_(p.m_7494_()).m_60795_()
                    && m_21573_().m_26519_(p.m_123341_() + .5, p.m_123342_(),
                            p.m_123343_() + .5, 1.2)) {
                break;
            }
        }
    }

    private void tickMeleeWindows(String clip, boolean mirror, boolean ground) {
        // Clip time is handled in 60-per-second frames, comparing this tick's sample with the last
        // one.
        float frame = activeSeconds(0) * 60.0F;
        float previous = activeSeconds(-1) * 60.0F;
        ValstraxMoves.Phase phase = movePhase();
        float duration = ValstraxAssaultRig.INSTANCE.duration(activeClip()) * 60.0F;
        // Keeps the fractions below finite when the frame did not advance.
        float sampledFrames = Math.max(0.0001F, frame - previous);
        boolean loop = phase != null && phase.loop() && duration > 0;
        // Looping phases can cross a cycle boundary within one tick, so every cycle spanned is
        // scanned. With duration 90, previous 85 and frame 95, cycles 0 and 1 are both checked.
        int firstCycle = loop ? (int) Math.floor(previous / duration) : 0;
        int lastCycle = loop ? (int) Math.floor(frame / duration) : 0;
        for (int cycle = firstCycle; cycle <= lastCycle; cycle++) {
            for (ValstraxMeleeWindows.Window w : ValstraxMeleeWindows.windows(clip)) {
                float start = w.start() + (loop ? cycle * duration : 0);
                float end = w.end() + (loop ? cycle * duration : 0);
                // Skips windows that do not overlap the sampled span from previous to frame.
                if (frame < start || previous > end) {
                    continue;
                }
                // The hit set clears only when the slot changes. A window that repeats with the
                // same slot in the next loop cycle keeps it, so each target is struck once per
                // slot.
                if (strikeEvent != w.slot()) {
                    hit.clear();
                    strikeEvent = w.slot();
                    meleeImpactBounds = null;
                    meleeImpactSequence = -1L;
                    groundImpactEmitter.reset();
                }
                // Mirrored clips swap the left and right part bits.
                int mask = mirror ? ValstraxMeleeWindows.mirror(w.mask()) : w.mask();
                // first and last place the window inside this tick's sample, from -1 (previous) to
                // 0 (current). Start 100, previous 98 and frame 104 give first = -4/6, about
                // -0.667.
                float first = Math.max(-1, (start - frame) / sampledFrames);
                float last = Math.min(0, (end - frame) / sampledFrames);
                slamHit = ValstraxAttackTimeline.doublePunch(clip) && w.slot() == 1;
                float amount = ValstraxAttackDamage.melee(w, powered(), ride.controlled())
                        * (rageTicks > 0 ? 1.15F : 1);
                groundStrikeMask(mask, amount, first, last, w.attack());
                if (ground) {
                    meleeGroundImpact(mask, first, last);
                }
            }
        }
    }

    private void groundStrike(int part, float amount) {
        // Sets a single part bit, so part must be within 0..31.
        groundStrikeMask(1 << part, amount);
    }

    private float strikeYaw(float partialTick) {
        float yaw = m_146908_();
        // During an action, strike yaw follows the clip's own heading relative to the yaw the
        // action started from.
        if (stage() == Stage.ACTION) {
            ValstraxMoves.Phase phase = movePhase();
            CompoundTag state = f_19804_.m_135370_(ACTION);
            yaw = state.m_128457_("RootFrameYaw") + ValstraxAssaultRig.INSTANCE.sourceHeading(
                    phase.clip(), activeSeconds(partialTick), phase.mirror());
        } else {
            // A factor of partialTick + 1 gives the current yaw at 0 and runs past it for larger
            // values.
            yaw = Mth.m_14189_(partialTick + 1, f_19859_, m_146908_());
        }
        return yaw;
    }

    private ValstraxSurface.Pose strikePose(float partialTick, IntPredicate parts) {
        return SURFACE.pose(poseMatrices(partialTick), ValstraxAssaultRig.world(strikeYaw(partialTick)),
                bone -> visibleBone(bone) && parts.test(SURFACE.bone(bone).part()));
    }

    private List<CombatVolume> nativeStrikeVolumes(float partialTick, String attack, int mask) {
        return ValstraxAttackShapes.volumes(poseMatrices(partialTick),
                ValstraxAssaultRig.world(strikeYaw(partialTick)), Vec3.f_82478_, attack, mask, powered());
    }

    private void groundStrikeMask(int mask, float amount) {
        // -1 to 0 covers the whole tick.
        groundStrikeMask(mask, amount, -1, 0);
    }

    private void groundStrikeMask(int mask, float amount, float first, float last) {
        groundStrikeMask(mask, amount, first, last, null);
    }

}
