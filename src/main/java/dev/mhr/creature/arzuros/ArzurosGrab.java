/*
 * Implements the host's grab attack as an attachment slot: extend adds a "prey" slot whose binding
 * decides when a subject may be caught, saves the subject's state on attach and writes it back on
 * detach. catchContact starts a grab through Attachments and records the nearer hand. While
 * something is held, tick runs each update: it releases on invalid state, then moves the prey
 * toward a hand-derived anchor in swept steps that avoid terrain and the host's sampled body
 * volumes. The hold ends after the grab_hold animation length or 200 successful ticks. The
 * previousHost* fields carry last tick's host pose, position and yaw so sweeps can interpolate the
 * body between ticks.
 */
package dev.mhr.creature.arzuros;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.AttachmentSlot;
import dev.mhr.attachment.Attachments;
import dev.mhr.attachment.SafeDismount;
import dev.mhr.combat.HitReaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Procedural predator-prey restraint; the player never receives control of body parts. */
public final class ArzurosGrab {
    /**
     * Slot id used both for the slot and binding built in extend and for the attach call in
     * catchContact, so all three must use the same value.
     */
    public static final String SLOT = "prey";
    private final ArzurosEntity arzuros;
    /**
     * Non-null exactly while holding; attach sets it, detach clears it, and most methods key off
     * it.
     */
    private LivingEntity prey;
    /**
     * The saved* fields are read from the subject in attach and handed back to it in detach.
     */
    private boolean savedGravity;
    private Pose savedPose, savedForcedPose;
    private boolean savedSwimming;
    private boolean savedMobNoAi;
    private LivingEntity savedMobTarget;
    /**
     * heldTicks counts tick calls that finished placing the prey; zero marks the first tick after
     * attach, which runs entry-overlap resolution. pinTicks counts only those spent in grab_hold.
     */
    private int heldTicks;
    private int pinTicks;
    /**
     * Last placed prey position, used as the second anchor candidate and as the base for
     * following.
     */
    private Vec3 lastPosition;
    /**
     * Where the prey stood when attached; releasePosition hands it to SafeDismount.find.
     */
    private Vec3 departure;
    /**
     * Last failure reason text, shown by diagnostic and reset on attach.
     */
    private String failure = "无";
    /**
     * Host pose, position and yaw captured at attach and after every placement; clearSweep and
     * followAnchor interpolate from these to the current values.
     */
    private SkeletonPose previousHostPose;
    private Vec3 previousHostPosition;
    private float previousHostYaw;
    private String previousHostAction;
    /**
     * Per-subject counter value (compared with arzuros.f_19797_) below which canAttach refuses;
     * detach stores f_19797_ + 240 and tick prunes entries once passed.
     */
    private final Map<UUID, Integer> immunity = new HashMap<>();

    public ArzurosGrab(ArzurosEntity arzuros) { this.arzuros = arzuros; }
    public LivingEntity prey() { return prey; }
    public boolean holding() { return prey != null; }
    public String diagnostic() {
        return failure + " [" + arzuros.action() + " age=" + arzuros.actionAge(0F)
                + " left=" + arzuros.gripLeft() + "]";
    }
    /**
     * The three actions during which a hold stays active; tick releases the prey as soon as the
     * host's action is outside this set.
     */
    public static boolean capturePhase(String key) {
        return Set.of("grab_prepare", "grab", "grab_hold").contains(key);
    }
    /**
     * Lifts the re-grab delay for a subject, but only while nothing is held.
     */
    public void allowReviewRetry(LivingEntity subject) {
        if (!holding()) immunity.remove(subject.m_20148_());
    }
    /**
     * Always SWIMMING, so every dimension lookup for the held prey and the pose forced on players
     * use this one pose.
     */
    private Pose preyPose() {
        // Swimming shrinks the prey's collision to a small box.
        return Pose.SWIMMING;
    }

    /** Prey hangs below the gripping hand, but never below the host's feet. */
    private Vec3 desiredAnchor(float partial) {
        // Both hand bones are sampled and gripLeft, set in catchContact, picks which one carries
        // the prey.
        Vec3 leftHand = arzuros.bonePoint("L_Hand_00", partial);
        Vec3 rightHand = arzuros.bonePoint("R_Hand_00", partial);
        Vec3 hand = arzuros.gripLeft() ? leftHand : rightHand;
        // When prey is null the entity is looked up through the id stored by attach, so the anchor
        // can still use that entity's size.
        Entity currentPrey = prey != null ? prey : arzuros.m_9236_().m_6815_(arzuros.grabbedId());
        // With no entity at all, preyPose is SWIMMING, so the fallback height is always 0.6.
        float height = currentPrey == null ? (preyPose() == Pose.STANDING ? 1.8F : 0.6F)
                : currentPrey.m_6972_(preyPose()).f_20378_;
        // The prey's feet go one body height below the hand so its top meets the hand, clamped
        // 0.02 above host y; e.g. hand y 65.0, height 0.6, host y 64.0 gives 64.4, while hand y
        // 64.3 would give 63.7 and is raised to 64.02.
        return new Vec3(hand.f_82479_, Math.max(arzuros.m_20186_() + 0.02D, hand.f_82480_ - height), hand.f_82481_);
    }

    /**
     * Builds a new profile from the riding one plus the prey slot, with Control.NONE so the held
     * subject gets no control.
     */
    public AttachmentProfile extend(AttachmentProfile riding) {
        List<AttachmentSlot> slots = new ArrayList<>(riding.slots());
        slots.add(new AttachmentSlot(SLOT, AttachmentSlot.Role.GRAB, AttachmentSlot.Control.NONE,
                "", 1.5F, 2.6F));

        Map<String, AttachmentProfile.Binding> bindings = new HashMap<>();
        // Only riding slots that have a binding carry one over; the prey binding is added after
        // them.
        for (AttachmentSlot slot : riding.slots())
            riding.binding(slot.id()).ifPresent(binding -> bindings.put(slot.id(), binding));
        bindings.put(SLOT, new AttachmentProfile.Binding() {
            @Override
            public boolean canAttach(LivingEntity host, LivingEntity subject) {
                // Grabbing is allowed only during the host's "grab" action, with nothing held,
                // rideState 0, control not locked, a valid target, an expired immunity entry,
                // m_20280_ below 144, and the final m_21574_ check passing.
                return arzuros.action().equals("grab") && !holding() && arzuros.rideState() == 0
                        && !arzuros.controlLocked()
                        && arzuros.validAttackTarget(subject)
                        && arzuros.f_19797_ >= immunity.getOrDefault(subject.m_20148_(), 0)
                        && subject.m_20280_(arzuros) < 144D
                        && arzuros.m_21574_().m_148306_(subject);
            }

            @Override
            public Optional<AttachmentProfile.Pose> pose(LivingEntity host, float partial) {
                // The prey sits at the current anchor and faces opposite the host's yaw.
                return Optional.of(new AttachmentProfile.Pose(anchor(partial),
                        arzuros.m_146908_() + 180F, 0F));
            }

            @Override
            public boolean attach(LivingEntity host, LivingEntity subject) {
                // State is saved before any of it is changed, so detach can write back what the
                // subject had before the grab.
                prey = subject;
                savedGravity = subject.m_20068_();
                savedPose = subject.m_20089_();
                savedSwimming = subject.m_6069_();
                if (subject instanceof Player player) savedForcedPose = player.getForcedPose();
                // For a Mob, its two values are saved and then overridden (target set to null,
                // flag set to true); detach reverses both.
                if (subject instanceof Mob mob) {
                    savedMobNoAi = mob.m_21525_();
                    savedMobTarget = mob.m_5448_();
                    mob.m_6710_(null);
                    mob.m_21573_().m_26573_();
                    mob.m_21557_(true);
                }
                subject.m_20256_(Vec3.f_82478_);
                // departure and lastPosition start at the prey's own position, so the first sweep
                // begins where the prey stood.
                departure = subject.m_20182_();
                lastPosition = departure;
                // Zeroing heldTicks makes the next tick run entry-overlap resolution.
                pinTicks = heldTicks = 0;
                failure = "无";
                // The host snapshot taken here is the start point of the first tick's interpolated
                // sweep; clearSweep and followAnchor need it to be set.
                previousHostPose = arzuros.pose(0F).copy();
                previousHostPosition = arzuros.m_20182_();
                previousHostYaw = arzuros.m_146908_();
                // Storing the subject's id lets desiredAnchor and clearAnchor find the prey when
                // the prey field is null.
                arzuros.grabbedId(subject.m_19879_());
                if (subject instanceof ServerPlayer serverPlayer)
                    serverPlayer.m_5661_(Component.m_237115_("message.mhr.arzuros.pinned"), true);
                // Always reports success; the real gating happens in canAttach.
                return true;
            }

            @Override
            public boolean attached(LivingEntity host, LivingEntity subject) {
                return prey == subject;
            }

            @Override
            public boolean active(LivingEntity host, LivingEntity subject) {
                // A held prey counts as active only in a capture phase with rideState 0 and
                // control not locked, the same conditions tick enforces.
                return attached(host, subject) && capturePhase(arzuros.action())
                        && arzuros.rideState() == 0 && !arzuros.controlLocked();
            }

            @Override
            public void detach(LivingEntity host, LivingEntity subject, Attachments.Release reason) {
                // Detach calls for any other subject are ignored, leaving the current hold
                // untouched.
                if (prey != subject) return;
                prey = null;
                // -1 clears the stored id so anchor lookups stop finding this subject.
                arzuros.grabbedId(-1);
                subject.m_20242_(savedGravity);
                subject.m_20124_(savedPose);
                subject.m_20282_(savedSwimming);
                if (subject instanceof Player player) player.setForcedPose(savedForcedPose);
                if (subject instanceof Mob mob) {
                    mob.m_21557_(savedMobNoAi);
                    mob.m_21573_().m_26573_();
                    // The saved target is given back only if it still passes m_6084_ and is in the
                    // mob's level; otherwise null is passed.
                    mob.m_6710_(savedMobTarget == null || !savedMobTarget.m_6084_()
                            || savedMobTarget.m_9236_() != mob.m_9236_() ? null : savedMobTarget);
                }
                // Saved mob fields are reset so a later non-Mob prey does not inherit them.
                savedMobTarget = null;
                savedMobNoAi = false;
                // The subject cannot be grabbed again until f_19797_ reaches this value, 240
                // counts later; allowReviewRetry can lift it early.
                immunity.put(subject.m_20148_(), arzuros.f_19797_ + 240);
                // Only DISMOUNT and INVALIDATED releases move the prey; a TELEPORT release from
                // tick leaves it where it is.
                if ((reason == Attachments.Release.DISMOUNT || reason == Attachments.Release.INVALIDATED)
                        && subject.m_6084_() && subject.m_9236_() == arzuros.m_9236_()
                        && !subject.m_213877_()) {
                    // Without a clear release position the prey stays where it is.
                    releasePosition(subject).ifPresent(exit ->
                            subject.m_6021_(exit.f_82479_, exit.f_82480_, exit.f_82481_));
                    // Fall value and velocity are cleared after repositioning, as tick does each
                    // update.
                    subject.f_19789_ = 0F;
                    subject.m_20256_(Vec3.f_82478_);
                }
            }
        });
        return new AttachmentProfile(slots, bindings);
    }

    /**
     * Picks the hand nearest the target's middle height, then tries to attach; gripLeft is only
     * updated after a successful attach, so a refused grab leaves the grip unchanged.
     */
    public boolean catchContact(LivingEntity target) {
        if (holding()) return false;
        Vec3 targetCenter = target.m_20182_().m_82520_(
                0D, target.m_20206_() * 0.5D, 0D);
        double leftDistance = arzuros.bonePoint("L_Hand_00", 0F)
                .m_82557_(targetCenter);
        double rightDistance = arzuros.bonePoint("R_Hand_00", 0F)
                .m_82557_(targetCenter);
        // On equal distances the left hand wins.
        boolean left = leftDistance <= rightDistance;
        if (Attachments.attach(arzuros, SLOT, target) != Attachments.Result.ATTACHED)
            return false;
        arzuros.gripLeft(left);
        target.m_5810_();
        return true;
    }

    public void release() {
        // Release goes through Attachments with DISMOUNT, the reason detach uses to choose a
        // release position.
        if (prey != null) Attachments.release(prey, Attachments.Release.DISMOUNT);
    }

    /**
     * Box with its base at the given point, half the width on each side and the full height
     * upward; e.g. width 0.6, height 0.6 at (0, 64, 0) gives (-0.3, 64, -0.3) to (0.3, 64.6, 0.3).
     * The held prey is sized by preyPose.
     */
    private AABB bodyBox(LivingEntity subject, Vec3 at) {
        EntityDimensions dimensions = subject.m_6972_(
                subject == prey ? preyPose() : subject.m_20089_());
        double radius = dimensions.f_20377_ * 0.5D;
        return new AABB(at.f_82479_ - radius, at.f_82480_, at.f_82481_ - radius,
                at.f_82479_ + radius, at.f_82480_ + dimensions.f_20378_, at.f_82481_ + radius);
    }

    /** Restrained bodies collide against the host's sampled body volumes. */
    private boolean overlapsHost(AABB box, List<ArzurosBodyObstacles.Obstacle> obstacles) {
        // True as soon as any one sampled body volume intersects the box.
        return obstacles.stream().anyMatch(obstacle -> obstacle.intersects(box));
    }

    private Optional<Vec3> releasePosition(LivingEntity subject) {
        List<ArzurosBodyObstacles.Obstacle> obstacles = arzuros.restraintObstacles();
        // First choice is SafeDismount's spot near the departure point, accepted only if it also
        // clears the host's body.
        Optional<Vec3> safe = SafeDismount.find(arzuros, subject, departure)
                .filter(position -> !overlapsHost(bodyBox(subject, position), obstacles));
        if (safe.isPresent()) return safe;

        // Fall back to rings around the host, skipping spots inside terrain or the host's body.
        for (int horizontal = 2; horizontal <= 12; horizontal += 2)
            for (int vertical = 2; vertical >= -3; vertical--)
                for (int angle = 0; angle < 16; angle++) {
                    // Rings run 2 to 12 in steps of 2, heights from 2 above down to 3 below the
                    // floored host y, and 16 directions 22.5 degrees apart, giving up to 576
                    // tries, nearest ring and highest level first; e.g. radius 2, angle 4 puts the
                    // candidate at host x + 2, same z.
                    double orbit = angle * Math.PI / 8D;
                    Vec3 candidate = new Vec3(arzuros.m_20185_() + Math.sin(orbit) * horizontal,
                            Math.floor(arzuros.m_20186_()) + vertical,
                            arzuros.m_20189_() + Math.cos(orbit) * horizontal);
                    if (SafeDismount.safe(subject, candidate)
                            && !overlapsHost(bodyBox(subject, candidate), obstacles))
                        return Optional.of(candidate);
                }
        // With no candidate left, detach leaves the prey in place.
        return Optional.empty();
    }

    public Vec3 anchor(float partial) {
        // On the server, keep the last resolved position while the host's action is unchanged.
        if (!arzuros.m_9236_().f_46443_ && prey != null && heldTicks > 0
                && arzuros.action().equals(previousHostAction)) return lastPosition;
        // Otherwise the hand-derived anchor is cleared of the host's body; if nothing clears it is
        // returned as is.
        Vec3 desired = desiredAnchor(partial);
        return clearAnchor(desired).orElse(desired);
    }

    private Optional<Vec3> clearAnchor(Vec3 desired) {
        // Uses the held prey, or the entity found by the stored id, to size the box.
        LivingEntity subject = prey;
        if (subject == null
                && arzuros.m_9236_().m_6815_(arzuros.grabbedId()) instanceof LivingEntity entity)
            subject = entity;
        // With no entity to size there is nothing to test, so the desired point is returned.
        if (subject == null) return Optional.of(desired);
        List<ArzurosBodyObstacles.Obstacle> obstacles = arzuros.restraintObstacles();
        if (!overlapsHost(bodyBox(subject, desired).m_82400_(0.02D), obstacles))
            return Optional.of(desired);
        // Candidates are biased toward lastPosition when one exists, else toward the desired
        // point.
        Vec3 fallbackBase = lastPosition == null ? desired : lastPosition;
        for (Vec3 candidate : anchorCandidates(subject, desired, fallbackBase, obstacles))
            if (!overlapsHost(bodyBox(subject, candidate).m_82400_(0.02D), obstacles))
                return Optional.of(candidate);
        // Empty means every candidate hits the host's body; tick treats this as a failed hold.
        return Optional.empty();
    }

    private List<Vec3> anchorCandidates(LivingEntity subject, Vec3 desired, Vec3 current,
            List<ArzurosBodyObstacles.Obstacle> obstacles) {
        // The list is ordered: desired point, desired height at the current x/z, then spots beside
        // each obstacle, then rings around the desired point, before filtering and sorting.
        List<Vec3> candidates = new ArrayList<>();
        candidates.add(desired);
        candidates.add(new Vec3(current.f_82479_, desired.f_82480_, current.f_82481_));
        // Half the prey's width plus 0.04, so a box centred here sits just outside the obstacle
        // face.
        double horizontal = subject.m_6972_(subject == prey ? preyPose() : subject.m_20089_())
                .f_20377_ * 0.5D + 0.04D;
        for (ArzurosBodyObstacles.Obstacle obstacle : obstacles) {
            AABB bounds = obstacle.bounds();
            // Obstacles wholly below the prey's feet or wholly above its box top cannot block it
            // and add no candidates.
            if (bounds.f_82292_ < desired.f_82480_ || bounds.f_82289_ > bodyBox(subject, desired).f_82292_)
                continue;
            for (double x : new double[]{bounds.f_82288_ - horizontal,
                    bounds.f_82291_ + horizontal}) {
                candidates.add(new Vec3(x, desired.f_82480_, desired.f_82481_));
                candidates.add(new Vec3(x, desired.f_82480_, current.f_82481_));
            }
            for (double z : new double[]{bounds.f_82290_ - horizontal,
                    bounds.f_82293_ + horizontal}) {
                candidates.add(new Vec3(desired.f_82479_, desired.f_82480_, z));
                candidates.add(new Vec3(current.f_82479_, desired.f_82480_, z));
            }
        }
        // Rings of horizontal offsets around the desired point.
        for (int ring = 1; ring <= 12; ring++)
            for (int point = 0; point < 16; point++) {
                // Twelve rings spaced 0.2 apart reach 2.4 out, 16 directions each, 192 points in
                // all.
                double angle = point * Math.PI / 8D;
                candidates.add(desired.m_82520_(Math.sin(angle) * ring * 0.2D, 0D,
                        Math.cos(angle) * ring * 0.2D));
            }
        // Keep only candidates within 3 blocks of the desired anchor.
        candidates.removeIf(candidate -> candidate.m_82557_(desired) > 9D);
        // The cost is m_82557_ to the desired point plus 0.35 times m_82557_ to the current point;
        // e.g. values 1 and 4 cost 2.4, beating a point with 4 and 0 at cost 4. The sort is
        // stable, so ties keep list order.
        candidates.sort(Comparator.comparingDouble(candidate ->
                candidate.m_82557_(desired) + candidate.m_82557_(current) * 0.35D));
        return candidates;
    }

    private boolean clearSweep(Vec3 start, Vec3 end) {
        // One sample per 0.12 of distance, at least 4; e.g. a span of 1.2 gives 10 samples, and
        // anything over 160 samples, a span above 19.2, fails at once.
        int samples = Math.max(4, (int) Math.ceil(start.m_82554_(end) / 0.12D));
        if (samples > 160) {
            failure = "捕食位跨度过大";
            return false;
        }
        SkeletonPose currentPose = arzuros.pose(0F);
        // Sampling starts at 1, so the start point itself is never checked, only points along the
        // way and the end.
        for (int sample = 1; sample <= samples; sample++) {
            float progress = sample / (float) samples;
            // Each sample rebuilds the host's body by blending every bone from last tick's pose to
            // the current one, so a swinging limb is checked between ticks, not only at its end
            // positions.
            SkeletonPose hostPose = previousHostPose.copy();
            for (int bone = 0; bone < ArzurosAssets.SKELETON.size(); bone++) {
                hostPose.position(bone, previousHostPose.position(bone)
                        .lerp(currentPose.position(bone), progress));
                hostPose.rotation(bone, previousHostPose.rotation(bone)
                        .slerp(currentPose.rotation(bone), progress));
            }
            List<ArzurosBodyObstacles.Obstacle> obstacles = arzuros.restraintObstacles(hostPose,
                    previousHostPosition.m_165921_(arzuros.m_20182_(), progress),
                    Mth.m_14189_(progress, previousHostYaw, arzuros.m_146908_()));
            AABB box = bodyBox(prey, start.m_165921_(end, progress)).m_82406_(0.015D);
            // The box must pass the same level checks as worldClear; the first blocked sample
            // records a failure naming its index and the span.
            if (!arzuros.m_9236_().m_6857_().m_61935_(box) || box.f_82289_ < arzuros.m_9236_().m_141937_()
                    || box.f_82292_ >= arzuros.m_9236_().m_151558_()
                    || arzuros.m_9236_().m_186434_(prey, box).iterator().hasNext()) {
                failure = "地形阻挡 " + sample + "/" + samples + " " + start + " -> " + end;
                return false;
            }
            // Terrain is tested before the body, so a sample blocked by both reports terrain.
            if (overlapsHost(box, obstacles)) {
                failure = "本体阻挡 " + sample + "/" + samples + " "
                        + start + " -> " + end;
                return false;
            }
        }
        return true;
    }

    /** Moves prey out of the host's body when contact starts inside it. */
    private Optional<Vec3> resolveEntryOverlap(Vec3 start, Vec3 desired) {
        List<ArzurosBodyObstacles.Obstacle> obstacles = arzuros.restraintObstacles();
        AABB initial = bodyBox(prey, start).m_82406_(0.015D);
        // A prey that does not start inside the host needs no separation and keeps its position.
        if (!overlapsHost(initial, obstacles)) return Optional.of(start);
        List<ArzurosBodyObstacles.Obstacle> initiallyBlocked = obstacles.stream()
                .filter(obstacle -> obstacle.intersects(initial)).toList();
        // Obstacles the prey already overlaps may be passed through while sliding out; every other
        // obstacle and terrain must stay clear along the path.
        Set<ArzurosBodyObstacles.Obstacle> allowed = new HashSet<>(initiallyBlocked);
        // atan2 of x over z matches the sin-for-x, cos-for-z offsets below, so angle 0 points
        // toward the desired anchor.
        double preferredAngle = Math.atan2(desired.f_82479_ - start.f_82479_, desired.f_82481_ - start.f_82481_);
        for (int ring = 1; ring <= 25; ring++)
            for (int point = 0; point < 16; point++) {
                // Directions fan out from that angle: point 0 at 0, 1 at -pi/8, 2 at +pi/8, 3 at
                // -pi/4, up to point 15 at -pi.
                double angle = preferredAngle
                        + (point % 2 == 0 ? 1 : -1) * ((point + 1) / 2) * Math.PI / 8D;
                // Rings are 0.1 apart, up to 2.5 away, and the nearest ring is tried first.
                Vec3 candidate = start.m_82520_(Math.sin(angle) * ring * 0.1D,
                        0D, Math.cos(angle) * ring * 0.1D);
                AABB candidateBox = bodyBox(prey, candidate).m_82406_(0.015D);
                // The end spot must clear every obstacle and all terrain, including those the path
                // may cross.
                if (overlapsHost(candidateBox, obstacles)
                        || arzuros.m_9236_().m_186434_(prey, candidateBox).iterator().hasNext())
                    continue;
                boolean reachable = true;
                // The path gets one sample per ring step, about 0.1 apart.
                for (int sample = 1; sample <= ring; sample++) {
                    AABB sampled = bodyBox(prey, start.m_165921_(candidate, sample / (double) ring))
                            .m_82406_(0.015D);
                    if (arzuros.m_9236_().m_186434_(prey, sampled).iterator().hasNext()
                            || overlapsHost(sampled, obstacles.stream()
                            .filter(obstacle -> !allowed.contains(obstacle)).toList())) {
                        reachable = false;
                        break;
                    }
                }
                if (reachable) return Optional.of(candidate);
            }
        return Optional.empty();
    }

    /** Track the host's hand in small swept steps that avoid terrain and the host's body. */
    private Optional<Vec3> followAnchor(Vec3 current, Vec3 desired) {
        Vec3 remaining = desired.m_82546_(current);
        // Each tick moves at most 1.2 toward the anchor; e.g. an anchor 3 away gives a target 1.2
        // along that line, and a nearer one is taken whole.
        Vec3 attempted = remaining.m_82553_() > 1.2D
                ? current.m_82549_(remaining.m_82541_().m_82490_(1.2D)) : desired;
        // A straight clear sweep is accepted directly; otherwise a finer search walks toward the
        // target.
        if (clearSweep(current, attempted)) return Optional.of(attempted);
        SkeletonPose currentPose = arzuros.pose(0F);
        Vec3 safe = current;
        // Fine steps every 0.06, at least 12.
        int samples = Math.max(12, (int) Math.ceil(current.m_82554_(attempted) / 0.06D));
        for (int sample = 1; sample <= samples; sample++) {
            float progress = sample / (float) samples;
            SkeletonPose sampledPose = previousHostPose.copy();
            for (int bone = 0; bone < ArzurosAssets.SKELETON.size(); bone++) {
                sampledPose.position(bone, previousHostPose.position(bone)
                        .lerp(currentPose.position(bone), progress));
                sampledPose.rotation(bone, previousHostPose.rotation(bone)
                        .slerp(currentPose.rotation(bone), progress));
            }
            List<ArzurosBodyObstacles.Obstacle> obstacles = arzuros.restraintObstacles(sampledPose,
                    previousHostPosition.m_165921_(arzuros.m_20182_(), progress),
                    Mth.m_14189_(progress, previousHostYaw, arzuros.m_146908_()));
            Vec3 goal = current.m_165921_(attempted, progress);
            Vec3 clear = null;
            // At each step the nearest candidate around the interpolated goal is taken if its box
            // clears the level and the host, it lies within 0.4 of the last accepted point, and
            // the path to it clears the level.
            for (Vec3 candidate : anchorCandidates(prey, goal, safe, obstacles)) {
                AABB box = bodyBox(prey, candidate).m_82400_(0.02D);
                if (!worldClear(box) || overlapsHost(box, obstacles)) continue;
                Vec3 step = candidate.m_82546_(safe);
                if (step.m_82553_() > 0.4D || !worldSweep(safe, candidate)) continue;
                clear = candidate;
                break;
            }
            // If no candidate works, the failure text lists the level shapes and the host bones in
            // the way, and the hold is abandoned.
            if (clear == null) {
                java.util.ArrayList<AABB> blockingShapes = new java.util.ArrayList<>();
                for (VoxelShape shape : arzuros.m_9236_().m_186434_(prey,
                        bodyBox(prey, safe).m_82406_(0.015D)))
                    blockingShapes.add(shape.m_83215_());
                failure = "捕食连续定位受阻 " + sample + "/" + samples
                        + " from=" + safe + " target=" + goal
                        + " fromWorld=" + worldClear(bodyBox(prey, safe).m_82406_(0.015D))
                        + " targetWorld=" + worldClear(bodyBox(prey, goal).m_82400_(0.02D))
                        + " blocks=" + blockingShapes
                        + " body=" + obstacles.stream()
                        .filter(obstacle -> obstacle.intersects(bodyBox(prey, goal)))
                        .map(obstacle -> obstacle.bone() + ":" + obstacle.bounds()).toList();
                return Optional.empty();
            }
            safe = clear;
        }
        // The result may stop short of the attempted target, since it is whatever the last step
        // reached.
        return Optional.of(safe);
    }

    private boolean worldClear(AABB box) {
        // The box must pass m_6857_().m_61935_, have its bottom at or above m_141937_ and its top
        // below m_151558_, and m_186434_ must yield nothing for the prey.
        return arzuros.m_9236_().m_6857_().m_61935_(box)
                && box.f_82289_ >= arzuros.m_9236_().m_141937_()
                && box.f_82292_ < arzuros.m_9236_().m_151558_()
                && !arzuros.m_9236_().m_186434_(prey, box).iterator().hasNext();
    }

    private boolean worldSweep(Vec3 start, Vec3 end) {
        // Checks both ends and every point between at spacing of 0.04 or less, at least three
        // checks in all.
        int samples = Math.max(2, (int) Math.ceil(start.m_82554_(end) / 0.04D));
        for (int sample = 0; sample <= samples; sample++)
            if (!worldClear(bodyBox(prey,
                    start.m_165921_(end, sample / (double) samples)).m_82406_(0.015D)))
                return false;
        return true;
    }

    public void tick() {
        // Expired re-grab delays are pruned even when nothing is held.
        immunity.entrySet().removeIf(entry -> entry.getValue() < arzuros.f_19797_);
        if (prey == null) return;
        // Any loss of the prey or host state, or leaving the capture actions, ends the hold
        // through the dismount path.
        if (!prey.m_6084_() || prey.m_213877_() || prey.m_9236_() != arzuros.m_9236_()
                || arzuros.controlLocked() || !capturePhase(arzuros.action())) {
            release();
            return;
        }
        // Players get the restrained pose forced each tick, keeping their size matched with the
        // box used for collision.
        if (prey instanceof Player playerPrey) {
            Pose gameplayPose = preyPose();
            playerPrey.setForcedPose(gameplayPose);
            playerPrey.m_20124_(gameplayPose);
            playerPrey.m_20282_(gameplayPose == Pose.SWIMMING);
        }
        Vec3 desired = desiredAnchor(0F);
        Optional<Vec3> clear = clearAnchor(desired);
        Vec3 targetAnchor = clear.orElse(desired);
        // A large jump, either between the last placed and current prey position or between prey
        // and anchor, releases with TELEPORT, so detach skips repositioning, and the host goes to
        // grab_end.
        if (lastPosition.m_82557_(prey.m_20182_()) > 36D || prey.m_20182_().m_82557_(targetAnchor) > 100D) {
            Attachments.release(prey, Attachments.Release.TELEPORT);
            arzuros.startAction("grab_end");
            return;
        }
        // Only on the first tick, a prey caught inside the host's body is slid out first, or the
        // grab is dropped when no exit exists.
        if (heldTicks == 0) {
            Optional<Vec3> contactResolved = resolveEntryOverlap(prey.m_20182_(), targetAnchor);
            if (contactResolved.isEmpty()) {
                failure = "接触时已有本体重叠且无安全分离位置";
                release();
                arzuros.startAction("grab_end");
                return;
            }
            // When the prey was moved, the host snapshot is refreshed so the following sweep
            // starts from the separated spot.
            if (contactResolved.get().m_82557_(prey.m_20182_()) > 0.0001D) {
                Vec3 separated = contactResolved.get();
                prey.m_6021_(separated.f_82479_, separated.f_82480_, separated.f_82481_);
                lastPosition = separated;
                previousHostPose = arzuros.pose(0F).copy();
                previousHostPosition = arzuros.m_20182_();
                previousHostYaw = arzuros.m_146908_();
            }
        }
        if (clear.isEmpty()) failure = "捕食位在本体内 " + desired;
        // No clear anchor means following is skipped and the hold ends below.
        Optional<Vec3> constrained = clear.isEmpty() ? Optional.empty()
                : followAnchor(prey.m_20182_(), targetAnchor);
        if (constrained.isEmpty()) {
            release();
            arzuros.startAction("grab_end");
            return;
        }
        targetAnchor = constrained.get();
        // The prey is pinned at the result: flag set, velocity and fall value cleared, then
        // placed.
        prey.m_5810_();
        prey.m_20242_(true);
        prey.m_20256_(Vec3.f_82478_);
        prey.f_19789_ = 0F;
        prey.m_6021_(targetAnchor.f_82479_, targetAnchor.f_82480_, targetAnchor.f_82481_);
        lastPosition = targetAnchor;
        // This snapshot is the start point for next tick's interpolation.
        previousHostPose = arzuros.pose(0F).copy();
        previousHostPosition = arzuros.m_20182_();
        previousHostYaw = arzuros.m_146908_();
        // Recorded only after a successful tick, so anchor's server cache applies from the second
        // tick on.
        previousHostAction = arzuros.action();
        heldTicks++;
        if (arzuros.action().equals("grab_hold")) pinTicks++;
        // The hold ends once grab_hold has run its full animation length in ticks, or after 200
        // successful ticks in any phase.
        if (pinTicks >= Math.ceil(ArzurosAssets.get("grab_hold").ticks()) || heldTicks >= 200) {
            // Prey and completion are taken into locals before release() so they are still usable
            // after it.
            LivingEntity releasedPrey = prey;
            boolean holdComplete = pinTicks >= Math.ceil(ArzurosAssets.get("grab_hold").ticks());
            release();
            if (holdComplete && releasedPrey instanceof Player eater) {
                // Only the first stack matching Items.f_42787_ is used; one is removed and one
                // Items.f_42590_ is given, or passed to m_36176_ when m_36054_ fails to add it.
                for (int slot = 0; slot < eater.m_150109_().m_6643_(); slot++) {
                    ItemStack stack = eater.m_150109_().m_8020_(slot);
                    if (stack.m_150930_(Items.f_42787_)) {
                        stack.m_41774_(1);
                        if (!eater.m_150109_().m_36054_(
                                new net.minecraft.world.item.ItemStack(Items.f_42590_)))
                            eater.m_36176_(new net.minecraft.world.item.ItemStack(
                                    Items.f_42590_), false);
                        arzuros.honeyMeal = true;
                        break;
                    }
                }
            }
            // A completed hold trips the released prey away from the host unless arzuros.honeyMeal
            // is set.
            if (holdComplete && !arzuros.honeyMeal)
                HitReaction.TRIP.applyDirection(releasedPrey,
                        releasedPrey.m_20182_().m_82546_(arzuros.m_20182_()), arzuros);
            // Any active action queue is advanced before grab_end starts.
            if (arzuros.actions.active()) arzuros.actions.next();
            arzuros.startAction("grab_end");
        }
    }
}
