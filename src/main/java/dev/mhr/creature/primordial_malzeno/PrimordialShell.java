/*
 * Runs the primordial creature's projectiles and ground effects, each shaped by the JSON record
 * named by its synced kind string. The static spawners find ground points with `ground` and add
 * shells, some with a start delay. On the server, each tick checks the owner and waits for the
 * start tick. It then moves the shell with `advanceMovement`, builds hit capsules with `volumes`
 * and damages or stuns each valid target at most once. When they expire, mine_sign and
 * satellite_wait shells spawn follow-up shells, and satellite_seek turns into a satellite_hit
 * shell on contact.
 */
package dev.mhr.creature.primordial_malzeno;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mhr.Mhr;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.ImpactResponse;
import dev.mhr.review.CreatureReview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class PrimordialShell extends Projectile {
    /**
     * Loaded once when the class loads. Each kind key holds a record with move, hit, shapes and
     * request_id entries; the schedule keys are read only by the static spawners.
     */
    static final JsonObject DATA = PrimordialRig.read("/data/mhr/primordial_malzeno/native-shells.json", JsonObject.class);
    /**
     * Kind and start tick are synced so the client can compute `effectAge` and `beamLength` from
     * the same values the server uses.
     */
    private static final EntityDataAccessor<String> KIND = SynchedEntityData.m_135353_(PrimordialShell.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(PrimordialShell.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.m_135353_(PrimordialShell.class, EntityDataSerializers.f_135028_);
    /**
     * UUIDs of targets already struck; this is what limits each target to one hit per shell, and
     * it is copied into the satellite_hit shell so its blast skips them.
     */
    private final Set<UUID> hit = new HashSet<>();
    private int delay;
    /**
     * Lifetime in ticks, measured from START rather than from spawning, so a start delay does not
     * use up any of it.
     */
    private int life;
    /**
     * Owner generation at creation; a laser is discarded once the owner's generation moves on.
     */
    private int sourceGeneration;
    private Vec3 direction = Vec3.f_82478_;
    /**
     * Position before the latest move, used by `volumes` to sweep the hit shapes across the step
     * just taken.
     */
    private Vec3 previous = Vec3.f_82478_;
    private UUID targetId;
    private double speed;

    public PrimordialShell(EntityType<? extends PrimordialShell> type, Level level) {
        super(type, level);
    }

    /**
     * Rejects kinds missing from DATA, then faces the shell along the normalized direction, sets
     * its start tick to the current game time plus the delay, and records the owner's current
     * target only if the owner still counts it as valid.
     */
    PrimordialShell(PrimordialEntity owner, String kind, Vec3 at, Vec3 direction, int delay) {
        this(PrimordialModule.SHELL.get(), owner.m_9236_());
        if (!DATA.has(kind)) throw new IllegalArgumentException("Unknown native shell " + kind);
        m_5602_(owner);
        m_146884_(at);
        previous = at;
        this.direction = direction.m_82541_();
        // Yaw follows the entity convention: direction (0,0,1) gives 0 degrees and (-1,0,0) gives
        // atan2(1,0) = 90 degrees.
        m_146922_((float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_)));
        // Pitch is the negated elevation angle, so a straight-up direction gives -90 degrees.
        m_146926_((float) -Math.toDegrees(Math.atan2(direction.f_82480_, Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_))));
        this.delay = Math.max(0, delay);
        sourceGeneration = owner.generation();
        f_19804_.m_135381_(KIND, kind);
        // Seconds are converted to ticks with a floor of 1: _lifeTime 0.5 gives 10 ticks, and 0.01
        // rounds to 0 and is raised to 1.
        life = Math.max(1, Math.round(DATA.getAsJsonObject(kind).getAsJsonObject("move").get("_lifeTime").getAsFloat() * 20.0F));
        f_19804_.m_135381_(START, owner.m_9236_().m_46467_() + delay);
        CreatureReview.inheritOwnership(owner, this);
        if (owner.validTarget(owner.m_5448_())) targetId = owner.m_5448_().m_20148_();
        var move = DATA.getAsJsonObject(kind).getAsJsonObject("move");
        // Only satellite_seek later changes this starting speed; other kinds read their speeds
        // from the record each tick.
        speed = move.has("_SpeedZ") ? move.get("_SpeedZ").getAsDouble() : 0.0;
    }

    @Override protected void m_8097_() {
        // Defaults for shells made through the plain entity-type constructor, until the server's
        // values arrive.
        f_19804_.m_135372_(KIND, "mine_sign");
        f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(STAGE, 0);
    }

    public String kind() { return f_19804_.m_135370_(KIND); }
    public boolean begun() { return m_9236_().m_46467_() >= f_19804_.m_135370_(START); }
    public int stage() { return f_19804_.m_135370_(STAGE); }
    /**
     * Ticks since the start tick plus the render fraction, clamped to 0 while the shell is still
     * delayed.
     */
    public float effectAge(float partial) {
        return Math.max(0.0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }
    public String effectAction() { return "state." + kind(); }
    /**
     * Always reads the laser record, whatever this shell's kind. Length grows as _speedZ per
     * second times (age + 1) ticks: speed 100 at age 9 gives 100 × 10 / 20 = 50, capped at
     * _beamLengthLimit. The result is in source units; `volumes` scales the same formula to world
     * units.
     */
    public float beamLength(float partial) {
        var move = DATA.getAsJsonObject("laser").getAsJsonObject("move");
        return (float) Math.min(move.get("_beamLengthLimit").getAsDouble(),
                move.get("_speedZ").getAsDouble() * (effectAge(partial) + 1.0F) / 20.0);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * 25600 is 160 squared, so the shell renders out to 160 blocks.
     */
    @Override public boolean m_6783_(double distance) { return distance < 25600.0; }

    @Override public void m_8119_() {
        super.m_8119_();
        // All movement, spawning and damage happen on the server only.
        if (m_9236_().f_46443_) return;
        // The shell dies with its owner's validity: when the owner is not the creature, is dead,
        // is no longer current, has a nonzero ride state or is in its knockdown pose.
        if (!(m_19749_() instanceof PrimordialEntity owner) || !owner.m_6084_()
                || !CreatureReview.current(this)
                || owner.rideState() != 0 || owner.nativeKnockdownPose()) { m_146870_(); return; }
        if (kind().equals("laser") && owner.generation() != sourceGeneration) { m_146870_(); return; }
        if (!begun()) return;
        // Expiry is checked before movement, so a shell with life L moves and hits on ages 0 to
        // L-1.
        if (effectAge(0.0F) >= life) {
            if (kind().equals("mine_sign")) m_9236_().m_7967_(new PrimordialShell(owner, "mine_blast", m_20182_(), direction, 0));
            if (kind().equals("satellite_wait")) {
                // The seek shell receives this shell's stored target, since its constructor would
                // otherwise take the owner's current target.
                var seek = new PrimordialShell(owner, "satellite_seek", m_20182_(), direction, 0);
                seek.targetId = targetId;
                m_9236_().m_7967_(seek);
            }
            m_146870_(); return;
        }
        var record = DATA.getAsJsonObject(kind());
        // Must be recorded before moving so `volumes` can sweep from the old position to the new
        // one.
        previous = m_20182_();
        // False means the shell was discarded or detonated during the move, so hit tests are
        // skipped.
        if (!advanceMovement(owner, record)) return;
        // A negative request_id marks a purely visual kind that never hits.
        if (record.get("request_id").getAsInt() < 0) return;
        var shapes = volumes(record);
        if (shapes.isEmpty()) return;
        // Union of all shape bounds, widened by 12 blocks for the entity search; exact overlap is
        // tested per volume below.
        var bounds = shapes.get(0).bounds();
        for (var shape : shapes) bounds = bounds.m_82367_(shape.bounds());
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, bounds.m_82400_(12.0), owner::validTarget)) {
            if (hit.contains(target.m_20148_())) continue;
            // Bodies with pose volumes are tested part by part. Other targets use their bounding
            // box when `optionalBox` yields one, and with no box they cannot be hit.
            var targets = target instanceof CombatBody body ? body.poseVolumes(0.0F)
                    : CombatVolume.optionalBox(target.m_20191_()).map(List::of).orElseGet(List::of);
            boolean accepted = false;
            for (var shape : shapes) {
                for (var volume : targets) {
                    if (!shape.intersects(volume)) continue;
                    var contact = shape.intersectionPoint(volume);
                    // Line-of-sight check: the contact is skipped when a block is hit nearer than
                    // the contact point, allowing 0.01 in squared distance.
                    var ray = m_9236_().m_45547_(new ClipContext(m_20182_(), contact, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, this));
                    if (ray.m_6662_() == HitResult.Type.BLOCK && ray.m_82450_().m_82557_(m_20182_()) + 0.01 < contact.m_82557_(m_20182_())) continue;
                    // Base damage is divided by 5, so a _BaseDamage of 50 deals 10.
                    float damage = record.getAsJsonObject("hit").get("_BaseDamage").getAsFloat() / 5.0F;
                    // Zero-damage kinds apply a 15-tick stun and a push along the shell's
                    // direction. They mark the target as hit even when control effects do not
                    // apply to it.
                    if (damage == 0.0F) {
                        if (ControlEffects.canAffect(owner, target) && !ControlEffects.immune(target)) {
                            var stun = new MobEffectInstance(Mhr.ROAR_STUN.get(), 15, 0, false, false, true);
                            // When the normal effect add is refused for a target that can take the
                            // effect, the stun is forced on.
                            if (target.m_7301_(stun) && !target.m_147207_(stun, owner)) target.m_147215_(stun, owner);
                            ImpactResponse.beamPush(target, direction, owner);
                        }
                        hit.add(target.m_20148_()); accepted = true; break;
                    }
                    var source = m_269291_().m_269299_(this, owner);
                    // A target is marked hit, given bloodblight and counted toward the owner's
                    // riding only when the damage call succeeds. A refused hit leaves the target
                    // open to later shapes or later ticks.
                    if ((target instanceof CombatBody contactBody ? contactBody.hurtContact(source, damage, volume.part(), contact)
                            : target.m_6469_(source, damage))) {
                        hit.add(target.m_20148_());
                        PrimordialBloodblight.apply(target, owner);
                        owner.riding.projectileHit(); accepted = true; break;
                    }
                }
                // At most one accepted hit per target per tick; the loop moves on to the next
                // entity.
                if (accepted) break;
            }
        }
        // A seeking satellite detonates as soon as it has struck anything this tick.
        if (kind().equals("satellite_seek") && !hit.isEmpty()) impact(owner);
    }

    /**
     * Works out this tick's displacement by kind; kinds not listed here stay still and return true
     * at once. Record speeds are source units per second, scaled to world units and divided by 20
     * ticks.
     */
    private boolean advanceMovement(PrimordialEntity owner, JsonObject record) {
        var move = record.getAsJsonObject("move");
        Vec3 delta = Vec3.f_82478_;
        if (kind().equals("satellite_seek")) {
            // Only a server level can look up the target by UUID; otherwise the shell keeps its
            // current heading.
            Entity target = targetId == null || !(m_9236_() instanceof ServerLevel server) ? null : server.m_8791_(targetId);
            if (target instanceof LivingEntity living && owner.validTarget(living)) {
                Vec3 desired = living.m_20191_().m_82399_().m_82546_(m_20182_()).m_82541_();
                // The turn blend ramps up as age / 60 and is clamped between the min and max
                // rates: at age 30, 0.5 is used unless the bounds say otherwise.
                double rate = Math.min(move.get("_MaxToTargetQurtRate").getAsDouble(),
                        Math.max(move.get("_MinToTargetQurtRate").getAsDouble(), effectAge(0.0F) / 60.0F));
                direction = direction.m_165921_(desired, rate).m_82541_();
            }
            // Speed rises by _Accel / 20 each tick up to _MaxVelocity, whether or not a target is
            // being tracked.
            speed = Math.min(move.get("_MaxVelocity").getAsDouble(), speed + move.get("_Accel").getAsDouble() / 20.0);
            delta = direction.m_82490_(speed * PrimordialScale.SOURCE_TO_WORLD / 20.0);
        } else if (kind().equals("satellite_wait") || kind().equals("wind_small") || kind().equals("wind_middle")) {
            delta = direction.m_82490_(move.get("_shootSpeedZ").getAsDouble() * PrimordialScale.SOURCE_TO_WORLD / 20.0);
            // The waiting satellite also climbs at _shootSpeedY while drifting forward.
            if (kind().equals("satellite_wait")) delta = delta.m_82520_(0, move.get("_shootSpeedY").getAsDouble() * PrimordialScale.SOURCE_TO_WORLD / 20.0, 0);
            else {
                // Wind shells follow the terrain by snapping the next position to the ground, and
                // vanish when no floor is found.
                var point = ground(owner, m_20182_().m_82549_(delta));
                if (point.isEmpty()) { m_146870_(); return false; }
                delta = point.get().m_82546_(m_20182_());
            }
        }
        // Steps too small to matter skip the collision sweep and count as a move.
        if (delta.m_82556_() < 1.0E-10) return true;
        Vec3 destination = m_20182_().m_82549_(delta);
        double radius = 0.2;
        // The sweep uses the largest shape radius in world units, never less than 0.2.
        for (JsonElement value : record.getAsJsonArray("shapes"))
            radius = Math.max(radius, value.getAsJsonObject().get("R").getAsDouble() * PrimordialScale.SOURCE_TO_WORLD);
        double fraction = 1.0;
        for (var collision : m_9236_().m_186434_(this, new AABB(m_20182_(), destination).m_82400_(radius))) {
            for (AABB box : collision.m_83299_()) {
                // Wind shells sit 0.03 above the ground, so their sphere is raised by radius + 0.1
                // to keep the floor they ride on from stopping them at once.
                var crossed = CombatVolume.box(box).sweepSphere(
                        m_20182_().m_82520_(0, kind().startsWith("wind_") ? radius + 0.1 : 0.0, 0),
                        destination.m_82520_(0, kind().startsWith("wind_") ? radius + 0.1 : 0.0, 0), radius);
                if (crossed.isPresent()) fraction = Math.min(fraction, crossed.get().fraction());
            }
        }
        // The shell advances only up to the earliest block contact fraction.
        m_146884_(m_20182_().m_165921_(destination, fraction));
        if (!m_9236_().m_6857_().m_61935_(m_20191_())) { m_146870_(); return false; }
        m_146922_((float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_)));
        m_146926_((float) -Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_())));
        // Hitting a block detonates a seeking satellite and removes every other moving kind.
        if (fraction < 1.0) {
            if (kind().equals("satellite_seek")) impact(owner); else m_146870_();
            return false;
        }
        return true;
    }

    private void impact(PrimordialEntity owner) {
        // The blast has a zero direction and inherits the hit set, so targets already struck are
        // spared.
        var effect = new PrimordialShell(owner, "satellite_hit", m_20182_(), Vec3.f_82478_, 0);
        effect.hit.addAll(hit);
        m_9236_().m_7967_(effect);
        m_146870_();
    }

    /**
     * Builds one capsule per record shape from P0/P1, or a single point Pos, which gives a sphere.
     * For non-laser shells that moved, two extra capsules sweep each endpoint back to its previous
     * spot, covering the path travelled this tick.
     */
    private List<CombatVolume> volumes(JsonObject record) {
        var result = new ArrayList<CombatVolume>();
        for (JsonElement row : record.getAsJsonArray("shapes")) {
            var shape = row.getAsJsonObject();
            double radius = shape.get("R").getAsDouble() * PrimordialScale.SOURCE_TO_WORLD;
            Vec3 a = offset(shape.has("P0") ? shape.getAsJsonObject("P0") : shape.getAsJsonObject("Pos"));
            Vec3 b = shape.has("P1") ? offset(shape.getAsJsonObject("P1")) : a;
            if (kind().equals("laser")) {
                var move = record.getAsJsonObject("move");
                double length = Math.min(move.get("_beamLengthLimit").getAsDouble(),
                        move.get("_speedZ").getAsDouble() * (effectAge(0.0F) + 1.0F) / 20.0) * PrimordialScale.SOURCE_TO_WORLD;
                // The laser ignores shape positions and uses only their radius, running from the
                // shell along its direction and clipped at the first block.
                a = m_20182_(); b = a.m_82549_(direction.m_82490_(length));
                double stop = 1.0;
                for (var collision : m_9236_().m_186434_(this, new AABB(a, b).m_82400_(radius))) for (AABB box : collision.m_83299_()) {
                    var crossing = CombatVolume.box(box).sweepSphere(a, b, radius);
                    if (crossing.isPresent()) stop = Math.min(stop, crossing.get().fraction());
                }
                b = a.m_165921_(b, stop);
            }
            result.add(CombatVolume.capsule(0, a, b, radius));
            if (!kind().equals("laser") && previous.m_82557_(m_20182_()) > 1.0E-8) {
                Vec3 translation = previous.m_82546_(m_20182_());
                result.add(CombatVolume.capsule(0, a.m_82549_(translation), a, radius));
                result.add(CombatVolume.capsule(0, b.m_82549_(translation), b, radius));
            }
        }
        return result;
    }

    private Vec3 offset(JsonObject v) {
        Vec3 local = new Vec3(v.get("X").getAsDouble(), v.get("Y").getAsDouble(), v.get("Z").getAsDouble())
                .m_82490_(PrimordialScale.SOURCE_TO_WORLD);
        // Local offsets are scaled and rotated about Y by the negated yaw, so +Z points along the
        // shell's facing.
        return m_20182_().m_82549_(local.m_82524_((float) Math.toRadians(-m_146908_())));
    }

    /**
     * Casts from 5 above to 20 below the point and lifts the hit by 0.03. With no block in that
     * span, as over a deep drop, the result is empty.
     */
    static Optional<Vec3> ground(PrimordialEntity owner, Vec3 at) {
        var ray = owner.m_9236_().m_45547_(new ClipContext(at.m_82520_(0, 5, 0), at.m_82520_(0, -20, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        return ray.m_6662_() == HitResult.Type.BLOCK ? Optional.of(ray.m_82450_().m_82520_(0, 0.03, 0)) : Optional.empty();
    }

    /**
     * Each schedule entry places a floor shell at an offset rotated by the owner's yaw, delayed by
     * _time seconds. A wall between origin and destination, tested 1 block up, ends the whole
     * schedule. Entries with no ground beneath are skipped, and the later ones still run.
     */
    static void floor(PrimordialEntity owner, Vec3 origin) {
        var schedule = DATA.getAsJsonObject("floor_schedule").getAsJsonArray("_shellCreateParam");
        for (JsonElement value : schedule) {
            var child = value.getAsJsonObject();
            var v = child.getAsJsonArray("_posOfs");
            Vec3 offset = new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble())
                    .m_82490_(PrimordialScale.SOURCE_TO_WORLD).m_82524_((float) Math.toRadians(-owner.m_146908_()));
            Vec3 destination = origin.m_82549_(offset);
            var forward = owner.m_9236_().m_45547_(new ClipContext(origin.m_82520_(0, 1, 0), destination.m_82520_(0, 1, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (forward.m_6662_() == HitResult.Type.BLOCK) break;
            ground(owner, destination).ifPresent(at -> owner.m_9236_().m_7967_(new PrimordialShell(owner,
                    owner.form() > 0 ? "floor_ex" : "floor", at, Vec3.f_82478_, Math.round(child.get("_time").getAsFloat() * 20.0F))));
        }
    }

    /**
     * Like `floor`, but with no wall test, so every entry that finds ground spawns a
     * satellite_blast.
     */
    static void satellite(PrimordialEntity owner, Vec3 at) {
        for (JsonElement value : DATA.getAsJsonObject("satellite_schedule").getAsJsonArray("_shellCreateParam")) {
            var child = value.getAsJsonObject();
            var v = child.getAsJsonArray("_posOfs");
            Vec3 offset = new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble())
                    .m_82490_(PrimordialScale.SOURCE_TO_WORLD).m_82524_((float) Math.toRadians(-owner.m_146908_()));
            ground(owner, at.m_82549_(offset)).ifPresent(point -> owner.m_9236_().m_7967_(new PrimordialShell(owner,
                    "satellite_blast", point, Vec3.f_82478_, Math.round(child.get("_time").getAsFloat() * 20.0F))));
        }
    }

    static void windPursuit(PrimordialEntity owner) {
        // A horizontal forward vector from the owner's yaw alone, with pitch 0.
        var forward = Vec3.m_82498_(0.0F, owner.m_146908_());
        var origin = owner.m_20182_().m_82549_(forward.m_82490_(PrimordialScale.distance(4.0F)));
        ground(owner, origin).ifPresent(point -> {
            owner.m_9236_().m_7967_(new PrimordialShell(owner, "wind_small", point, forward, 0));
            // The middle wind follows the small one from the same ground point 5 ticks later.
            owner.m_9236_().m_7967_(new PrimordialShell(owner, "wind_middle", point, forward, 5));
        });
        int delay = Math.round(DATA.getAsJsonObject("wind_pursuit").get("delay_seconds").getAsFloat() * 20.0F);
        // Three waiting satellites start 1.5 scaled units above the head and each wing, released
        // together after delay_seconds.
        for (String bone : List.of("Head_00", "L_Wing_00", "R_Wing_00")) {
            Vec3 at = owner.bonePoint(bone, 0.0F).m_82520_(0, PrimordialScale.distance(1.5F), 0);
            owner.m_9236_().m_7967_(new PrimordialShell(owner, "satellite_wait", at, forward, delay));
        }
    }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); }
    /**
     * Loaded shells are discarded at once, so none survive a save and reload.
     */
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); m_146870_(); }
}
