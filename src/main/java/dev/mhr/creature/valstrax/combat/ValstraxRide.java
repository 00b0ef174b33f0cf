/*
 * Drives a ridden Valstrax from a few entry points: a player attack building up the ready state,
 * mounting, steering, launches that can crash into walls, evades, attacks and a gauge-powered
 * finisher. Persistent ride values such as State, Time, Gauge, Evades, Window and Walls live in
 * the dragon's rideData tag and are changed only through update. Transient motion state lives in
 * fields. input turns each player command into a pending action, and tick advances it once per
 * tick in a fixed priority order. Most early exits go through end, which clears both the fields
 * and the tag and starts a 3600-tick cooldown. Rein and binding anchors are solved once against
 * the rig's reference pose and then reposed every frame by anchor.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import dev.mhr.CommonEvents;
import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.creature.valstrax.assault.ValstraxLocomotion;
import dev.mhr.entity.ai.MonsterEnvironment;
import dev.mhr.hunting.MountPath;
import dev.mhr.hunting.RideAim;
import dev.mhr.hunting.RideCollision;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideEnvironment;
import dev.mhr.hunting.RideEvadeMotion;
import dev.mhr.hunting.RideMessages;
import dev.mhr.hunting.RideResources;
import dev.mhr.hunting.RideRules;
import dev.mhr.hunting.RideSession;
import dev.mhr.hunting.RideTransfer;
import dev.mhr.hunting.RideTraversal;
import dev.mhr.hunting.RideWallMotion;
import dev.mhr.hunting.RideWallRecovery;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Valstrax's silk ride: bindings, launches with wall crashes, evades and the finisher. */
public final class ValstraxRide implements RideController {
    /**
     * Read once when the class loads; a missing or malformed resource raises
     * IllegalStateException, so class setup fails instead of drawing the bindings without anchors.
     */
    private static final Bindings BINDINGS = bindings();
    private final ValstraxAssaultEntity dragon;
    /**
     * Seat point stored in the spine bone's reference space, so seat() follows the animated spine.
     */
    private final Anchor seatAnchor;
    /**
     * Four rein anchors in a fixed order: neck at 0.35 across, neck at 0.65, left forelimb, right
     * forelimb; wireAnchor indexes into this order.
     */
    private final Anchor[] wireAnchors;
    /**
     * Seat point in reference model space; cameraOffset rotates it to get the seat's rest position
     * and measures how far the animation moves the seat from it.
     */
    private final Vector3f referenceSeat;
    /**
     * buildup collects qualifying damage toward the ready state at 80; forward and sideways hold
     * stick input clamped to -1..1 and stay zero unless the player is running.
     */
    private float buildup, forward, sideways, yaw;
    /**
     * Ticks before the dragon can be readied again; end sets it to 3600 and tick counts it down.
     */
    private int cooldown;
    private int evadeTicks;
    /**
     * Clip chain for the current evade: one clip on the ground, or start, loop and end clips in
     * the air; null when no evade runs.
     */
    private String[] evadeClips;
    /**
     * Index into evadeClips; phase 1 is the airborne loop, which beginEvadePhase gives a fixed 6
     * ticks.
     */
    private int evadePhase;
    private boolean evadeMirror;
    private float evadeHeading;
    /**
     * Clip time already consumed this phase, so each tick moves only by the root travel gained
     * since the previous tick.
     */
    private float evadePreviousSeconds;
    private int launchTicks;
    /**
     * walls mirrors the tag's Walls count; finisher is 0 when idle, 1 while turning toward the
     * target and 2 while the finisher move runs.
     */
    private int walls, fullGaugeTicks, finisher;
    private LivingEntity finisherTarget;
    /**
     * Launch direction; also used during wall recovery to turn an evade away from the wall.
     */
    private Vec3 moveDirection = Vec3.f_82478_;
    private final RideSession session = new RideSession();
    private final RideAim aim = new RideAim();
    private final RideWallMotion wallMotion = new RideWallMotion();
    private final RideTraversal traversal = new RideTraversal();

    /**
     * True during both finisher phases, including the turn before the move starts.
     */
    @Override public boolean punishing() { return finisher > 0; }
    @Override public boolean launching() { return controlled() && launchTicks > 0; }
    /**
     * Contact at the end of a launch finishes the whole ride, not only the launch.
     */
    @Override public void endLaunchContact() { end(); }

    /**
     * Pose callback given to traversal; Phase.NONE returns the dragon to its normal ridden pose.
     */
    private void terrainPose(RideTraversal.Phase phase) {
        if (phase == RideTraversal.Phase.NONE) dragon.ridePose(true, false);
        else dragon.terrainPose(phase, traversal.descending());
    }

    /**
     * Bone index plus a point in that bone's reference space.
     */
    private record Anchor(int bone, float[] local) {}

    private record Bindings(Anchor[][] loops, Anchor[] anchors) {}

    /**
     * Gson fills the records straight from the JSON, so its field names must match loops and
     * anchors.
     */
    private static Bindings bindings() {
        try (InputStream in = ValstraxRide.class.getResourceAsStream("/data/mhr/valstrax/native_ride_anchors.json")) {
            return new Gson().fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), Bindings.class);
        } catch (Exception e) { throw new IllegalStateException("Valstrax silk anchors", e); }
    }

    /**
     * Takes the local point through the animated bone matrix, then through the world rotation for
     * the yaw interpolated between last and current tick, then adds the geometry origin.
     */
    private Vec3 anchor(Anchor attachment, float partial) {
        Vector3f local = new Vector3f(attachment.local);
        dragon.poseMatrices(partial)[attachment.bone].transformPosition(local);
        ValstraxAssaultRig.world(Mth.m_14189_(partial, dragon.f_19859_, dragon.m_146908_())).transformPosition(local);
        return dragon.geometryOrigin(partial).m_82520_(local.x, local.y, local.z);
    }

    /**
     * Finds the bone's vertex bounds in the reference pose and picks x at the given fraction
     * across and z at the middle. For example, x bounds -1..1 with across 0.35 give x = -0.3. It
     * casts a ray from one unit above the top to one unit below the bottom against a surface posed
     * with only that bone. The hit is stored in bone space, and a miss throws.
     */
    private static Anchor surfaceAnchor(Matrix4f[] reference, int bone, float across) {
        Vector3f low = new Vector3f(Float.POSITIVE_INFINITY), high = new Vector3f(Float.NEGATIVE_INFINITY);
        for (float[] vertex : ValstraxAssaultEntity.surfaceDefinition().bone(bone).vertices()) {
            Vector3f point = reference[bone].transformPosition(new Vector3f(vertex));
            low.min(point); high.max(point);
        }
        float x = low.x + (high.x - low.x) * across, z = (low.z + high.z) * 0.5F;
        ValstraxSurface.Pose surface = ValstraxAssaultEntity.surfaceDefinition()
                .pose(reference, new Matrix4f(), index -> index == bone);
        Vector3f point = surface.raycast(new Vector3f(x, high.y + 1.0F, z),
                new Vector3f(x, low.y - 1.0F, z), part -> true)
                .orElseThrow(() -> new IllegalStateException("Missing native rein surface at bone " + bone)).point();
        Vector3f local = new Matrix4f(reference[bone]).invert().transformPosition(new Vector3f(point));
        return new Anchor(bone, new float[] { local.x, local.y, local.z });
    }

    /**
     * Native bones take their reference matrices from the rig; extra bones get identity. The seat
     * ray is cast down through the centre of the spine's vertex bounds and only accepts surface
     * part 8.
     */
    public ValstraxRide(ValstraxAssaultEntity dragon) {
        this.dragon = dragon;
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        int spine = rig.boneIndex("Spine_01");
        Matrix4f[] reference = new Matrix4f[rig.boneCount()];
        for (int i = 0; i < reference.length; i++)
            reference[i] = i < rig.nativeBoneCount() ? new Matrix4f().set(rig.nativeRig().data.reference()[i]) : new Matrix4f();
        Vector3f low = new Vector3f(Float.POSITIVE_INFINITY), high = new Vector3f(Float.NEGATIVE_INFINITY);
        for (float[] vertex : ValstraxAssaultEntity.surfaceDefinition().bone(spine).vertices()) {
            Vector3f point = reference[spine].transformPosition(new Vector3f(vertex)); low.min(point); high.max(point);
        }
        Vector3f center = new Vector3f(low).add(high).mul(0.5F);
        int backSeat = 8; // Surface part that carries the back seat.
        ValstraxSurface.Pose surface = ValstraxAssaultEntity.surfaceDefinition()
                .pose(reference, new Matrix4f(), index -> index == spine);
        referenceSeat = surface.raycast(new Vector3f(center.x, high.y + 1.0F, center.z),
                        new Vector3f(center.x, low.y - 1.0F, center.z), part -> part == backSeat)
                .orElseThrow(() -> new IllegalStateException("Missing native back seat surface")).point();
        Vector3f local = new Matrix4f(reference[spine]).invert().transformPosition(new Vector3f(referenceSeat));
        seatAnchor = new Anchor(spine, new float[] { local.x, local.y, local.z });
        wireAnchors = new Anchor[] {
                surfaceAnchor(reference, rig.boneIndex("Neck_00"), 0.35F),
                surfaceAnchor(reference, rig.boneIndex("Neck_00"), 0.65F),
                surfaceAnchor(reference, rig.boneIndex("L_Arm_00"), 0.5F),
                surfaceAnchor(reference, rig.boneIndex("R_Arm_00"), 0.5F) };
    }

    /**
     * Every persistent ride value is read from this tag, so it is the single source for State,
     * Time, Gauge and the rest.
     */
    private CompoundTag state() { return dragon.rideData(); }
    /**
     * Applies a change to the tag returned by m_6426_ and writes that tag back with rideData, so
     * each change is stored as a whole replacement.
     */
    private void update(Consumer<CompoundTag> change) { CompoundTag tag = state().m_6426_(); change.accept(tag); dragon.rideData(tag); }

    @Override public LivingEntity entity() { return dragon; }
    /**
     * State is 0 when idle, 1 when ready to be mounted and 2 while a player controls the dragon.
     */
    @Override public boolean ready() { return state().m_128451_("State") == 1; }
    @Override public boolean controlled() { return state().m_128451_("State") == 2; }
    /**
     * Feeds a fixed 80 to accumulate, the full threshold. The dragon becomes ready only if
     * accumulate's own checks pass for this attacker, such as a Mob or an airborne player who is
     * falling.
     */
    @Override public boolean tryReadyFromLaunch(LivingEntity attacker) {
        if (cooldown > 0 || controlled() || !dragon.m_6084_() || !dragon.m_20096_()) return false;
        accumulate(dragon.m_269291_().m_269333_(attacker), 80.0F);
        return ready();
    }

    /**
     * Server-only path that skips the damage buildup and readies at once, with 300 ready ticks
     * against the 240 that accumulate grants.
     */
    @Override public boolean tryReadyFromSpider() {
        if (dragon.m_9236_().f_46443_ || cooldown > 0 || controlled() || ready() || !dragon.m_6084_()
                || !dragon.m_20096_() || dragon.m_20069_() || dragon.nativeKnockdownPose()
                || StatusEngine.protectedFromControl(dragon))
            return false;
        buildup = 0;
        dragon.stopForRide();
        update(tag -> { tag.m_128405_("Gauge", 0); tag.m_128405_("State", 1); tag.m_128405_("Time", 300); });
        dragon.startRideReady();
        return true;
    }

    @Override public int time() { return state().m_128451_("Time"); }
    @Override public int gauge() { return state().m_128451_("Gauge"); }
    @Override public int evadeStock() { return state().m_128451_("Evades"); }
    @Override public int recoveryWindow() { return state().m_128451_("Window"); }
    public int wallCount() { return state().m_128451_("Walls"); }
    @Override public int wallHits() { return wallCount(); }
    /**
     * Lock state depends only on whether the dragon is in the RIDE_WALL stage and how long it has
     * been there.
     */
    @Override public boolean wallRecoveryLocked() {
        return RideWallRecovery.locked("valstrax", dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_WALL,
                dragon.stageAge(0.0F));
    }
    @Override public int gesture() { return state().m_128451_("Gesture"); }
    /**
     * Kept at 1 or more even when GestureLength is absent from the tag.
     */
    @Override public int gestureLength() { return Math.max(1, state().m_128451_("GestureLength")); }
    /**
     * Ticks since the current gesture began, plus the partial tick for smooth rendering.
     */
    @Override public float gestureTime(float partial) { return dragon.m_9236_().m_46467_() - state().m_128454_("GestureStart") + partial; }
    @Override public float steering() { return state().m_128457_("Steering"); }
    @Override public boolean evading() {
        return controlled() && evadeClips != null && dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_EVADE && evadeTicks > 0;
    }
    @Override public boolean moving() { return state().m_128471_("Moving"); }
    @Override public boolean starting() { return mounting() || dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_RISE; }
    /**
     * Bindings fade in over the first 12 ticks of RIDE_START; at age 6 the fade is 0.5, and
     * outside that stage it stays 1.
     */
    @Override public float bindingFade(float partial) { return dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_START
            ? Mth.m_14036_(dragon.stageAge(partial) / 12.0F, 0.0F, 1.0F) : 1.0F; }
    /**
     * Mount animation lasts 36 ticks from MountStart, the same length interact gives gesture 7.
     */
    @Override public float mountProgress(float partial) { return controlled()
            ? Mth.m_14036_((dragon.m_9236_().m_46467_() - state().m_128454_("MountStart") + partial) / 36.0F, 0.0F, 1.0F) : 1.0F; }

    private Vec3 mountOrigin() {
        CompoundTag tag = state();
        return new Vec3(tag.m_128459_("FromX"), tag.m_128459_("FromY"), tag.m_128459_("FromZ"));
    }
    private Vec3 seat(float partial) { return anchor(seatAnchor, partial); }
    /**
     * Camera sway is the seat's animated displacement from its rest spot, scaled and clamped per
     * axis. For 10 ticks after a crash a fading sine bob is added; at age 5 this adds sin(12) *
     * 0.25 * 0.5, about -0.07.
     */
    @Override public Vec3 cameraOffset(float partial) {
        Vector3f rest = ValstraxAssaultRig.world(Mth.m_14189_(partial, dragon.f_19859_, dragon.m_146908_()))
                .transformPosition(new Vector3f(referenceSeat));
        Vec3 movement = seat(partial).m_82546_(dragon.geometryOrigin(partial)).m_82492_(rest.x, rest.y, rest.z);
        float age = dragon.m_9236_().m_46467_() - state().m_128454_("CrashTime") + partial;
        double impact = state().m_128441_("CrashTime") && age >= 0 && age < 10
                ? Math.sin(age * 2.4) * 0.25 * (1.0F - age / 10.0F) : 0.0;
        return new Vec3(Mth.m_14008_(movement.f_82479_ * 0.18, -0.35, 0.35),
                Mth.m_14008_(movement.f_82480_ * 0.32, -0.6, 0.6) + impact,
                Mth.m_14008_(movement.f_82481_ * 0.18, -0.35, 0.35));
    }
    /** Ground distance per tick taken from the timing of the looping move clip. */
    public static double movementPerTick() {
        // 20 ticks per second; if the loop covers a block every 0.5 seconds, this gives 0.1 blocks
        // per tick.
        return 1.0 / (20.0F * ValstraxLocomotion.secondsPerBlock("em086_05_05022_Loop"));
    }
    /**
     * While mountProgress is below 1 the rider travels the mount path from the stored start point
     * toward the live seat.
     */
    @Override public Vec3 riderPosition(float partial) { Vec3 back = seat(partial);
        return mountProgress(partial) < 1.0F ? MountPath.position(mountOrigin(), back, mountProgress(partial)) : back; }
    @Override public Vec3 wireAnchor(int hand, int branch, float partial) {
        // Rein anchors on the neck and forelimb surfaces.
        return anchor(wireAnchors[(branch == 0 ? 0 : 2) + (hand == 0 ? 0 : 1)], partial);
    }
    /**
     * loop is clamped to a valid index and u to 0..1, then the point is interpolated between
     * neighbouring anchors. With 5 points and u = 0.6, sample is 2.4, so the point lies 0.4 of the
     * way from point 2 to point 3. With u = 1, i is capped at 3 and the fraction is 1, giving the
     * last point. Each loop needs at least two anchors.
     */
    @Override public Vec3 bindingPoint(int loop, float u, float partial) {
        Anchor[] points = BINDINGS.loops[Mth.m_14045_(loop, 0, BINDINGS.loops.length - 1)];
        float sample = Mth.m_14036_(u, 0, 1) * (points.length - 1);
        int i = Math.min(points.length - 2, (int) sample);
        return anchor(points[i], partial).m_165921_(anchor(points[i + 1], partial), sample - i);
    }

    /**
     * Damage counts only while idle, off cooldown and alive, from a source that RideRules does not
     * suppress. The attacker must be a Mob, or a server player off the ground with a fall distance
     * above 0.
     */
    public void accumulate(DamageSource source, float damage) {
        if (cooldown > 0 || controlled() || ready() || !dragon.m_6084_()
                || RideRules.suppressesReadyBuildup(source)
                || !(source.m_7639_() instanceof LivingEntity attacker)
                || !(attacker instanceof Mob || attacker instanceof ServerPlayer player
                && !player.m_20096_() && player.f_19789_ > 0.0F))
            return;
        buildup += damage;
        // Crossing 80 resets buildup to zero, so any extra damage is lost rather than carried into
        // the next buildup.
        if (buildup >= 80.0F) {
            buildup = 0;
            dragon.stopForRide();
            update(tag -> { tag.m_128405_("Gauge", 0); tag.m_128405_("State", 1); tag.m_128405_("Time", 240); });
            dragon.startRideReady();
        }
    }

    /**
     * The player must be active, not riding, in the same level and not blocked by CommonEvents.
     */
    @Override public boolean interact(ServerPlayer player) {
        if (!ready() || CommonEvents.disabled(player) || player.m_5833_() || player.m_20159_() || !player.m_6084_() || player.m_9236_() != dragon.m_9236_())
            return false;
        // Unless RideTransfer authorizes the player, the squared distance limit of 256 keeps
        // mounts within 16 blocks.
        if (!RideTransfer.authorized(dragon, player) && player.m_20280_(dragon) > 256.0) return false;
        Vec3 from = player.m_20182_(), back = seat(0);
        // Sweeps the player's box along 18 samples of the mount path; any collision refuses the
        // mount, so the later tick sweep rarely has to cancel it.
        for (int i = 1; i <= 18; i++) {
            Vec3 next = MountPath.position(from, back, i / 18.0F);
            AABB box = player.m_20191_().m_82383_(next.m_82546_(from));
            if (dragon.m_9236_().m_186434_(player, box).iterator().hasNext()) return false;
        }
        // The tag is switched to controlled only after the attachment accepts the rider, so a
        // refused mount leaves the ready state untouched.
        if (!RideAttachments.mount(dragon, player)) return false;
        update(tag -> {
            tag.m_128405_("State", 2); tag.m_128405_("Walls", 0); tag.m_128473_("CrashTime");
            // Gives 2000 ride ticks and the evade stock that RideResources grants for this dragon.
            tag.m_128405_("Time", 2000); tag.m_128405_("Gauge", 0); tag.m_128405_("Evades", RideResources.stock(dragon));
            tag.m_128356_("MountStart", dragon.m_9236_().m_46467_());
            tag.m_128347_("FromX", from.f_82479_); tag.m_128347_("FromY", from.f_82480_); tag.m_128347_("FromZ", from.f_82481_);
        });
        gesture(7, 36);
        return true;
    }

    /**
     * Records a gesture mode, its length and its start tick, which gestureTime and the finisher
     * chord check read back.
     */
    private void gesture(int mode, int ticks) {
        update(tag -> { tag.m_128405_("Gesture", mode); tag.m_128405_("GestureLength", ticks);
            tag.m_128356_("GestureStart", dragon.m_9236_().m_46467_()); });
    }

    /**
     * Command codes as handled here: 1 and 2 attack, 3 evades, 4 launches, 5 starts the finisher,
     * 6 dismounts. During a terrain traversal only 6 is accepted.
     */
    @Override public void input(ServerPlayer player, int command, float forward, float sideways, float yaw, boolean running) {
        if (traversal.active() && command != 6) return;
        // The session may reject the input (null) or rewrite the stick values, so the rewritten
        // values replace the parameters below.
        RideSession.Input rideInput = session.accept(dragon, controlled(), player, command, forward,
                sideways, yaw, running, recoveryWindow(), wallRecoveryLocked(), walls, evadeStock());
        if (rideInput == null) return;
        forward = rideInput.forward();
        sideways = rideInput.sideways();
        yaw = rideInput.yaw();
        running = rideInput.running();
        if (command == 6) { end(); return; }
        // No steering or actions while the mount or rise animation plays.
        if (starting()) return;
        this.forward = running ? Mth.m_14036_(forward, -1, 1) : 0;
        this.sideways = running ? Mth.m_14036_(sideways, -1, 1) : 0;
        this.yaw = yaw;
        update(tag -> tag.m_128350_("Steering", this.sideways));
        if (command == 6) end();
        else if (command == 3 && finisher == 0 && evadeTicks == 0 && launchTicks == 0 && RideResources.canEvade(dragon, recoveryWindow() > 0 || !dragon.available())) {
            // cancel marks an evade that interrupts a wall recovery or a busy dragon; spend uses
            // it when charging the evade stock.
            boolean cancel = recoveryWindow() > 0 || !dragon.available();
            RideEvadeMotion.Choice choice = RideEvadeMotion.choose(dragon.m_146908_(), yaw, forward, sideways);
            // With no stick input the evade goes backwards relative to the body, because forward
            // is -1 along the dragon's own yaw.
            Vec3 wish = forward == 0 && sideways == 0 ? direction(dragon.m_146908_(), -1, 0) : direction(yaw, forward, sideways);
            // During wall recovery, a wish pointing along the launch direction (dot above 0.1)
            // would drive back into the wall, so the evade is re-chosen straight away from it.
            if (recoveryWindow() > 0 && wish.m_82526_(moveDirection) > 0.1) {
                Vec3 away = moveDirection.m_82490_(-1);
                choice = RideEvadeMotion.choose(dragon.m_146908_(),
                        (float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)), 1, 0);
            }
            evadeHeading = choice.heading();
            // The characters after the first eleven of the chosen action name give the side:
            // front, back, left or anything else as right.
            String side = choice.action().substring(11);
            evadeMirror = false;
            // On ground, support or in water one clip per side is enough. In the air a three-clip
            // chain is used, where right plays the left clips mirrored for its first two phases
            // and has its own end clip.
            if (dragon.m_20096_() || MonsterEnvironment.supported(dragon) || dragon.m_20072_()) {
                String clip = switch (side) {
                    case "front" -> "em086_05_05005";
                    case "back" -> "em086_05_05004";
                    case "left" -> "em086_05_05007";
                    default -> "em086_05_05006";
                };
                evadeClips = new String[] { clip };
            } else {
                evadeMirror = side.equals("right");
                evadeClips = switch (side) {
                    case "front" -> new String[] { "em086_05_05029", "em086_05_05030_Loop", "em086_05_05031" };
                    case "back" -> new String[] { "em086_05_05038", "em086_05_05039_Loop", "em086_05_05040" };
                    default -> new String[] { "em086_05_05032", "em086_05_05033_Loop",
                            evadeMirror ? "em086_05_05037" : "em086_05_05034" };
                };
            }
            // Yaw, body yaw and head yaw are all set, so the evade's root travel, rotated by
            // evadeHeading, lines up with the model.
            dragon.m_146922_(evadeHeading); dragon.f_20883_ = evadeHeading; dragon.f_20885_ = evadeHeading;
            evadePhase = 0; beginEvadePhase();
            update(tag -> {
                tag.m_128405_("Evades", RideResources.spend(dragon, cancel)); tag.m_128405_("Window", 0);
            });
            // Gesture modes 3 to 6 are front, right, left and back, lasting as long as the first
            // evade phase.
            gesture(side.equals("right") ? 4 : side.equals("left") ? 5 : side.equals("front") ? 3 : 6, evadeTicks);
        } else if (finisher > 0 || launchTicks > 0 || evadeTicks > 0) {
            // Other commands wait while a finisher, launch or evade is running.
        } else if (command == 4 && dragon.available() && recoveryWindow() == 0) {
            // A launch lasts 24 ticks along the camera yaw, and the dragon snaps to face that way
            // at once.
            launchTicks = 24; moveDirection = direction(yaw, 1, 0); faceMovement();
            dragon.ridePose(true, true);
            gesture(2, 24);
        } else {
            // chord lets the finisher cut into a running move, but only with a full gauge and
            // within 5 ticks of the last gesture start.
            boolean chord = command == 5 && gauge() >= 100 && gestureTime(0) <= 5 && dragon.movePhase() != null;
            // branch lets a strong attack follow from inside the current move when
            // ValstraxRideActions allows it at this point in the clip, given in 1/60-second units.
            boolean branch = command == 2 && ValstraxRideActions.strongBranch(dragon.moveId(), dragon.sourceSoundMotion(),
                    dragon.activeSeconds(0) * 60.0F);
            if ((command == 1 || command == 2 || command == 5) && (dragon.available() || chord || branch)) {
                // A finisher request without a full gauge is dropped without falling through to
                // other actions.
                if (command == 5 && gauge() < 100) return;
                if (chord) dragon.stopForRide(); // Stop the active move before the finisher starts.
                LivingEntity target = command == 5 ? aim.finisher(dragon, yaw, dragon::groundTarget)
                        : aim.find(dragon, yaw, dragon::groundTarget);
                // The finisher needs a target in the aimed direction before the other three
                // quarters are searched.
                if (command == 5 && target == null) return;
                // The finisher takes the nearest target found in any of the other quarter directions.
                if (command == 5) for (int i = 1; i < 4; i++) {
                    LivingEntity candidate = aim.find(dragon, yaw + i * 90, dragon::groundTarget);
                    if (candidate != null && (target == null || dragon.m_20280_(candidate) < dragon.m_20280_(target)))
                        target = candidate;
                }
                // The wrapped angle from the dragon's heading to the target is negative when the
                // target lies to the left, and this picks the attack variant.
                boolean left = target != null && Mth.m_14177_(RideAim.yaw(dragon, target) - dragon.m_146908_()) < 0;
                // The finisher first tries a turn toward the target; only if no turn starts does
                // it begin the finisher sequence directly.
                boolean accepted = command == 5
                        ? dragon.beginRiddenTurn(target) || dragon.beginRiddenSequence(target,
                        ValstraxRideActions.finisher(dragon.stance() == ValstraxCombatRules.Stance.JET))
                        : dragon.beginRiddenSequence(target, ValstraxRideActions.attacks(command, forward, sideways,
                        dragon.powered(), left));
                if (accepted) {
                    aim.commit(dragon, target);
                    gesture(command == 1 ? 1 : 2, 60);
                    if (command == 5) {
                        // Phase 1 means the turn is running and tick will start the sequence
                        // afterwards; phase 2 means the finisher move already runs.
                        finisher = dragon.movePhase() == null ? 1 : 2; finisherTarget = target;
                        if (finisher == 2) gesture(9, 240);
                        this.sideways = 0; this.forward = 0; fullGaugeTicks = 0; update(tag -> tag.m_128405_("Gauge", 0));
                        // The finisher's gauge is consumed at once, and the ride is guaranteed at
                        // least 600 ticks for it.
                        update(tag -> tag.m_128405_("Time", Math.max(time(), 600)));
                    }
                }
            }
        }
    }
    /**
     * yaw is in degrees; forward maps to (-sin, 0, cos) and side to (cos, 0, sin). For example,
     * yaw 0 with forward 1 gives (0, 0, 1). faceMovement applies the inverse atan2.
     */
    private static Vec3 direction(float yaw, float forward, float side) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians) * forward + Math.cos(radians) * side, 0,
                Math.cos(radians) * forward + Math.sin(radians) * side).m_82541_();
    }

    /**
     * Each hit dealt adds 15 gauge up to 100, so seven hits fill it; hits during a finisher do not
     * refill it.
     */
    public void dealtDamage() { if (controlled() && finisher == 0) update(tag -> tag.m_128405_("Gauge", Math.min(100, gauge() + 15))); }
    /**
     * Damage taken costs twice its value in ride ticks, truncated; 7.5 damage removes 15 ticks.
     */
    public void receivedDamage(float damage) { if (controlled()) update(tag -> tag.m_128405_("Time", Math.max(0, time() - (int) (damage * 2)))); }

    /**
     * Returns false when the ride ends or nothing is active, and true when this tick was handled.
     * The branches run in priority order: traversal, ready, mounting, rise, launch, wall recovery,
     * evade, finisher, move, then free steering.
     */
    public boolean tick() {
        if (!dragon.m_9236_().f_46443_ && controlled()) {
            // The session check and evade recharge run only on the server, and stale input older
            // than 5 ticks stops the steering.
            if (!session.tick(dragon)) { end(); return false; }
            update(tag -> tag.m_128405_("Evades", session.recharge(dragon, evadeStock(), 100)));
            if (session.inputExpired(5)) { sideways = 0; forward = 0; }
        }
        // Fall distance is cleared each controlled tick for the dragon and its passengers, so
        // jumps and launches deal no fall damage.
        if (controlled()) { dragon.f_19789_ = 0; for (Entity passenger : dragon.m_20197_()) passenger.f_19789_ = 0; }
        // A running traversal takes over the whole tick and still drains ride time; losing the
        // rider or running out of time resets it and ends the ride.
        if (traversal.active()) {
            if (!dragon.m_6084_() || !controlled() || !dragon.m_20160_() || CommonEvents.disabled(dragon)
                    || time() <= 0) { traversal.reset(dragon); end(); return true; }
            update(tag -> tag.m_128405_("Time", Math.max(0, time() - 1)));
            traversal.tick(dragon, dragon.terrainPhaseTicks(RideTraversal.Phase.START,
                    traversal.descending(), 11), dragon.terrainPhaseTicks(RideTraversal.Phase.AIR,
                    traversal.descending(), 11), dragon.terrainPhaseTicks(RideTraversal.Phase.LAND,
                    traversal.descending(), 27), this::terrainPose);
            return true;
        }
        if (cooldown > 0) cooldown--;
        if (!dragon.m_6084_()) { if (controlled() || ready()) end(); return false; }
        if (!controlled() && !ready()) return false;
        if (ready()) {
            if (time() <= 0) { end(); return false; }
            // Once the RIDE_START animation has played its full length the dragon settles into the
            // ready pose.
            if (dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_START && dragon.stageAge(0) >= dragon.stage().ticks)
                dragon.ridePose(false, false);
            update(tag -> tag.m_128405_("Time", Math.max(0, time() - 1))); return true;
        }
        // Any tick without a live, active server-player rider ends the ride.
        if (!(RideAttachments.rider(dragon) instanceof ServerPlayer player) || !player.m_6084_() || player.m_5833_()) { end(); return false; }
        if (mounting()) {
            Vec3 desired = riderPosition(0), from = player.m_20182_();
            // Sweeps the rider's box toward the seat in 0.25-block steps, so a gap of 1.1 blocks
            // takes 5 checks; a blocked step ends the ride.
            int steps = Math.max(1, (int) Math.ceil(from.m_82554_(desired) / 0.25));
            for (int i = 1; i <= steps; i++) if (dragon.m_9236_().m_186434_(player,
                    player.m_20191_().m_82383_(from.m_165921_(desired, i / (double) steps).m_82546_(from))).iterator().hasNext())
                { end(); return false; }
            return true;
        }
        // Mounting is finished, so a dragon still in the ready or start stage rises first.
        if (dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_READY || dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_START) {
            dragon.riseForRide();
            return true;
        }
        if (dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_RISE) {
            if (dragon.stageAge(0) >= dragon.stage().ticks) dragon.ridePose(true, false);
            return true;
        }
        // Running out of time ends the ride except during a finisher, which may run past zero.
        if (time() <= 0 && finisher == 0) { end(); return false; }
        update(tag -> tag.m_128405_("Time", Math.max(0, time() - 1)));
        if (finisher > 0) {
            // An invalid finisher target is dropped to null but the finisher keeps going without
            // it.
            if (!validFinisherTarget()) finisherTarget = null;
            dragon.m_6710_(finisherTarget);
        } else dragon.m_6710_(aim.target(dragon));
        // Outside a finisher the ride ends as soon as RideRules.punisherTicks reports zero for the
        // dragon.
        if (finisher == 0 && RideRules.punisherTicks(dragon) == 0) { end(); return false; }
        if (launchTicks > 0) {
            faceMovement();
            // Each launch tick tries 1.35 blocks along the launch direction; if the terrain cannot
            // carry the charge, only the launch stops.
            Vec3 launchStep = RideEnvironment.movement(dragon, moveDirection.m_82490_(1.35));
            if (!MonsterEnvironment.chargeSupported(dragon, launchStep)) {
                launchTicks = 0; dragon.ridePose(true, false);
            } else {
                boolean headWall = RideCollision.headBlocked(dragon, launchStep);
                if (!headWall) dragon.m_6478_(MoverType.SELF, launchStep);
                // Hitting the wall with the head or colliding sideways counts as a crash: 30
                // damage, wall pose, a recovery window as long as RIDE_WALL, and 140 ticks off
                // ride time.
                if (headWall || dragon.f_19862_) {
                    walls++; dragon.rideCrashDamage(30.0F); wallImpact(); launchTicks = 0;
                    wallMotion.begin(dragon); dragon.rideWallPose();
                    update(tag -> { tag.m_128405_("Walls", walls); tag.m_128356_("CrashTime", dragon.m_9236_().m_46467_());
                        tag.m_128405_("Window", ValstraxAssaultEntity.Stage.RIDE_WALL.ticks);
                        tag.m_128405_("Time", Math.max(0, time() - 140)); });
                    RideMessages.wall(player, walls);
                } else for (Mob other : dragon.m_9236_().m_6443_(Mob.class, dragon.m_20191_().m_82400_(1.0), e -> e != dragon))
                    if (other.m_6469_(dragon.m_269291_().m_269333_(dragon), 60.0F)) {
                        dealtDamage(); RideTransfer.contact(dragon, other); break;
                    }
                if (RideTransfer.afterContacts(dragon)) return true;
                // The countdown pauses while a recovery window is open, and a launch that runs out
                // without crashing ends the ride.
                if (launchTicks > 0 && recoveryWindow() == 0) launchTicks--;
                if (launchTicks == 0 && recoveryWindow() == 0 && controlled()) end();
            }
            return true;
        } else if (recoveryWindow() > 0) {
            // Wall recovery moves the dragon by the wall clip's root travel and turns it by the
            // clip's heading change since its start.
            if (dragon.stage() == ValstraxAssaultEntity.Stage.RIDE_WALL) {
                ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
                float seconds = dragon.activeSeconds(0);
                Vector3f root = rig.rootTravel(dragon.activeClip(), seconds).mul(ValstraxAssaultRig.MODEL_SCALE);
                wallMotion.advance(dragon, new Vec3(root.x, 0, root.z),
                        rig.sourceHeading(dragon.activeClip(), seconds, false)
                                - rig.sourceHeading(dragon.activeClip(), 0, false));
            }
            update(tag -> tag.m_128405_("Window", recoveryWindow() - 1));
            // Each tick shortens the window by one, and RideSession decides from the window, lock
            // and wall count when the ride ends.
            if (RideSession.wallFinished(recoveryWindow(), wallRecoveryLocked(), walls)) { end(); return false; }
            return true;
        } else if (evadeTicks > 0) {
            // An evade whose stage was interrupted is dropped quietly rather than ending the ride.
            if (evadeClips == null || dragon.stage() != ValstraxAssaultEntity.Stage.RIDE_EVADE) { evadeTicks = 0; evadeClips = null; return true; }
            ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
            // Clip time never runs backwards and never passes evadeTicks / 20. With previous 0.2,
            // activeSeconds 0.35 and evadeTicks 6, it advances to min(0.35, 0.3) = 0.3.
            float seconds = Math.max(evadePreviousSeconds, Math.min(dragon.activeSeconds(0), evadeTicks / 20.0F));
            Vector3f travel = rig.rootTravel(dragon.activeClip(), seconds);
            travel.sub(rig.rootTravel(dragon.activeClip(), evadePreviousSeconds));
            evadePreviousSeconds = seconds;
            // Mirroring flips local x only in the start and loop clips, matching rideEvadePose;
            // the end clips already face the right way.
            if (evadeMirror && evadePhase < 2) travel.x = -travel.x;
            ValstraxAssaultRig.world(evadeHeading).transformDirection(travel);
            Vec3 movement = new Vec3(travel.x, 0, travel.z);
            traversal.move(dragon, movement, this::terrainPose, this::bodyClear, landingDistance(movement));
            // If the evade movement starts a terrain traversal, such as a drop or climb, the evade
            // is abandoned in favour of it.
            if (traversal.active()) { evadeTicks = 0; evadeClips = null; return true; }
            // A phase ends when the stage age reaches its tick budget; the chain then moves to the
            // next clip or returns to the ridden pose.
            if (dragon.stageAge(0) >= evadeTicks) {
                if (++evadePhase < evadeClips.length) beginEvadePhase();
                else { evadeTicks = 0; evadeClips = null; dragon.ridePose(true, false); }
            }
            return true;
        } else if (finisher > 0) {
            // Phase 1 keeps ticking the turn, then starts the finisher sequence once the dragon is
            // free. If the sequence cannot start, the ride ends, as it does when phase 2's move
            // phase ends.
            if (finisher == 1) {
                if (dragon.stage() == ValstraxAssaultEntity.Stage.TURN) dragon.tickRiddenAttack();
                else if (dragon.available() && dragon.beginRiddenSequence(finisherTarget,
                        ValstraxRideActions.finisher(dragon.stance() == ValstraxCombatRules.Stance.JET)))
                    { finisher = 2; gesture(9, 240); }
                else { end(); return false; }
            } else if (dragon.movePhase() != null) { dragon.aimRiddenFinisher(finisherTarget); dragon.tickRiddenAttack(); }
            else { end(); return false; }
            return true;
        } else if (dragon.movePhase() != null) { dragon.tickRiddenAttack(); return true; }
        else if (forward == 0 && sideways == 0) {
            dragon.ridePose(true, false);
            traversal.move(dragon, Vec3.f_82478_, this::terrainPose, this::bodyClear, landingDistance(Vec3.f_82478_));
        } else {
            Vec3 direction = direction(yaw, forward, sideways);
            float desiredYaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
            // Turns at most 12 degrees per tick toward the stick direction, with body and head yaw
            // following.
            dragon.m_146922_(Mth.m_14148_(dragon.m_146908_(), desiredYaw, 12.0F));
            dragon.f_20883_ = dragon.m_146908_(); dragon.f_20885_ = dragon.m_146908_();
            float heading = dragon.m_146908_() * 0.017453292F;
            // Speed scales with the cosine of the remaining turn, clamped at zero; 60 degrees off
            // gives half speed, and beyond 90 degrees the dragon turns on the spot.
            float turn = Math.max(0.0F, Mth.m_14089_(Mth.m_14177_(desiredYaw - dragon.m_146908_()) * 0.017453292F));
            Vec3 movement = new Vec3(-Mth.m_14031_(heading), 0, Mth.m_14089_(heading)).m_82490_(movementPerTick() * turn);
            traversal.move(dragon, movement, this::terrainPose, this::bodyClear, landingDistance(movement));
            if (!traversal.active()) dragon.ridePose(true, true);
        }
        // Moving reflects the stick values, not whether the dragon actually moved.
        update(tag -> tag.m_128379_("Moving", forward != 0 || sideways != 0));
        return true;
    }

    /**
     * Inverse of direction(): yaw = atan2(-x, z) in degrees, applied to yaw, body and head.
     */
    private void faceMovement() {
        float heading = (float) Math.toDegrees(Math.atan2(-moveDirection.f_82479_, moveDirection.f_82481_));
        dragon.m_146922_(heading); dragon.f_20883_ = heading; dragon.f_20885_ = heading;
    }
    /**
     * The squared-distance limit of 16384 keeps the target within 128 blocks; players and allied
     * or passenger entities are never valid finisher targets.
     */
    private boolean validFinisherTarget() {
        // Checked every tick while the finisher runs.
        return finisherTarget != null && finisherTarget.m_6084_() && !finisherTarget.m_213877_()
                && finisherTarget.m_9236_() == dragon.m_9236_()
                && dragon.groundTarget(finisherTarget) && !(finisherTarget instanceof Player)
                && !dragon.m_7307_(finisherTarget) && !dragon.m_20363_(finisherTarget)
                && dragon.m_20280_(finisherTarget) <= 16384;
    }

    /**
     * The airborne loop phase is fixed at 6 ticks; other clips last their duration rounded up to
     * ticks, with at least 1. A 0.52-second clip gets 11 ticks.
     */
    private void beginEvadePhase() {
        String clip = evadeClips[evadePhase];
        evadeTicks = evadePhase == 1 ? 6
                : Math.max(1, (int) Math.ceil(ValstraxAssaultRig.INSTANCE.duration(clip) * 20.0F));
        evadePreviousSeconds = 0; dragon.rideEvadePose(clip, evadeMirror && evadePhase < 2);
    }

    /** Landing distance along the movement, measured from the head bounds and clamped to 2..15 blocks. */
    public double landingDistance(Vec3 movement) {
        Vec3 axis = (movement.m_165925_() > 1.0E-4 ? movement : dragon.m_20154_())
                .m_82542_(1, 0, 1).m_82541_();
        double reach = 0;
        Optional<AABB> head = dragon.partBounds(0, 0.0F);
        if (head.isPresent()) {
            AABB bounds = head.get();
            Vec3 edge = new Vec3(axis.f_82479_ >= 0 ? bounds.f_82291_ : bounds.f_82288_,
                    dragon.m_20186_(), axis.f_82481_ >= 0 ? bounds.f_82293_ : bounds.f_82290_);
            reach = edge.m_82546_(dragon.m_20182_()).m_82526_(axis);
        }
        return Math.min(15.0, Math.max(2.0, reach + dragon.m_20205_() + 1.0));
    }

    /**
     * The moved main box must pass the level check first. The head, neck and part 8 boxes are then
     * trimmed to the part above the clearance floor, so ground under the legs does not block them.
     */
    public boolean bodyClear(Vec3 offset) {
        if (!dragon.m_9236_().m_45756_(dragon, dragon.m_20191_().m_82383_(offset).m_82406_(0.02))) return false;
        // Only the parts of the body boxes above the body clearance floor are checked for collisions.
        double floor = dragon.m_20186_() + offset.f_82480_ + MonsterEnvironment.bodyClearance(dragon, 0.1);
        for (int part : new int[] { 0, 1, 8 }) {
            Optional<AABB> bounds = dragon.partBounds(part, 0.0F);
            if (bounds.isEmpty()) continue;
            AABB shifted = bounds.get().m_82383_(offset);
            // A part lying wholly below the floor is skipped.
            if (shifted.f_82292_ <= floor) continue;
            AABB clear = new AABB(shifted.f_82288_, Math.max(shifted.f_82289_, floor), shifted.f_82290_,
                    shifted.f_82291_, shifted.f_82292_, shifted.f_82293_).m_82406_(0.02);
            if (dragon.m_9236_().m_186434_(dragon, clear).iterator().hasNext()) return false;
        }
        return true;
    }

    /** Largest fraction of the travel that the body parts can move through without a collision. */
    public float safeMovement(Vec3 travel) {
        ArrayList<AABB> body = new ArrayList<>();
        double floor = dragon.m_20186_() + MonsterEnvironment.bodyClearance(dragon, 0.1);
        for (int part : new int[] { 0, 1, 8 }) dragon.partBounds(part, 0.0F).ifPresent(bounds -> {
            if (bounds.f_82292_ > floor + 0.02) body.add(new AABB(bounds.f_82288_, Math.max(bounds.f_82289_, floor),
                    bounds.f_82290_, bounds.f_82291_, bounds.f_82292_, bounds.f_82293_).m_82406_(0.02));
        });
        int steps = Math.max(1, (int) Math.ceil(travel.m_165924_() / 0.2));
        float safe = 0;
        for (int step = 1; step <= steps; step++) {
            float fraction = step / (float) steps;
            Vec3 offset = travel.m_82490_(fraction); boolean blocked = false;
            for (AABB bounds : body)
                if (dragon.m_9236_().m_186434_(dragon, bounds.m_82383_(offset)).iterator().hasNext())
                    { blocked = true; break; }
            if (blocked) break;
            safe = fraction;
        }
        return safe;
    }

    /**
     * Finds the impact point with a ray at 60% of body height (at least 0.5) reaching width plus 2
     * along the launch direction. A miss falls back to half the width ahead and the reversed
     * direction as the normal. The point is pushed 0.12 out of the surface so particles spawn
     * outside it.
     */
    private void wallImpact() {
        if (!(dragon.m_9236_() instanceof ServerLevel level)) return;
        Vec3 from = dragon.m_20182_().m_82520_(0, Math.max(0.5, dragon.m_20206_() * 0.6), 0);
        BlockHitResult contact = level.m_45547_(new ClipContext(from,
                from.m_82549_(moveDirection.m_82490_(dragon.m_20205_() + 2.0F)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon));
        Vec3 point = contact.m_6662_() == HitResult.Type.BLOCK ? contact.m_82450_()
                : from.m_82549_(moveDirection.m_82490_(dragon.m_20205_() * 0.5));
        Vec3 normal = contact.m_6662_() == HitResult.Type.BLOCK
                ? Vec3.m_82528_(contact.m_82434_().m_122436_()) : moveDirection.m_82490_(-1);
        point = point.m_82549_(normal.m_82490_(0.12));
        BlockState block = level.m_8055_(contact.m_82425_());
        // Block debris is spawned only for a non-air block state; the smoke burst and crash sound
        // play either way.
        if (!block.m_60795_()) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, block),
                point.f_82479_, point.f_82480_, point.f_82481_, 45, 0.7, 0.7, 0.7, 0.18);
        level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                18, 0.5, 0.5, 0.5, 0.12);
        level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.4F, 0.65F);
        // Velocity is zeroed so the dragon does not keep sliding into the wall.
        dragon.m_20256_(Vec3.f_82478_);
    }

    /**
     * Clears every transient field and resets the tag's ride values, with Evades restored to 3.
     * The 3600-tick cooldown it sets blocks any new buildup or spider ready until tick counts it
     * down. finishRide runs last, after the data is already idle.
     */
    public void end() {
        session.reset(dragon);
        finisherTarget = null;
        aim.clear(); dragon.m_6710_(null); traversal.reset(dragon); RideAttachments.dismount(dragon); cooldown = 3600;
        sideways = 0; forward = 0; finisher = 0; fullGaugeTicks = 0; walls = 0; launchTicks = 0; evadeTicks = 0;
        evadeClips = null; evadePhase = 0; evadePreviousSeconds = 0; evadeMirror = false;
        update(tag -> { tag.m_128405_("State", 0); tag.m_128405_("Time", 0); tag.m_128405_("Gauge", 0);
            tag.m_128405_("Window", 0); tag.m_128405_("Walls", 0); tag.m_128405_("Evades", 3);
            tag.m_128350_("Steering", 0); tag.m_128379_("Moving", false); });
        dragon.finishRide();
    }

    /**
     * Stores the ride tag together with Cooldown and Buildup, which otherwise live only in fields.
     */
    public CompoundTag save() { CompoundTag tag = state().m_6426_(); tag.m_128405_("Cooldown", cooldown);
        tag.m_128350_("Buildup", buildup); return tag; }
    /**
     * A saved controlled ride comes back as ready, with gauge and finisher cleared, so the player
     * has to mount again after loading.
     */
    public void load(CompoundTag tag) { finisher = 0; finisherTarget = null; aim.clear(); cooldown = tag.m_128451_("Cooldown"); buildup = tag.m_128457_("Buildup");
        tag = tag.m_6426_(); tag.m_128405_("Gauge", 0);
        if (tag.m_128451_("State") == 2) tag.m_128405_("State", 1); dragon.rideData(tag); }
}
