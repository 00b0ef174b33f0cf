package dev.mhr.creature.valstrax.assault;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.MonsterCombatant;
import dev.mhr.combat.status.AilmentHost;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.valstrax.combat.ValstraxAttackDamage;
import dev.mhr.creature.valstrax.combat.ValstraxAttackTimeline;
import dev.mhr.creature.valstrax.combat.ValstraxCombatRules;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxLaserAnchor;
import dev.mhr.creature.valstrax.combat.ValstraxMoveSelector;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.creature.valstrax.combat.ValstraxProjectileAim;
import dev.mhr.creature.valstrax.combat.ValstraxRest;
import dev.mhr.creature.valstrax.combat.ValstraxRide;
import dev.mhr.creature.valstrax.combat.ValstraxShellTimeline;
import dev.mhr.creature.valstrax.combat.ValstraxWingSlap;
import dev.mhr.entity.ai.MonsterTerrainNavigation;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.RideControllers;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ValstraxAssaultEntity extends PathfinderMob
        implements CarveTarget, RideControllers.Provider, CorpseBody, CombatBody, MonsterCombatant,
        AilmentHost, MonsterTerrainNavigation.Host, CreatureSoundAttachment {
    private static final EntityDataAccessor<Float> LOCO_CLOCK = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> LOCO_RATE = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135029_);
    private Vec3 locomotionPrevious;
    private final ValstraxLocomotionClock clientLocomotionClock = new ValstraxLocomotionClock();
    private static final EntityDataAccessor<CompoundTag> ACTION = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> POWERED = SynchedEntityData.m_135353_(ValstraxAssaultEntity.class,
            EntityDataSerializers.f_135035_);
    public final ValstraxRide ride = new ValstraxRide(this);
    private UUID targetId;
    private long nextAssault;
    private boolean halfHealthAssaultPending;
    private boolean halfHealthAssaultUsed;
    private int groundCooldown = 20;
    private int repositionTicks;
    private int evadeCooldown;
    private int crowdedTicks;
    private Vec3 processedRoot = Vec3.f_82478_;
    private Vec3 groundStep = Vec3.f_82478_;
    private int moveUses;
    private int intakeCooldown = 800;
    private int rageTicks;
    private final ValstraxMoveSelector moveSelector = new ValstraxMoveSelector();
    private Vec3 attackAim = Vec3.f_82478_;
    private int lastMove = -1;
    private int previousMove = -1;
    private int ecologyIdle;
    private int ecologyMoveWait = 80;
    private int locomotionStoppedTicks;
    private boolean wingStance;
    private final ValstraxRest rest = new ValstraxRest(this);
    private int roarCooldown;
    private int stanceUses;
    private boolean decisionBoundary;
    private boolean combatEngaged;
    private boolean roarPending;

    public Vec3 laserDirection(float partialTick) {
        Vector3f local = laserFrame(partialTick).direction();
        ValstraxAssaultRig.world(laserYaw(partialTick)).transformDirection(local).normalize();
        return new Vec3(local.x, local.y, local.z);
    }

    private float laserYaw(float partialTick) {
        // Only the client interpolates yaw by partial tick; the server uses the current yaw.
        return m_9236_().f_46443_ ? Mth.m_14189_(partialTick, f_19859_, m_146908_()) : m_146908_();
    }

    private ValstraxLaserAnchor.Frame laserFrame(float partialTick) {
        Matrix4f world = poseMatrices(partialTick)[ValstraxAssaultRig.INSTANCE.boneIndex("EM_Laser")];
        // The origin is 8 units along the bone's -Z axis, and the beam points down that same -Z
        // axis.
        Vector3f origin = world.transformPosition(new Vector3f(0.0F, 0.0F, -8.0F));
        Vector3f direction = world.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        return new ValstraxLaserAnchor.Frame(origin, direction);
    }

    public Vec3 laserAim() {
        return attackAim;
    }

    public Vec3 energyNozzle(boolean left, int index) {
        // Builds the rig name, e.g. left with index 4 gives "L_Jet_04". A name the rig does not
        // list throws below.
        String name = (left ? "L_Jet_" : "R_Jet_") + String.format(Locale.ROOT, "%02d", index);
        for (ValstraxAssaultRig.Nozzle nozzle : ValstraxAssaultRig.INSTANCE.nozzles()) {
            if (nozzle.name().equals(name)) {
                Vector3f local = new Vector3f(nozzle.origin());
                poseMatrices(0.0F)[nozzle.bone()].transformPosition(local);
                ValstraxAssaultRig.world(m_146908_()).transformPosition(local);
                return geometryOrigin(0.0F).m_82520_(local.x, local.y, local.z);
            }
        }
        throw new IllegalStateException("Missing projectile nozzle " + name);
    }

    /**
     * Casts from 3 blocks above down to 9 below. On a miss the point is returned unchanged; on a
     * hit it sits 0.08 above the surface.
     */
    private Vec3 sourceFloor(Vec3 ahead) {
        BlockHitResult floor = m_9236_().m_45547_(new ClipContext(
                ahead.m_82520_(0.0, 3.0, 0.0), ahead.m_82520_(0.0, -9.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return floor.m_6662_() == HitResult.Type.MISS
                ? ahead : floor.m_82450_().m_82520_(0.0, 0.08, 0.0);
    }

    private void releaseSecondary(ValstraxMoves.Phase phase) {
        String source = phase.source().toLowerCase(Locale.ROOT);
        boolean punch = ValstraxAttackTimeline.doublePunch(source);
        if (punch) {
            for (ValstraxWingSlap.Ray ray : ValstraxWingSlap.rays(this)) {
                ValstraxDragonEnergy.burst(this, sourceFloor(ray.origin()),
                        ray.direction().m_82542_(1.0, 0.0, 1.0).m_82541_(), 2.0, 15.0, 1.0F,
                        ValstraxAttackDamage.shell(9), 46, false, "0310");
            }
            return;
        }
        boolean strike = source.endsWith("02278") || source.endsWith("02279");
        Vec3 origin = sourceFloor(strike ? m_20182_() : energyNozzle(phase.mirror(), 4));
        Vec3 forward = m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        ValstraxDragonEnergy.burst(this, origin, forward, strike ? 5.0D : 2.5D, 0.0D,
                strike ? 1.35F : 0.7F, ValstraxAttackDamage.shell(strike ? 15 : 7),
                strike ? 20 : 40, false, "0100");
    }

    private void releaseSourceShells(ValstraxMoves.Phase phase, float frame) {
        ValstraxShellTimeline.Event[] events = ValstraxShellTimeline.events(phase.source());
        CompoundTag state = f_19804_.m_135370_(ACTION);
        int index = state.m_128451_("ShellEventIndex");
        int first = index;
        // Events are consumed in frame order, and the cursor is kept in the synced action tag so
        // each event fires only once across ticks. An event with a delay is still consumed while
        // not powered; it is skipped, not held back for later.
        while (index < events.length && events[index].frame() <= frame) {
            ValstraxShellTimeline.Event event = events[index++];
            if (event.delay() > 0 && !powered()) {
                continue;
            }
            if (event.joint() != null) {
                // A mirrored phase swaps sides: an "L_" joint fires from the right nozzles and an
                // "R_" joint from the left.
                boolean left = event.joint().startsWith("L_") ^ phase.mirror();
                // The nozzle number is the text after the last underscore, e.g. "L_Jet_04" gives
                // 4.
                int nozzle = Integer.parseInt(event.joint().substring(event.joint().lastIndexOf('_') + 1));
                Vec3 origin = energyNozzle(left, nozzle);
                boolean high = event.shell().endsWith("Up");
                Vec3 aim = projectileAim(origin, high);
                LivingEntity target = m_5448_();
                if (groundTarget(target)) {
                    aim = aim.m_82549_(ValstraxProjectileAim.spread(
                            event.tx(), event.ty(), event.tz(), m_146908_(), target));
                }
                if (event.shell().endsWith("Up")) {
                    ValstraxDragonEnergy.fireUp(this, origin, aim, ValstraxAttackDamage.combat(event.attack()), powered());
                } else {
                    ValstraxDragonEnergy.fire(this, origin, aim, ValstraxAttackDamage.combat(event.attack()), powered());
                }
                continue;
            }
            // The source offset is rotated by the body yaw and scaled into world units. A mirrored
            // phase negates x, so the offset lands on the other side.
            double from = Math.toRadians(m_146908_());
            double scale = ValstraxScale.SOURCE_TO_WORLD;
            double side = phase.mirror() ? -event.x() : event.x();
            Vec3 origin = m_20182_().m_82520_(
                    (side * Math.cos(from) - event.z() * Math.sin(from)) * scale,
                    event.y() * scale,
                    (side * Math.sin(from) + event.z() * Math.cos(from)) * scale);
            origin = sourceFloor(origin);
            ValstraxDragonEnergy.burst(this, origin, m_20154_(), event.radius(), 0.0D,
                    (float) (event.radius() / 4.0D), ValstraxAttackDamage.combat(event.attack()),
                    event.delay(), event.launch());
        }
        // The action tag is written back only when the cursor moved, so ticks with no new event
        // leave the synced value untouched.
        if (index != first) {
            CompoundTag next = f_19804_.m_135370_(ACTION).m_6426_();
            next.m_128405_("ShellEventIndex", index);
            f_19804_.m_135381_(ACTION, next);
        }
    }

    private void releaseDragonEnergy(ValstraxMoves.Phase phase) {
        int attack = moveId();
        if (ValstraxShellTimeline.known(phase.source())) {
            // An infinite frame flushes every event left after the cursor in one call.
            releaseSourceShells(phase, Float.POSITIVE_INFINITY);
            return;
        }
        if ("beam".equals(phase.effect())) {
            ValstraxDragonEnergy.beam(this, energyNozzle(phase.mirror(), 4), attackAim, ValstraxAttackDamage.phase(phase));
            return;
        }
        // Each side fires three shots, from nozzles 2, 4 and 6 (4 + row * 2). The outer two are
        // pushed 0.3 sideways along the axis at right angles to the aim and world up.
        for (boolean left : new boolean[]{false, true}) {
            Vec3 base = energyNozzle(left, 4);
            // Move 63 fires upward shots and aims them with the high arc.
            Vec3 aim = projectileAim(base, attack == 63);
            Vec3 across = aim.m_82546_(base).m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
            for (int row = -1; row <= 1; row++) {
                Vec3 origin = energyNozzle(left, 4 + row * 2);
                Vec3 shot = projectileAim(origin, attack == 63).m_82549_(across.m_82490_(row * 0.3));
                if (attack == 63) {
                    ValstraxDragonEnergy.fireUp(this, origin, shot, ValstraxAttackDamage.phase(phase), powered());
                } else {
                    ValstraxDragonEnergy.fire(this, origin, shot, ValstraxAttackDamage.phase(phase), powered());
                }
            }
        }
    }

    /**
     * Order matters: retreat and locomotion stages take the tick first, then arrival, the running
     * move, rest, and only then new decisions.
     */
    private boolean tickGround() {
        if (tickCombatRetreat()) {
            return true;
        }
        if (tickLocomotion()) {
            return true;
        }
        if (!m_21525_() && !ride.controlled() && (stage() == Stage.WALK || stage() == Stage.RUN)) {
            LivingEntity chased = m_5448_();
            // Arrived means the path is done, or running with the chased target within 26 blocks
            // (676 = 26²) and in view.
            boolean arrived = m_21573_().m_26571_()
                    || stage() == Stage.RUN && chased != null && m_20280_(chased) <= 676.0D && m_142582_(chased);
            locomotionStoppedTicks = arrived ? locomotionStoppedTicks + 1 : 0;
            if (arrived) {
                // Arrival must hold for 4 ticks in a row before stopping. Waiting ticks still end
                // here so no other action starts meanwhile.
                if (locomotionStoppedTicks >= 4) {
                    beginGroundStop();
                }
                return true;
            }
        }
        if (tickMove()) {
            return true;
        }
        if (m_21525_() && available()) {
            m_21573_().m_26573_();
            return true;
        }
        if (!ride.controlled() && !ride.ready() && rest.tick()) {
            return true;
        }
        if (!available() && !groundAttack(stage())) {
            return false;
        }
        LivingEntity victim = m_5448_();
        if (!groundTarget(victim)) {
            victim = victim();
        }
        if (groundAttack(stage())) {
            Stage action = stage();
            float age = stageAge(0.0F);
            // Root motion: processedRoot keeps the last sampled clip translation, so only the
            // delta since the previous tick is applied, turned into world space by the yaw.
            Vector3f sourceTravel = ValstraxAssaultRig.INSTANCE.rootTravel(
                    action.clip, clipSeconds(action, age));
            Vec3 source = new Vec3(sourceTravel.x, sourceTravel.y, sourceTravel.z);
            Vec3 sourceStep = source.m_82546_(processedRoot);
            processedRoot = source;
            ValstraxAssaultRig.world(m_146908_()).transformDirection(sourceTravel.set(
                    (float) sourceStep.f_82479_, (float) sourceStep.f_82480_, (float) sourceStep.f_82481_));
            Vec3 step = new Vec3(sourceTravel.x, sourceTravel.y, sourceTravel.z);
            Vec3 before = m_20182_();
            m_6478_(MoverType.SELF, step);
            // groundStep records the distance actually moved after collision, which can be less
            // than the clip asked for.
            groundStep = m_20182_().m_82546_(before);
            // Horizontal velocity is cleared so root motion alone moves the body; vertical
            // velocity is kept for gravity.
            m_20334_(0.0, m_20184_().f_82480_, 0.0);
            float progress = age / action.ticks;
            if (action == Stage.BITE || action == Stage.PUNCH || action == Stage.PUNCH_WING) {
                tickMeleeWindows(sourceSoundMotion(), false, action == Stage.PUNCH_WING);
            }
            if (age >= action.ticks) {
                // Start clips chain into their attack and PUNCH into PUNCH_WING. Any other action
                // ends in idle with an 18 to 37 tick cooldown.
                switch (action) {
                    case BITE_START -> change(Stage.BITE);
                    case PUNCH_START -> change(Stage.PUNCH);
                    case PUNCH -> change(Stage.PUNCH_WING);
                    default -> {
                        change(Stage.IDLE);
                        groundCooldown = 18 + f_19796_.m_188503_(20);
                    }
                }
            }
            return true;
        }
        if (groundCooldown > 0) {
            groundCooldown--;
        }
        if (!groundTarget(victim)) {
            m_6710_(null);
            targetId = null;
            ecologyIdle++;
            // After 200 ticks without a target, combat state and any pending roar are dropped.
            if (ecologyIdle >= 200) {
                combatEngaged = false;
                roarPending = false;
            }
            if (m_20072_() && !shallowWaterSteps()) {
                seekShore();
            } else if (stage() == Stage.IDLE && m_21573_().m_26571_()) {
                if (--ecologyMoveWait <= 0) {
                    // Wanders again after 80 to 140 ticks, to a random spot within 12 blocks
                    // horizontally and 5 vertically.
                    ecologyMoveWait = 80 + f_19796_.m_188503_(61);
                    Vec3 pos = DefaultRandomPos.m_148403_(this, 12, 5);
                    if (pos != null) {
                        m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.75D);
                    }
                }
            }
            if (m_21573_().m_26571_()) {
                if ((stage() == Stage.WALK || stage() == Stage.RUN) && beginGroundStop()) {
                    return true;
                }
            } else if (stage() == Stage.IDLE) {
                changeWalk();
            }
            return true;
        }
        ecologyIdle = 0;
        m_6710_(victim);
        targetId = victim.m_20148_();
        double distSq = m_20280_(victim);
        engageCombat();
        // The half-health assault runs once; both flags change only when it actually starts.
        if (halfHealthAssaultPending && m_20096_() && beginCombatAssault(victim, true)) {
            halfHealthAssaultPending = false;
            halfHealthAssaultUsed = true;
            return true;
        }
        if (roarPending && roarCooldown == 0 && m_20096_()) {
            roarPending = false;
            roarCooldown = 700;
            face(victim.m_20182_());
            change(Stage.ROAR);
            return true;
        }
        if (repositionTicks > 0) {
            // Repositioning ends on timeout, at 14 blocks (196) or when the path is done; until
            // then it holds the tick.
            if (--repositionTicks <= 0 || distSq >= 196.0D || m_21573_().m_26571_()) {
                repositionTicks = 0;
                m_21573_().m_26573_();
                if (stage() == Stage.WALK || stage() == Stage.RUN) {
                    change(Stage.IDLE);
                }
            } else {
                return true;
            }
        }
        // Intake begins a new power cycle: move count reset, cooldown rearmed and POWERED cleared.
        if (!powered() && intakeCooldown == 0 && m_20096_()) {
            moveUses = 0;
            intakeCooldown = 800;
            f_19804_.m_135381_(POWERED, false);
            change(Stage.INTAKE_START);
            return true;
        }
        if (groundCooldown == 0 && m_20096_()) {
            // Evading needs either 12 crowded ticks or the target within 7 blocks (49) and
            // pressing.
            if (evadeCooldown == 0
                    && (crowdedTicks >= 12
                    || distSq < 49.0D && underPressure(victim))) {
                if (openDistance(victim)) {
                    return true;
                }
                // Wing stance dodges with move 2; otherwise a target more than 80 degrees off
                // gives move 24, else move 11.
                int dodge = wingStance ? 2
                        : Math.abs(targetAngle(victim)) > 80.0F ? 24 : 11;
                if (beginMove(victim, dodge)) {
                    evadeCooldown = 60;
                    previousMove = lastMove;
                    lastMove = dodge;
                    return true;
                }
            }
            // After 3 stance uses the stance switches once the target is 8 blocks away (64) or
            // controlled.
            if (stanceUses >= 3
                    && (distSq >= 64.0D || targetControlled(victim))) {
                change(wingStance ? Stage.MODE_RO : Stage.MODE_WI);
                return true;
            }
            // A scheduled assault needs rage and the target beyond 18 blocks (324).
            if (m_9236_().m_46467_() >= nextAssault && rageTicks > 0
                    && distSq > 324.0D && beginCombatAssault(victim)) {
                return true;
            }
            int move = selectMove(victim);
            if (beginAttackTurn(victim, move)) {
                return true;
            }
            if (move >= 0 && beginMove(victim, move)) {
                // The enraged variant is what gets committed, so move history follows the rage
                // state.
                moveSelector.commit(ValstraxCombatRules.enragedVariant(move, rageTicks > 0));
                previousMove = lastMove;
                lastMove = move;
                return true;
            }
        }
        // Beyond the follow range squared, the target is dropped and the entity goes idle.
        if (distSq > m_21133_(Attributes.f_22277_) * m_21133_(Attributes.f_22277_)) {
            m_6710_(null);
            targetId = null;
            change(Stage.IDLE);
            return true;
        }
        if (m_20072_() && !shallowWaterSteps()) {
            seekShore();
            return true;
        }
        // Chases when beyond 26 blocks, or beyond 10 blocks without line of sight. The path is
        // refreshed every 10 ticks, not every tick.
        if (distSq > 676.0D || distSq > 100.0D && !m_142582_(victim)) {
            if (stage() != Stage.RUN) {
                beginLocomotion(victim.m_20182_(), true);
                return true;
            }
            if (f_19797_ % 10 == 0) {
                m_21573_().m_5624_(victim, 1.65);
            }
            Vec3 velocity = m_20184_();
            if (velocity.m_165925_() > 0.001D) {
                face(m_20182_().m_82549_(velocity));
            }
            return true;
        }
        m_21573_().m_26573_();
        if ((stage() == Stage.WALK || stage() == Stage.RUN) && beginGroundStop()) {
            return true;
        }
        if (Math.abs(targetAngle(victim)) >= 20.0F
                && beginGroundTurn(victim.m_20182_(), false, false)) {
            return true;
        }
        // Close attacks only: ground cooldown spent, on ground and within 10 blocks.
        if (groundCooldown != 0 || !m_20096_() || distSq >= 100.0D) {
            return true;
        }
        if (evadeCooldown == 0 && openDistance(victim)) {
            return true;
        }
        groundCooldown = 10;
        return true;
    }

    /**
     * Picks what follows a finished ground action: an evade, the intake, a roar,
     * a turned or direct attack, or moving toward the target. Without a usable
     * grounded target the entity returns to idle.
     */
    private void finishGroundAction() {
        LivingEntity victim = m_5448_();
        if (m_21525_() || ride.controlled() || ride.ready()
                || !groundTarget(victim) || !m_20096_()) {
            change(Stage.IDLE);
            return;
        }
        // The previous boundary flag is restored in finally, so nested decisions and early returns
        // leave it as it was.
        boolean outerDecision = decisionBoundary;
        decisionBoundary = true;
        // Clears the cooldown so a follow-up can start in this same tick.
        groundCooldown = 0;
        try {
            if (evadeCooldown == 0
                    && (crowdedTicks >= 12
                    || m_20280_(victim) < 49.0D && underPressure(victim))
                    && openDistance(victim)) {
                return;
            }
            if (!powered() && intakeCooldown == 0) {
                intakeCooldown = 800;
                moveUses = 0;
                change(Stage.INTAKE_START);
                return;
            }
            if (roarPending) {
                roarPending = false;
                change(Stage.ROAR);
                return;
            }
            int move = selectMove(victim);
            if (beginAttackTurn(victim, move)) {
                return;
            }
            if (move >= 0 && beginMove(victim, move)) {
                moveSelector.commit(ValstraxCombatRules.enragedVariant(move, rageTicks > 0));
                previousMove = lastMove;
                lastMove = move;
                return;
            }
            // Walks when within 10 blocks and runs when farther.
            beginLocomotion(victim.m_20182_(), m_20280_(victim) > 100.0D);
        } finally {
            decisionBoundary = outerDecision;
        }
    }

    /**
     * Moves that start without the generic pre-attack turn.
     */
    private static boolean directionalEntry(int move) {
        // These moves either take their own direction or are called as dodges, so no generic turn
        // is started before them.
        return move == 24 || move == 72 || move == 34 || move == 35 || (move >= 4 && move <= 7);
    }

    /**
     * Turns toward the target before an ordinary attack and stores the pending
     * move and its target in the synced action data.
     */
    public boolean beginAttackTurn(LivingEntity victim, int move) {
        if (move < 0 || ValstraxMoves.get(move) == null || !groundTarget(victim)
                || directionalEntry(move) || Math.abs(targetAngle(victim)) < 20.0F
                || !beginGroundTurn(victim.m_20182_(), false, false)) {
            return false;
        }
        // The pending move and target UUID ride in the synced action tag, for whatever handles the
        // end of the turn.
        CompoundTag state = f_19804_.m_135370_(ACTION).m_6426_();
        state.m_128405_("TurnAttack", move);
        state.m_128362_("TurnAttackTarget", victim.m_20148_());
        f_19804_.m_135381_(ACTION, state);
        return true;
    }

    private void changeWalk() {
        Path path = m_21573_().m_26570_();
        if (path == null || path.m_77392_()) {
            change(Stage.WALK);
            return;
        }
        Node node = path.m_77395_();
        // Aims at the centre of the next path node's block.
        beginLocomotion(new Vec3(node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5), false);
    }

    /**
     * @return whether a turn, move start, move stop or combat retreat stage is running
     */
    public boolean nativeLocomotionPhase() {
        return stage() == Stage.TURN || stage() == Stage.MOVE_START
                || stage() == Stage.MOVE_STOP || stage() == Stage.COMBAT_RETREAT;
    }

    static boolean loopLocomotion(Stage state) {
        return state == Stage.WALK || state == Stage.RUN || state == Stage.RIDE_WALK;
    }

    /**
     * Advances the looping locomotion clock. The server adds the horizontal
     * distance covered since the last tick, scaled by the active clip, and syncs
     * clock and rate; the client follows the synced values.
     */
    private void tickLocomotionClock() {
        if (m_9236_().f_46443_) {
            if (loopLocomotion(stage())) {
                clientLocomotionClock.tick(actionGeneration(),
                        f_19804_.m_135370_(LOCO_CLOCK), f_19804_.m_135370_(LOCO_RATE));
            }
            return;
        }
        if (loopLocomotion(stage())) {
            // Movement is sampled on every server tick, even outside loop stages, so the first
            // loop tick measures only one tick of travel. With no previous sample it counts 0.
            double inputDistance = locomotionPrevious != null ? m_20182_().m_82546_(locomotionPrevious).m_165924_() : 0.0;
            // Distance is capped at 2 blocks per tick so a teleport cannot jump the clock. For
            // example, 0.3 blocks times the clip's seconds per block is that tick's advance.
            float rate = (float) Math.min(2.0, inputDistance)
                    * ValstraxLocomotion.secondsPerBlock(activeClip());
            f_19804_.m_135381_(LOCO_CLOCK, f_19804_.m_135370_(LOCO_CLOCK) + rate);
            f_19804_.m_135381_(LOCO_RATE, rate);
        }
        locomotionPrevious = m_20182_();
    }

    /**
     * Starts a ground turn toward the goal, in combat mode when the current
     * target is a valid ground target.
     */
    public boolean beginGroundTurn(Vec3 goal, boolean resume, boolean run) {
        return beginGroundTurn(goal, resume, run, groundTarget(m_5448_()));
    }

}
