package dev.mhr.creature.valstrax.assault;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeAim;
import dev.mhr.creature.valstrax.combat.ValstraxMeleeWindows;
import dev.mhr.creature.valstrax.combat.ValstraxMoveSelector;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxRest;
import dev.mhr.creature.valstrax.combat.ValstraxRetreatPlan;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxSpearAim;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.RideControllers;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob implements CarveTarget, RideControllers.Provider,
        CorpseBody, CombatBody, MonsterCombatant, AilmentHost, MonsterTerrainNavigation.Host,
        CreatureSoundAttachment {
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(
            ValstraxAssaultEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<CompoundTag> ACTION =
            SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
                    EntityDataSerializers.f_135042_);

    public final ValstraxRide ride = new ValstraxRide(this);
    private int groundCooldown = 20;
    private Vec3 processedRoot = Vec3.f_82478_;

    private final Deque<Integer> moveQueue = new ArrayDeque<>();
    private int rageTicks;
    private final ValstraxMoveSelector moveSelector = new ValstraxMoveSelector();
    private ValstraxDragonEnergy activeLaser;
    private Vec3 attackAim = Vec3.f_82478_;
    private int lastMove = -1;
    private int previousMove = -1;
    private boolean wingStance;
    private final ValstraxRest rest = new ValstraxRest(this);
    private boolean decisionBoundary;

    /**
     * Advances the combat retreat along the clip's horizontal root travel,
     * scaled by the stored retreat scale. Falls back to idle when the step is
     * unsafe, and at the end of the clip tries the planned follow-up attack.
     */
    private boolean tickCombatRetreat() {
        if (stage() != Stage.COMBAT_RETREAT) return false;
        CompoundTag action = f_19804_.m_135370_(ACTION);
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        Vector3f root = rig.rootTravel(activeClip(), activeSeconds(0.0f));
        Vec3 local = new Vec3(root.x, 0.0, root.z);
        // processedRoot holds the root travel already applied, so only this tick's increment is
        // moved.
        Vec3 delta = local.m_82546_(processedRoot);
        processedRoot = local;
        // transformDirection writes into root, so root no longer holds the clip travel after this
        // point.
        ValstraxAssaultRig.world(action.m_128457_("RootFrameYaw"))
                .transformDirection(root.set((float) delta.f_82479_, 0.0f,
                        (float) delta.f_82481_));
        Vec3 step = new Vec3(root.x, 0.0, root.z)
                .m_82490_(action.m_128457_("RetreatScale"));
        // Abort the retreat before moving if the next step is not safe.
        if (!ValstraxRetreatPlan.safe(this, List.of(step))) {
            change(Stage.IDLE);
            // An aborted retreat waits 10 ticks on the ground, while a finished one waits none.
            groundCooldown = 10;
            return true;
        }
        m_6478_(MoverType.SELF, step);
        // Velocity is zeroed so the root-driven step is the only motion this tick.
        m_20256_(Vec3.f_82478_);
        // Clip length is in seconds and stage age in ticks, so a 1.5 s clip ends at 30 ticks.
        if (stageAge(0.0f) >= rig.duration(activeClip()) * 20.0f) {
            LivingEntity target = m_5448_();
            int next = action.m_128451_("RetreatAttack");
            ValstraxMoves.Move move = ValstraxMoves.get(next);
            // The follow-up runs only against the same stored target, still visible and within the
            // move's range, and spear moves also need reach.
            if (groundTarget(target) && action.m_128403_("RetreatTarget")
                    && target.m_20148_().equals(action.m_128342_("RetreatTarget"))
                    && m_142582_(target) && move != null
                    && m_20270_(target) >= move.minRange()
                    && m_20270_(target) <= move.maxRange()
                    && (!ValstraxSpearAim.supports(next)
                            || ValstraxSpearAim.canReach(next,
                                    target.m_20182_().m_82546_(m_20182_()),
                                    target.m_20206_(), m_146908_()))) {
                // decisionBoundary is set only for this beginMove call and restored in finally,
                // even if beginMove throws.
                boolean prior = decisionBoundary;
                decisionBoundary = true;
                try {
                    if (beginMove(target, next)) {
                        // Move history shifts only when the follow-up actually starts.
                        moveSelector.commit(
                                ValstraxCombatRules.enragedVariant(next, rageTicks > 0));
                        previousMove = lastMove;
                        lastMove = next;
                        return true;
                    }
                } finally {
                    decisionBoundary = prior;
                }
            }
            // Reached when a check fails or beginMove refuses, so the monster idles with no ground
            // cooldown.
            change(Stage.IDLE);
            groundCooldown = 0;
        }
        return true;
    }

    private int selectMove(LivingEntity target) {
        return moveSelector.select(new ValstraxMoveSelector.Context(
                targetAngle(target), m_20270_(target), lastMove, previousMove,
                groundCooldown, rageTicks, wingStance, powered(),
                target.m_20182_().m_82546_(m_20182_()), target.m_20206_(),
                m_146908_(), () -> clear(m_20182_(), m_20182_().m_82520_(0.0, 6.0, 0.0)),
                () -> m_142582_(target)), f_19796_);
    }

    private void startMovePhase(int id, int index) {
        if (stage() == Stage.ACTION) changeContinuous(Stage.ACTION);
        else change(Stage.ACTION);
        // Moves 13, 14 and 15 snap to face a ground target on their first phase only, unless a
        // rider controls the monster.
        if (index == 0 && (id == 13 || id == 14 || id == 15)
                && groundTarget(m_5448_()) && !ride.controlled())
            face(m_5448_().m_20182_());
        // Rage or combo anger speeds moves to 1.1, but a positive angerMotionUpper caps any rate,
        // for example 1.1 with a cap of 1.05 gives 1.05.
        float rate = rageTicks <= 0 && !comboAngry() ? 1.0f : 1.1f;
        float cap = ValstraxMoves.get(id).angerMotionUpper();
        if (cap > 0.0f) rate = Math.min(rate, cap);
        // Each edit works on a copy and writes it back, so the synced value changes instead of
        // being mutated in place.
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128405_("Move", id);
        action.m_128405_("Phase", index);
        action.m_128350_("Rate", rate * StatusEngine.actionRate(this));
        f_19804_.m_135381_(ACTION, action);
        ValstraxMoves.Phase phase = movePhase();
        var rig = ValstraxAssaultRig.INSTANCE;
        action = f_19804_.m_135370_(ACTION).m_6426_();
        action.m_128473_("MeleeApproach");
        action.m_128473_("DiveGoal");
        action.m_128473_("ChargeTravel");
        action.m_128405_("ShellEventIndex", 0);
        if (m_5448_() != null && ValstraxMeleeAim.supports(id)) {
            Vec3 offset = m_5448_().m_20182_().m_82546_(m_20182_());
            ValstraxMeleeAim.Aim aim =
                    ValstraxMeleeAim.aim(id, index, offset, m_5448_().m_20206_(), m_146908_());
            if (aim != null) {
                // Yaw turns at most 5 degrees toward the aim per phase start, and body and head
                // follow it.
                m_146922_(Mth.m_14148_(m_146908_(), aim.yaw(), 5.0f));
                this.f_20883_ = m_146908_();
                f_20885_ = m_146908_();
                ValstraxMeleeWindows.Window[] windows =
                        ValstraxMeleeWindows.windows(phase.source());
                // Approach motion is stored only when the phase has no hit window or its first
                // window starts after 0.
                if (windows.length == 0 || windows[0].start() > 0.0f)
                    vector(action, "MeleeApproach", aim.approach());
            }
        }
        if (phase.source().equalsIgnoreCase("em086_05_02277_Loop")
                && m_5448_() != null) {
            Vec3 goal = m_5448_().m_20182_();
            goal.m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
            vector(action, "DiveGoal", goal);
            face(goal);
        }
        f_19804_.m_135381_(ACTION, action);
        action = f_19804_.m_135370_(ACTION).m_6426_();
        // Heading that maps the clip's source root travel into world space.
        action.m_128350_("RootFrameYaw",
                this.m_146908_() - rig.sourceHeading(phase.clip(), 0.0f, phase.mirror()));
        f_19804_.m_135381_(ACTION, action);
        // Spear validity is cleared only at the first phase so later phases keep the captured aim.
        if (index == 0) {
            action = f_19804_.m_135370_(ACTION).m_6426_();
            for (String side : new String[]{"SpearL", "SpearR"})
                action.m_128473_(side + "Valid");
            f_19804_.m_135381_(ACTION, action);
        }
        updateSpearAim();
        // Gravity is off for air phases, falling roots, or upward root travel above 0.01.
        m_20242_(phase.air() || rig.fallingRoot(phase.clip())
                || rig.verticalTravel(phase.clip(), 0.0f, false) > 0.01f);
    }

    private void updateSpearAim() {
        ValstraxMoves.Phase phase = movePhase();
        if (phase == null || !ValstraxSpearAim.supports(moveId())) return;
        // Clip frames run at 60 per second, so 0.5 s is frame 30.
        float frame = activeSeconds(0.0f) * 60.0f;
        // Aim is captured through the windup, and during the strike only until the frame passes
        // the commit frame.
        boolean capture =
                ValstraxSpearAim.windup(phase.source())
                        || ValstraxSpearAim.strike(phase.source())
                                && !(frame > ValstraxSpearAim.commit(phase.source()));
        LivingEntity target = m_5448_();
        if (!capture || target == null || !target.m_6084_()) return;
        // Spears aim at the centre of the target's bounding box.
        attackAim = target.m_20191_().m_82399_();
        CompoundTag action = f_19804_.m_135370_(ACTION).m_6426_();
        boolean second = phase.source().endsWith("02308")
                || phase.source().toLowerCase(Locale.ROOT).endsWith("02060_loop")
                || phase.source().endsWith("02312");
        ValstraxSpearAim.capture(action, phase.mirror(), second, attackAim);
        f_19804_.m_135381_(ACTION, action);
    }

    @Override
    public void beginMonsterKnockdown() {
        releaseDragonPower();
        moveQueue.clear();
        if (ride.controlled()) ride.end();
        if (activeLaser != null) {
            activeLaser.m_146870_();
            activeLaser = null;
        }
        change(m_20096_() ? Stage.DOWN : Stage.FALL_START);
        m_20242_(false);
        if (stage() == Stage.FALL_START) {
            CompoundTag animation = f_19804_.m_135370_(ACTION).m_6426_();
            animation.m_128379_("KnockdownFall", true);
            f_19804_.m_135381_(ACTION, animation);
        }
        // Upward speed is dropped while any falling speed is kept.
        m_20334_(0.0, Math.min(0.0, m_20184_().f_82480_), 0.0);
        // The ground cooldown is raised to at least 15 and never lowered here.
        groundCooldown = Math.max(groundCooldown, 15);
    }

    @Override
    public boolean receiveStatusDamage(DamageSource source,
            float amount) {
        // Status damage has no effect once the monster is dead.
        return m_6084_() && super.m_6469_(source, amount);
    }

    @Override
    public boolean canStartAilment() {
        return m_6084_() && m_20096_() && !hiddenInSky() && !ride.controlled()
                && !ride.ready() && !rest.retreating();
    }

    @Override
    public int beginAilment(StatusType type) {
        // Dragon power is released only for sleep and stun.
        if (type == StatusType.SLEEP || type == StatusType.STUN) releaseDragonPower();
        moveQueue.clear();
        m_21573_().m_26573_();
        m_20242_(false);
        if (activeLaser != null) {
            activeLaser.m_146870_();
            activeLaser = null;
        }
        change(type == StatusType.SLEEP ? Stage.SLEEP_START : Stage.DOWN);
        // Only sleep reports a start duration; other ailments return 0.
        return type == StatusType.SLEEP ? Stage.SLEEP_START.ticks : 0;
    }

    @Override
    public void tickAilment(StatusType type, int age) {
        if (stage() == Stage.SLEEP_START && stageAge(0.0f) >= Stage.SLEEP_START.ticks)
            change(Stage.SLEEP);
        if (stage() == Stage.DOWN && stageAge(0.0f) >= Stage.DOWN.ticks)
            change(Stage.DOWN_WAIT);
    }

    @Override
    public int endAilment(StatusType type) {
        change(type == StatusType.SLEEP ? Stage.WAKE : Stage.GET_UP);
        return stage().ticks;
    }

    @Override
    public void finishAilment() {
        if (m_6084_()) change(Stage.IDLE);
    }

    @Override
    public void restoreAilment(StatusType type, int age, int recoveryRemaining) {
        // While in recovery, START is moved back by the part of the recovery already spent, for
        // example duration 40 with 15 left moves it back 25 ticks.
        if (recoveryRemaining > 0) {
            int duration = endAilment(type);
            f_19804_.m_135381_(START,
                    (Long) f_19804_.m_135370_(START) - Math.max(0, duration - recoveryRemaining));
            return;
        }
        beginAilment(type);
        // START is set so stage age equals the stored age, then the tick advances to the sub-stage
        // that age reaches.
        f_19804_.m_135381_(START, m_9236_().m_46467_() - age);
        tickAilment(type, age);
    }

    @Override
    public boolean nativeKnockdownPose() {
        return groundedRecovery(stage());
    }

    @Override
    public boolean tickMonsterKnockdown() {
        // A part reaction takes precedence over the knockdown stages.
        if (partReaction()) {
            advancePartReaction();
            return nativeKnockdownPose();
        }
        m_20242_(false);
        if (stage() == Stage.FALL_LAND && stageAge(0.0f) >= stage().ticks) change(Stage.DOWN);
        boolean held = stage() == Stage.DOWN || stage() == Stage.DOWN_WAIT
                || stage() == Stage.GET_UP || stage() == Stage.FALL_START
                || stage() == Stage.FALL_TURN || stage() == Stage.FALL_LOOP
                || stage() == Stage.FALL_LAND;
        if (held) tickMove();
        // Returns false once the monster leaves the held stages or has reached IDLE.
        return held && stage() != Stage.IDLE;
    }
}
