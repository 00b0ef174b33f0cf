/*
 * Runs one entity type for Valstrax dragon-energy attacks, switching between five phases held in
 * the synced kind value: shell in flight, beam, delayed blast, blast and spent shell. Static
 * factories build the entity on the server, fill a synced compound tag with launch, aim and blast
 * settings, set the phase and add the entity to the level. The server tick advances phases, sweeps
 * for living targets and sends each hit through hurt, which enforces per-target hit sets, beam hit
 * clocks and shared damage groups. The client tick rebuilds the flight path from the synced tag
 * for rendering, and save/load carry the same state so a reloaded entity resumes its phase.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.HitReaction;
import dev.mhr.creature.valstrax.ValstraxDefaults;
import dev.mhr.creature.valstrax.assault.ValstraxAssault;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxScale;
import dev.mhr.creature.valstrax.audio.ValstraxSounds;
import dev.mhr.review.CreatureReview;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/**
 * No vanilla physics applies, because the constructor sets the no-physics flag; the server
 * collision sweep or the client path replay positions the entity directly.
 */
public final class ValstraxDragonEnergy extends Entity {
    /**
     * Sweep radius for beam contacts; it also widens the beam's candidate box and is passed to
     * groundImpact on the beam's first tick.
     */
    public static final double BEAM_RADIUS = ValstraxScale.sourceDistance(2.0);
    /**
     * Sweep radius a flying shell uses for both wall and entity checks.
     */
    public static final double BULLET_RADIUS = ValstraxScale.sourceDistance(0.4);
    /**
     * Set only by followBeam, so that the server re-aims the beam every tick from the owner's
     * laser.
     */
    private static final EntityDataAccessor<Boolean> FOLLOW_BEAM =
            SynchedEntityData.m_135353_(ValstraxDragonEnergy.class, EntityDataSerializers.f_135035_);
    /**
     * Phase number; change it through kind(int) so START and life reset together.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(ValstraxDragonEnergy.class, EntityDataSerializers.f_135028_);
    /**
     * For a beam, the offset from the entity position to the beam end; for a shell, its unit
     * travel direction, read by flightDirection when velocity is near zero.
     */
    private static final EntityDataAccessor<Vector3f> END =
            SynchedEntityData.m_135353_(ValstraxDragonEnergy.class, EntityDataSerializers.f_268676_);
    /**
     * Game time at which the current phase began; effectAge measures from it.
     */
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.m_135353_(ValstraxDragonEnergy.class, EntityDataSerializers.f_244073_);
    /**
     * Per-attack settings shared with clients; every writer edits a copy and sets the copy back,
     * so the synced value is replaced as a whole instead of being mutated in place.
     */
    private static final EntityDataAccessor<CompoundTag> BOLT =
            SynchedEntityData.m_135353_(ValstraxDragonEnergy.class, EntityDataSerializers.f_135042_);

    /**
     * Resolved to a live entity by owner(); once that lookup fails, the server tick discards this
     * entity.
     */
    private UUID owner;
    /**
     * Base value turned into final damage by ValstraxDefaults.energyAttack at hit time; zero or
     * less makes hurt do nothing.
     */
    private float damage = ValstraxAttackDamage.shell(0);
    /**
     * powered makes impact start a delayed blast instead of an immediate one; exploded makes sure
     * the delayed blast fires only once.
     */
    private boolean powered, exploded;
    /**
     * Ticks since the last phase change, because kind(int) resets it; the server discards the
     * entity once it passes 100.
     */
    private int life;
    /**
     * Client-side shell trail holding up to 8 recent positions, newest first.
     */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    /**
     * Minimum game ticks between two beam hits on the same target.
     */
    public static final int BEAM_HIT_INTERVAL = 10;
    /**
     * Earliest game time at which each target may be hit again by this beam.
     */
    private final Map<UUID, Long> beamNextHit = new HashMap<>();
    /**
     * Targets already hit by a non-beam phase; each is damaged at most once per entity.
     */
    private final Set<UUID> hit = new HashSet<>();

    /**
     * A missing key reads as false, so a shell is unpowered unless launch stored the flag.
     */
    public boolean poweredShell() {
        return f_19804_.m_135370_(BOLT).m_128471_("Powered");
    }

    /**
     * launch writes "lofted" or "straight", burst writes "source_burst" and backstep writes
     * "backstep".
     */
    public String shellType() {
        return f_19804_.m_135370_(BOLT).m_128461_("Type");
    }

    public boolean groundBreath() {
        return "backstep".equals(shellType());
    }

    /**
     * Only burst writes Radius, so the presence of that key marks a source burst.
     */
    public boolean sourceBurst() {
        return f_19804_.m_135370_(BOLT).m_128441_("Radius");
    }

    /**
     * burst sets this flag from the source's move id when it creates the entity.
     */
    public boolean assaultExplosion() {
        return f_19804_.m_135370_(BOLT).m_128471_("AssaultExplosion");
    }

    /**
     * An explicit WarningProfile wins; otherwise it is derived from the burst profile, e.g.
     * Profile "0113" gives "0121" and any other profile gives "0400".
     */
    public String warningProfile() {
        String profile = f_19804_.m_135370_(BOLT).m_128461_("WarningProfile");
        return profile.isEmpty() ? "0113".equals(burstProfile()) ? "0121" : "0400" : profile;
    }

    /**
     * The stored scale only takes effect while the entity is a delayed blast (kind 2); see
     * sourceEffectScale.
     */
    public void warningEffect(String profile, float scale) {
        CompoundTag next = f_19804_.m_135370_(BOLT).m_6426_();
        next.m_128359_("WarningProfile", profile);
        next.m_128350_("WarningScale", scale);
        f_19804_.m_135381_(BOLT, next);
    }

    /**
     * Falls back to "0100", the same profile the shorter burst overload passes.
     */
    public String burstProfile() {
        String profile = f_19804_.m_135370_(BOLT).m_128461_("Profile");
        return profile.isEmpty() ? "0100" : profile;
    }

    /**
     * Checks in order: the warning scale of a delayed blast, 1 for a flying shell, 1.5 for a
     * delayed "0113" burst, a stored EffectScale, then a radius ratio for backstep and burst
     * entities, 1.6 for lofted shells and 1.1 for the rest. burst always writes EffectScale, so
     * its entities usually stop at the fourth check.
     */
    public float sourceEffectScale() {
        if (kind() == 2 && f_19804_.m_135370_(BOLT).m_128441_("WarningScale")) return f_19804_.m_135370_(BOLT).m_128457_("WarningScale");
        if (kind() == 0) return 1f;
        if (kind() == 2 && "0113".equals(burstProfile())) return 1.5f;
        if (f_19804_.m_135370_(BOLT).m_128441_("EffectScale")) return f_19804_.m_135370_(BOLT).m_128457_("EffectScale");
        return groundBreath() || sourceBurst() ? (float) (blastRadius() / ValstraxScale.sourceDistance(4.0))
                : "lofted".equals(shellType()) ? 1.6f : 1.1f;
    }

    /**
     * An explicit Delay wins; otherwise backstep bolts wait 40 ticks and everything else waits 20.
     */
    public int warningTicks() {
        return f_19804_.m_135370_(BOLT).m_128441_("Delay") ? f_19804_.m_135370_(BOLT).m_128451_("Delay") : groundBreath() ? 40 : 20;
    }

    /**
     * A burst's Radius is already in world units; other bolts use 4 source units when powered, 3
     * when lofted and 2 otherwise.
     */
    public double blastRadius() {
        return sourceBurst() ? f_19804_.m_135370_(BOLT).m_128459_("Radius")
                : ValstraxScale.sourceDistance(poweredShell() ? 4.0 : "lofted".equals(shellType()) ? 3.0 : 2.0);
    }

    /**
     * BlastX/Y/Z are offsets from the current position; when they are absent they read as zero,
     * which makes the blast a point at the entity.
     */
    public Vec3 blastEnd() {
        CompoundTag data = f_19804_.m_135370_(BOLT);
        return m_20182_().m_82520_(data.m_128459_("BlastX"), data.m_128459_("BlastY"), data.m_128459_("BlastZ"));
    }

    /**
     * Uses the stored direction if there is one, else the vector toward the blast end; a zero
     * vector falls back to +Z so callers always get a unit vector.
     */
    public Vec3 burstDirection() {
        CompoundTag data = f_19804_.m_135370_(BOLT);
        Vec3 d = data.m_128441_("DirectionX")
                ? new Vec3(data.m_128459_("DirectionX"), data.m_128459_("DirectionY"), data.m_128459_("DirectionZ"))
                : blastEnd().m_82546_(m_20182_());
        return d.m_82556_() > 1e-10 ? d.m_82541_() : new Vec3(0, 0, 1);
    }

    /**
     * Launch coordinates are stored only by launch; other kinds report their current position.
     */
    public Vec3 launchPosition() {
        CompoundTag data = f_19804_.m_135370_(BOLT);
        return data.m_128441_("X") ? new Vec3(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z")) : m_20182_();
    }

    /**
     * A flying shell uses its interpolated position, while other phases stay at the hit point
     * recorded by markEnd, so effects do not drift after impact.
     */
    public Vec3 effectPosition(float partial) {
        CompoundTag data = f_19804_.m_135370_(BOLT);
        return kind() == 0 || !data.m_128441_("HitX") ? m_20318_(partial)
                : new Vec3(data.m_128459_("HitX"), data.m_128459_("HitY"), data.m_128459_("HitZ"));
    }

    private void markEnd() {
        markEnd(m_20182_());
    }

    /**
     * Records the surface point that effectPosition and blast sounds use from then on.
     */
    private void markEnd(Vec3 pos) {
        CompoundTag data = f_19804_.m_135370_(BOLT).m_6426_();
        data.m_128347_("HitX", pos.f_82479_);
        data.m_128347_("HitY", pos.f_82480_);
        data.m_128347_("HitZ", pos.f_82481_);
        f_19804_.m_135381_(BOLT, data);
    }

    /**
     * Returns a snapshot, so callers cannot change the live trail.
     */
    public List<Vec3> trailPoints() {
        return List.copyOf(trail);
    }

    /**
     * A stopped shell has no usable velocity, so the direction falls back to END.
     */
    public Vec3 flightDirection() {
        Vec3 v = m_20184_();
        return v.m_82556_() > 1e-8 ? v.m_82541_() : new Vec3(f_19804_.m_135370_(END)).m_82541_();
    }

    public ValstraxDragonEnergy(EntityType<? extends ValstraxDragonEnergy> type, Level level) {
        super(type, level);
        // Disables vanilla movement and collision; every position change in this class is done
        // explicitly.
        f_19794_ = true;
    }

    /**
     * Registers the synced defaults: an empty settings tag, no beam following, phase 0, a zero END
     * and start time 0.
     */
    @Override protected void m_8097_() {
        f_19804_.m_135372_(BOLT, new CompoundTag());
        f_19804_.m_135372_(FOLLOW_BEAM, false);
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(END, new Vector3f());
        f_19804_.m_135372_(START, 0L);
    }

    /**
     * Clamped at zero so a START ahead of the local clock does not produce negative animation
     * time.
     */
    public float effectAge(float partial) {
        return Math.max(0f, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }

    /**
     * Restarting START and life makes effectAge and every per-phase timer in the tick count from
     * zero for the new phase. Entering the delayed-blast phase plays the shell sound with its flag
     * set, while blast plays it with the flag cleared.
     */
    private void kind(int kind) {
        f_19804_.m_135381_(KIND, kind);
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        life = 0;
        if (kind == 2) ValstraxSounds.shell(this, effectPosition(0f), true);
    }

    /**
     * The culling box covers the whole visible effect: a beam's full segment plus 6 source units,
     * a burst's blast segment plus its radius and 3 more, and otherwise the entity box grown by 11
     * for a shell, 6 for a blast and 3 for other phases.
     */
    @Override
    public AABB m_6921_() {
        return kind() == 1 ? new AABB(m_20182_(), end()).m_82400_(ValstraxScale.sourceDistance(6.0))
                : sourceBurst() ? new AABB(m_20182_(), blastEnd()).m_82400_(blastRadius() + 3)
                : m_20191_().m_82400_(kind() == 0 ? 11 : kind() == 3 ? 6 : 3);
    }

    /**
     * A beam renders at any distance below its own length plus 64, e.g. a 100-block beam stays
     * visible up to 164 blocks away; other phases use the default test.
     */
    @Override public boolean m_6783_(double distance) {
        if (kind() != 1) return super.m_6783_(distance);
        double range = end().m_82554_(m_20182_()) + 64;
        return distance < range * range;
    }

    public boolean followsBeam() {
        return f_19804_.m_135370_(FOLLOW_BEAM);
    }

    public boolean wideBeam() {
        return f_19804_.m_135370_(BOLT).m_128471_("WideBeam");
    }

    // 0 shell in flight, 1 beam, 2 delayed blast, 3 blast, 4 spent shell
    public int kind() { return f_19804_.m_135370_(KIND); }
    /**
     * Adds the synced offset to the current position, so the end point moves with the entity.
     */
    public Vec3 end() {
        Vector3f offset = f_19804_.m_135370_(END);
        return m_20182_().m_82520_(offset.x, offset.y, offset.z);
    }

    public static void fire(ValstraxAssaultEntity source, Vec3 from, Vec3 target, float damage, boolean powered) {
        launch(source, from, target, damage, powered, false);
    }

    public static void fireUp(ValstraxAssaultEntity source, Vec3 from, Vec3 target, float damage, boolean powered) {
        launch(source, from, target, damage, powered, true);
    }

    /**
     * Sets the launch point, powered flag and type. Velocity always aims straight at the target at
     * 40 source speed; lofted shells ignore it for movement and follow arcPosition, but it still
     * marks the shell for client path replay.
     */
    private static void launch(ValstraxAssaultEntity source, Vec3 from, Vec3 target, float damage, boolean powered,
            boolean lofted) {
        ValstraxDragonEnergy bolt = new ValstraxDragonEnergy(ValstraxAssault.ENERGY.get(), source.m_9236_());
        bolt.owner = source.m_20148_();
        CreatureReview.inheritOwnership(source, bolt);
        bolt.damage = damage;
        bolt.powered = powered;
        CompoundTag data = new CompoundTag();
        data.m_128347_("X", from.f_82479_);
        data.m_128347_("Y", from.f_82480_);
        data.m_128347_("Z", from.f_82481_);
        data.m_128379_("Powered", powered);
        data.m_128359_("Type", lofted ? "lofted" : "straight");
        if (lofted) {
            // Probes from 8 above to 12 below the target for ground to land on.
            ValstraxEnergyCollision.Wall ground = ValstraxEnergyCollision.wall(source.m_9236_(), source,
                    target.m_82520_(0, 8, 0), target.m_82520_(0, -12, 0), 0);
            // Snaps to the ground only when it is loaded and less than 2 below the target, raised
            // by 0.05. e.g. target y 70 and ground y 69 gives 69.05; ground at 66 keeps 70.
            Vec3 landing = ground != null && ground.loaded()
                    && target.f_82480_ - ground.point().f_82480_ < 2 ? ground.point().m_82520_(0, .05, 0) : target;
            data.m_128347_("AimX", landing.f_82479_);
            data.m_128347_("AimY", landing.f_82480_);
            data.m_128347_("AimZ", landing.f_82481_);
            // The apex sits 10 source units above the higher of the launch point and the landing
            // point.
            data.m_128347_("ArcHeight", Math.max(from.f_82480_, landing.f_82480_) + ValstraxScale.sourceDistance(10.0));
            data.m_128405_("TravelTicks", loftedTravelTicks(from, landing));
        }
        Vec3 direction = target.m_82546_(from).m_82541_();
        Vec3 velocity = direction.m_82490_(ValstraxScale.sourceSpeed(40.0));
        data.m_128347_("VelocityX", velocity.f_82479_);
        data.m_128347_("VelocityY", velocity.f_82480_);
        data.m_128347_("VelocityZ", velocity.f_82481_);
        bolt.f_19804_.m_135381_(BOLT, data.m_6426_());
        // Setting the phase before the entity is added starts its effect clock at the current game
        // time.
        bolt.kind(0);
        bolt.m_146884_(from);
        bolt.m_20256_(velocity);
        // For a shell, END holds the unit direction rather than a beam offset.
        bolt.f_19804_.m_135381_(END, direction.m_252839_());
        source.m_9236_().m_7967_(bolt);
    }

    public static ValstraxDragonEnergy burst(ValstraxAssaultEntity source, Vec3 from, Vec3 direction,
            double nativeRadius, double nativeLength, float effectScale, float damage, int delay, boolean launch) {
        return burst(source, from, direction, nativeRadius, nativeLength, effectScale, damage, delay, launch, "0100");
    }

    /**
     * Radius and length are given in native units and multiplied by SOURCE_TO_WORLD, e.g. a native
     * radius of 3 is stored as 3 times that factor. A positive delay starts a delayed blast (kind
     * 2); otherwise the entity starts as a blast (kind 3) and detonates right after being added.
     */
    public static ValstraxDragonEnergy burst(ValstraxAssaultEntity source, Vec3 from, Vec3 direction,
            double nativeRadius, double nativeLength, float effectScale, float damage, int delay, boolean launch,
            String profile) {
        ValstraxDragonEnergy burst = new ValstraxDragonEnergy(ValstraxAssault.ENERGY.get(), source.m_9236_());
        burst.owner = source.m_20148_();
        CreatureReview.inheritOwnership(source, burst);
        burst.damage = damage;
        double unit = ValstraxScale.SOURCE_TO_WORLD;
        // A zero direction falls back to +Z, the same fallback burstDirection uses.
        Vec3 facing = direction.m_82556_() > 1e-10 ? direction.m_82541_() : new Vec3(0, 0, 1);
        Vec3 blastOffset = facing.m_82490_(nativeLength * unit);
        CompoundTag data = new CompoundTag();
        data.m_128359_("Type", "source_burst");
        data.m_128379_("AssaultExplosion", source.moveId() == 0x4C);
        data.m_128347_("Radius", nativeRadius * unit);
        data.m_128347_("BlastX", blastOffset.f_82479_);
        data.m_128347_("BlastY", blastOffset.f_82480_);
        data.m_128347_("BlastZ", blastOffset.f_82481_);
        data.m_128347_("DirectionX", facing.f_82479_); data.m_128347_("DirectionY", facing.f_82480_); data.m_128347_("DirectionZ", facing.f_82481_);
        data.m_128350_("EffectScale", effectScale);
        data.m_128405_("Delay", delay);
        data.m_128379_("Launch", launch);
        data.m_128359_("Profile", profile);
        burst.f_19804_.m_135381_(BOLT, data);
        burst.m_146884_(from);
        // Pins the effect position to the origin, since a burst never flies.
        burst.markEnd(from);
        burst.kind(delay > 0 ? 2 : 3);
        source.m_9236_().m_7967_(burst);
        // The immediate blast runs only after the entity is in the level, so its sounds and ground
        // impact come from an entity that exists in the world.
        if (delay <= 0) burst.blast();
        return burst;
    }

    /**
     * Horizontal motion is linear in t = age / TravelTicks, clamped to 0..1. Height uses
     * smoothstep on each leg: for example t = 0.1 gives u = 0.5, halfway from launch height to the
     * apex, and t = 0.6 gives u = 0.5, halfway from the apex to the landing point.
     */
    private Vec3 arcPosition(float age) {
        CompoundTag data = f_19804_.m_135370_(BOLT);
        Vec3 from = launchPosition();
        Vec3 to = new Vec3(data.m_128459_("AimX"), data.m_128459_("AimY"), data.m_128459_("AimZ"));
        // At least 1 in the divisor, so a missing TravelTicks cannot divide by zero.
        double t = Mth.m_14036_(age / Math.max(1, data.m_128451_("TravelTicks")), 0.0F, 1.0F);
        double apex = data.m_128459_("ArcHeight");
        // rises to the apex over the first fifth of the flight, then falls to the landing point
        double u = t <= .2 ? t / .2 : (t - .2) / .8;
        double smooth = u * u * (3 - 2 * u);
        double y = t <= .2 ? Mth.m_14139_(smooth, from.f_82480_, apex) : Mth.m_14139_(smooth, apex, to.f_82480_);
        return new Vec3(Mth.m_14139_(t, from.f_82479_, to.f_82479_), y, Mth.m_14139_(t, from.f_82481_, to.f_82481_));
    }

    /**
     * Distance is measured in source units; 15 or less takes ceil(100/3) = 34 ticks, 100 or more
     * takes 40, and 57.5 gives ceil(110/3) = 37.
     */
    public static int loftedTravelTicks(Vec3 from, Vec3 landing) {
        double distance = from.m_82554_(landing) / ValstraxScale.SOURCE_TO_WORLD;
        return (int) Math.ceil((100 + 20 * Mth.m_14008_((distance - 15) / 85, 0, 1)) / 3);
    }

    /**
     * Straight shells advance launch point + velocity × age; both client replay and the velocity
     * estimate read this.
     */
    public Vec3 flightPosition(float age) {
        if ("lofted".equals(shellType())) return arcPosition(age);
        CompoundTag data = f_19804_.m_135370_(BOLT);
        return launchPosition().m_82520_(data.m_128459_("VelocityX") * age, data.m_128459_("VelocityY") * age,
                data.m_128459_("VelocityZ") * age);
    }

    /**
     * On the client, flying shells with stored velocity ignore server position interpolation,
     * because the client tick places them on the computed path each frame.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        if (!m_9236_().f_46443_ || kind() != 0 || !f_19804_.m_135370_(BOLT).m_128441_("VelocityX"))
            super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }

    /**
     * Places up to three bolts at 3, 6 and 9 along the horizontal aim, falling back to the look
     * direction if the aim is straight up or down. Each bolt is dropped onto the floor found
     * within 9 above or below and is skipped if that floor is unloaded or not visible from 2 above
     * the source. The first bolt explodes at once; the later ones start as delayed blasts.
     */
    public static void backstep(ValstraxAssaultEntity source, Vec3 aim, float damage) {
        Vec3 forward = aim.m_82546_(source.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (forward.m_82556_() < 1e-8) forward = source.m_20154_().m_82542_(1, 0, 1).m_82541_();
        for (int i = 0; i < 3; i++) {
            Vec3 anchor = source.m_20182_().m_82549_(forward.m_82490_(3 + i * 3));
            ValstraxEnergyCollision.Wall floor = ValstraxEnergyCollision.wall(source.m_9236_(), source,
                    anchor.m_82520_(0, 9, 0), anchor.m_82520_(0, -9, 0), 0);
            if (floor == null || !floor.loaded()) continue;
            Vec3 at = floor.point().m_82520_(0, .06, 0);
            if (!ValstraxEnergyCollision.visible(source.m_9236_(), source, source.m_20182_().m_82520_(0, 2, 0),
                    at.m_82520_(0, .2, 0))) continue;
            ValstraxDragonEnergy bolt = new ValstraxDragonEnergy(ValstraxAssault.ENERGY.get(), source.m_9236_());
            bolt.owner = source.m_20148_(); CreatureReview.inheritOwnership(source, bolt); bolt.damage = damage;
            CompoundTag data = new CompoundTag(); data.m_128359_("Type", "backstep");
            bolt.f_19804_.m_135381_(BOLT, data); bolt.m_146884_(at); bolt.markEnd(floor.point());
            bolt.kind(i == 0 ? 3 : 2);
            source.m_9236_().m_7967_(bolt);
            if (i == 0) bolt.blast();
        }
    }

    /**
     * A fixed beam 65 source units long toward the target, cut short at the first wall by setBeam.
     */
    public static ValstraxDragonEnergy beam(ValstraxAssaultEntity source, Vec3 from, Vec3 target, float damage) {
        ValstraxDragonEnergy beam = new ValstraxDragonEnergy(ValstraxAssault.ENERGY.get(), source.m_9236_());
        beam.owner = source.m_20148_(); CreatureReview.inheritOwnership(source, beam); beam.damage = damage; beam.kind(1);
        beam.m_146884_(from);
        Vec3 desired = from.m_82549_(target.m_82546_(from).m_82541_().m_82490_(ValstraxScale.sourceDistance(65.0)));
        beam.setBeam(from, desired);
        source.m_9236_().m_7967_(beam);
        return beam;
    }

    /**
     * A beam re-aimed every tick from the owner's laser; the server tick discards it once the
     * laser stops.
     */
    public static ValstraxDragonEnergy followBeam(ValstraxAssaultEntity source, float damage) {
        ValstraxDragonEnergy beam = new ValstraxDragonEnergy(ValstraxAssault.ENERGY.get(), source.m_9236_());
        beam.owner = source.m_20148_(); CreatureReview.inheritOwnership(source, beam); beam.damage = damage; beam.kind(1);
        beam.f_19804_.m_135381_(FOLLOW_BEAM, true);
        beam.trackBeam(source);
        source.m_9236_().m_7967_(beam);
        return beam;
    }

    /**
     * Recomputes the wide flag and damage each tick and writes WideBeam only when it changes,
     * which avoids resyncing an unchanged tag. The beam starts 2 source units ahead of the laser
     * origin.
     */
    private void trackBeam(ValstraxAssaultEntity source) {
        boolean wide = ValstraxLaserTiming.wide(source.activeClip(), source.activeSeconds(0f) * 60f);
        damage = ValstraxAttackDamage.shell(wide ? 34 : 26);
        if (wide != wideBeam()) {
            CompoundTag next = f_19804_.m_135370_(BOLT).m_6426_();
            next.m_128379_("WideBeam", wide);
            f_19804_.m_135381_(BOLT, next);
        }
        Vec3 direction = source.laserDirection(0f);
        Vec3 from = source.laserOrigin().m_82549_(direction.m_82490_(ValstraxScale.sourceDistance(2.0)));
        if (direction.m_82556_() < 1e-8) direction = source.m_20154_();
        Vec3 desired = from.m_82549_(direction.m_82541_().m_82490_(ValstraxScale.sourceDistance(65.0)));
        setBeam(from, desired);
    }

    /**
     * Runs once per beam, guarded by ResiduePlaced, and spaces count + 1 point bursts (native
     * radius 3, length 0) evenly along the beam. count = ceil(length / (radius × 1.4)) clamped to
     * 1..40, so a beam 8.4 radii long gets 6 segments and 7 residues. The delay is 20 +
     * ceil(max(0, 245 − seconds × 60) / 3); e.g. 3 seconds gives 20 + 22 = 42 ticks.
     */
    private void beamAfterbursts(ValstraxAssaultEntity source) {
        if (!source.m_6084_() || f_19804_.m_135370_(BOLT).m_128471_("ResiduePlaced")) return;
        CompoundTag mark = f_19804_.m_135370_(BOLT).m_6426_();
        mark.m_128379_("ResiduePlaced", true);
        f_19804_.m_135381_(BOLT, mark);
        Vec3 segment = end().m_82546_(m_20182_());
        double length = segment.m_82553_();
        if (length < .1) return;
        Vec3 direction = segment.m_82490_(1 / length);
        double radius = ValstraxScale.sourceDistance(3.0);
        int count = Math.max(1, Math.min(40, (int) Math.ceil(length / (radius * 1.4))));
        int delay = 20 + (int) Math.ceil(Math.max(0, 245 - source.activeSeconds(0f) * 60f) / 3f);
        // residues of one beam share a damage group so each target is hit by only one of them
        String group = m_20148_().toString();
        for (int i = 0; i <= count; i++) {
            Vec3 at = m_20182_().m_82549_(direction.m_82490_(length * i / count));
            ValstraxEnergyCollision.Wall floor = ValstraxEnergyCollision.wall(m_9236_(), this,
                    at.m_82520_(0, 2, 0), at.m_82520_(0, -ValstraxScale.sourceDistance(10.0), 0), 0);
            // Skips residues with no floor within 10 source units below, floors in unloaded
            // chunks, and floors hidden from the beam line.
            if (floor == null || !floor.loaded()) continue;
            Vec3 point = floor.point().m_82520_(0, .06, 0);
            if (!ValstraxEnergyCollision.visible(m_9236_(), this, at, point)) continue;
            ValstraxDragonEnergy residue = ValstraxDragonEnergy.burst(source, point, direction, 3, 0,
                    1.1f, ValstraxAttackDamage.shell(27), delay, false);
            CompoundTag data = residue.f_19804_.m_135370_(BOLT).m_6426_();
            data.m_128359_("DamageGroup", group);
            residue.f_19804_.m_135381_(BOLT, data);
        }
    }

    /**
     * Clips the segment at the first wall center and stores the remaining delta as the synced END
     * offset.
     */
    private void setBeam(Vec3 from, Vec3 desired) {
        ValstraxEnergyCollision.Wall wall = ValstraxEnergyCollision.wall(m_9236_(), this, from, desired, 0);
        Vec3 delta = (wall == null ? desired : wall.center()).m_82546_(from);
        m_146884_(from);
        f_19804_.m_135381_(END, delta.m_252839_());
    }
    /**
     * Works only on the server; returns null on the client, for a missing id, or when the entity
     * found is not an assault entity.
     */
    public ValstraxAssaultEntity owner() {
        return m_9236_() instanceof ServerLevel s && owner != null && s.m_8791_(owner) instanceof ValstraxAssaultEntity e ? e : null;
    }

    public boolean ownedBy(UUID entity) {
        return entity != null && entity.equals(owner);
    }

    /**
     * Used both to filter sweep candidates and to check again inside hurt.
     */
    private boolean valid(LivingEntity target) {
        ValstraxAssaultEntity source = owner();
        return source != null && source.canDamageWithEnergy(target);
    }
    private void hurt(LivingEntity target) { hurt(target, null); }

    /**
     * The beam limits repeat hits per target with BEAM_HIT_INTERVAL clocks, while other phases use
     * the one-hit set. Residues that share a DamageGroup record an expiry time in the target's
     * persistent data, so only one of them lands within 200 ticks. A successful hit notifies the
     * owner, applies a hit reaction and Dragonblight, and reports the damage to the owner's ride.
     */
    private void hurt(LivingEntity target, CombatQueries.Contact contact) {
        if (damage <= 0) return;
        boolean beam = kind() == 1;
        long now = m_9236_().m_46467_();
        if (!valid(target) || (beam ? now < beamNextHit.getOrDefault(target.m_20148_(), Long.MIN_VALUE)
                : hit.contains(target.m_20148_()))) return;
        if (beam && ControlEffects.downInvulnerable(target)) return;
        String group = f_19804_.m_135370_(BOLT).m_128461_("DamageGroup");
        // When the key is missing this returns a fresh tag, which is why the tag is written back
        // after a grouped hit.
        CompoundTag groups = target.getPersistentData().m_128469_("MhrDragonResidueHits");
        if (!group.isEmpty()) {
            // Iterates over a copy of the keys because expired entries are removed inside the
            // loop.
            for (String key : List.copyOf(groups.m_128431_())) if (groups.m_128454_(key) <= now) groups.m_128473_(key);
            if (groups.m_128441_(group)) return;
        }
        ValstraxAssaultEntity source = owner();
        ResourceKey<DamageType> type = ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("mhr", beam ? "valstrax_dragon_beam" : "valstrax_dragon_energy"));
        DamageSource damageSource = new DamageSource(m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(type), this, source);
        // Health before the hit, handed to successfulAttack.
        float before = target.m_21223_();
        float amount = ValstraxDefaults.energyAttack(damage);
        // Saved so the beam can undo vanilla knockback and push only sideways.
        Vec3 velocity = target.m_20184_();
        // The clock is set before the hurt call, so a blocked hit still waits the full interval.
        if (beam) beamNextHit.put(target.m_20148_(), now + BEAM_HIT_INTERVAL);
        boolean struck = contact == null ? target.m_6469_(damageSource, amount)
                : contact.hurt(target, damageSource, amount);
        if (!struck) return;
        source.successfulAttack(target, before);
        if (!group.isEmpty()) {
            groups.m_128356_(group, now + 200);
            target.getPersistentData().m_128365_("MhrDragonResidueHits", groups);
        }
        if (!beam) hit.add(target.m_20148_());
        if (beam) { target.m_20256_(velocity);
            HitReaction.LAUNCH.applyDirection(target, beamSideDirection(target), source);
        }
        else if (f_19804_.m_135370_(BOLT).m_128471_("Launch"))
            HitReaction.LAUNCH.apply(target, this.m_20182_(), source);
        else if (source.stage() == ValstraxAssaultEntity.Stage.DIVE || source.stage() == ValstraxAssaultEntity.Stage.RECOVER)
            HitReaction.FLIGHT.apply(target, this.m_20182_(), source);
        else HitReaction.LAUNCH.apply(target, this.m_20182_(), source);
        // Dragonblight for 200 ticks, with ambient and particles off and the icon shown.
        target.m_7292_(new MobEffectInstance(ValstraxDragonblight.EFFECT.get(), 200, 0, false, false, true));
        source.ride.dealtDamage();
    }

    /**
     * Pushes the target along the horizontal normal of the beam, toward the side its box center
     * lies on. A target exactly on the axis picks a side from the lowest bit of its UUID, so the
     * choice stays the same on every hit.
     */
    public Vec3 beamSideDirection(LivingEntity target) {
        Vec3 axis = end().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        if (axis.m_82556_() < 1e-10) axis = new Vec3(0, 0, 1); axis = axis.m_82541_();
        Vec3 normal = new Vec3(-axis.f_82481_, 0, axis.f_82479_);
        double side = target.m_20191_().m_82399_().m_82546_(m_20182_()).m_82526_(normal);
        if (Math.abs(side) < 1e-5) side = (target.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1 : -1;
        return normal.m_82490_(side < 0 ? -1 : 1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_(); life++;
        if (m_9236_().f_46443_) {
            if (kind() == 0) {
                trail.addFirst(m_20182_()); while (trail.size() > 8) trail.removeLast();
                if (f_19804_.m_135370_(BOLT).m_128441_("VelocityX")) {
                    Vec3 next = flightPosition(effectAge(0f));
                    // Velocity is set to the step to the next tick's path point, so interpolation
                    // and flightDirection match the replayed path.
                    m_20256_(flightPosition(effectAge(0f) + 1).m_82546_(next)); m_146884_(next);
                } else m_146884_(m_20182_().m_82549_(m_20184_()));
            } else { trail.clear(); if (kind() != 1) { m_20256_(Vec3.f_82478_); m_146884_(effectPosition(0f)); } }
            return;
        }
        if (owner() == null || life > 100) { m_146870_(); return; }
        if (kind() == 1) {
            if (followsBeam()) {
                if (!owner().laserActive()) { m_146870_(); return; }
                trackBeam(owner());
                // Only narrow following beams leave residues, and only once.
                if (!wideBeam() && !f_19804_.m_135370_(BOLT).m_128471_("ResiduePlaced")) beamAfterbursts(owner());
            }
            else if (life >= ValstraxEnergyVfx.endAge(this)) { m_146870_(); return; }
            for (LivingEntity e : CombatQueries.candidates(m_9236_(),
                    new AABB(m_20182_(), end()).m_82400_(BEAM_RADIUS), this::valid)) {
                Optional<CombatQueries.SweepContact> contact = CombatQueries.sweep(e, m_20182_(), end(), BEAM_RADIUS);
                if (contact.isPresent() && ValstraxEnergyCollision.visible(m_9236_(), this,
                        contact.get().center(), contact.get().point()))
                    hurt(e, new CombatQueries.Contact(contact.get().part(), contact.get().point()));
            }
            // On the first beam tick the owner receives a ground impact at the beam end.
            if (life == 1) owner().groundImpact(end(), (float) BEAM_RADIUS);
        } else if (kind() == 4) {
            if (life >= ValstraxEnergyVfx.endAge(this)) m_146870_();
        } else if (kind() == 3) {
            // Source bursts repeat their contact sweep for the first two ticks; the one-hit set
            // keeps targets from being damaged twice.
            if (sourceBurst() && life <= 2) blastContacts();
            if (life >= ValstraxEnergyVfx.endAge(this)) m_146870_();
        } else if (kind() == 2) {
            // When the warning ends, the delayed blast detonates and becomes a blast, which
            // restarts the phase timers.
            if (life >= ValstraxEnergyVfx.endAge(this) && !exploded) { exploded = true; blast(); kind(3); }
        } else {
            // A shell that outlives its effect age becomes spent without exploding.
            if (life >= ValstraxEnergyVfx.endAge(this)) { markEnd(); m_20256_(Vec3.f_82478_); kind(4); return; }
            if ("lofted".equals(shellType())) {
                // A lofted shell that reaches its travel time without hitting anything also ends
                // spent, with no blast.
                if (life > f_19804_.m_135370_(BOLT).m_128451_("TravelTicks")) {
                    markEnd(); m_20256_(Vec3.f_82478_); kind(4); return;
                }
                // Steering by velocity means the sweep below checks the exact arc step, and END
                // keeps the arc's direction for rendering.
                m_20256_(arcPosition(life).m_82546_(m_20182_()));
                f_19804_.m_135381_(END, m_20184_().m_82541_().m_252839_());
            }
            Vec3 from = m_20182_();
            Vec3 to = from.m_82549_(m_20184_());
            ValstraxEnergyCollision.Wall wall = ValstraxEnergyCollision.wall(m_9236_(), this, from, to, BULLET_RADIUS);
            // Starts just above 1 so an entity contact anywhere along a wall-free step counts.
            double best = wall == null ? 1.00000001 : wall.fraction();
            LivingEntity nearest = null; CombatQueries.SweepContact nearestContact = null;
            Vec3 queryEnd = wall == null ? to : wall.center();
            for (LivingEntity e : CombatQueries.candidates(m_9236_(),
                    new AABB(from, queryEnd).m_82400_(BULLET_RADIUS), this::valid)) {
                Optional<CombatQueries.SweepContact> contact = CombatQueries.sweep(e, from, to, BULLET_RADIUS);
                // An entity must be strictly closer than the wall or the previous best, so ties go
                // to the earlier candidate.
                if (contact.isPresent() && contact.get().fraction() < best - 1.0e-9 && ValstraxEnergyCollision.visible(
                        m_9236_(), this, contact.get().center(), contact.get().point())) {
                    best = contact.get().fraction(); nearest = e; nearestContact = contact.get();
                }
            }
            if (nearestContact != null) {
                m_146884_(nearestContact.center()); hurt(nearest, new CombatQueries.Contact(
                        nearestContact.part(), nearestContact.point())); impact(nearestContact.point());
            } else if (wall != null) {
                m_146884_(wall.center());
                // A wall in an unloaded chunk discards the shell without a blast.
                if (wall.loaded()) impact(wall.point()); else m_146870_();
            } else m_146884_(to);
        }
    }

    private void impact(Vec3 surface) {
        markEnd(surface); m_20256_(Vec3.f_82478_);
        // Powered shells wait through a delayed blast; others blast at once and enter the blast
        // phase.
        if (powered) { kind(2); } else { blast(); kind(3); }
    }
    private void blast() { blastContacts();
        ValstraxSounds.shell(this, effectPosition(0f), false);
        ValstraxAssaultEntity source = owner();
        // With no owner, damage and sound still happen but no ground impact is reported.
        if (source != null) source.groundImpact(effectPosition(0f), blastEnd(), (float) blastRadius());
    }

    private void blastContacts() {
        Vec3 end = blastEnd(); double radius = blastRadius();
        // Sweeps a capsule from the position to the blast end, whose width is the blast radius,
        // and requires a clear line from the entity position to each contact point.
        for (LivingEntity e : CombatQueries.candidates(m_9236_(), new AABB(m_20182_(), end).m_82400_(radius), this::valid)) {
            Optional<CombatQueries.SweepContact> contact = CombatQueries.sweep(e, m_20182_(), end, radius);
            if (contact.isPresent() && ValstraxEnergyCollision.visible(m_9236_(), this, m_20182_(), contact.get().point()))
                hurt(e, new CombatQueries.Contact(contact.get().part(), contact.get().point()));
        }
    }
    /**
     * Uses Forge's spawn packet so the entity is created on clients.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * Effect age and beam clocks are stored as relative tick counts so they can be rebuilt against
     * the game time at load.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128365_("Bolt", f_19804_.m_135370_(BOLT).m_6426_());
        tag.m_128356_("EffectAge", (long) effectAge(0f)); tag.m_128405_("Kind", kind());
        tag.m_128379_("FollowBeam", followsBeam()); tag.m_128350_("Damage", damage);
        tag.m_128379_("Powered", powered); tag.m_128405_("Life", life); tag.m_128379_("Exploded", exploded);
        Vector3f endVec = f_19804_.m_135370_(END); tag.m_128350_("EndX", endVec.x); tag.m_128350_("EndY", endVec.y); tag.m_128350_("EndZ", endVec.z);
        ListTag hits = new ListTag(); for (UUID id : hit) hits.add(StringTag.m_129297_(id.toString())); tag.m_128365_("Hits", hits);
        ListTag clocks = new ListTag();
        beamNextHit.forEach((targetId, nextHit) -> {
            CompoundTag clock = new CompoundTag(); clock.m_128362_("Target", targetId);
            clock.m_128356_("Remaining", Math.max(0, nextHit - m_9236_().m_46467_())); clocks.add(clock);
        }); tag.m_128365_("BeamClocks", clocks);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        // START is rebuilt from the saved age so effectAge continues where it stopped.
        f_19804_.m_135381_(BOLT, tag.m_128469_("Bolt")); owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        f_19804_.m_135381_(KIND, tag.m_128451_("Kind")); f_19804_.m_135381_(FOLLOW_BEAM, tag.m_128471_("FollowBeam"));
        f_19804_.m_135381_(START, m_9236_().m_46467_() - tag.m_128454_("EffectAge"));
        damage = tag.m_128457_("Damage"); powered = tag.m_128471_("Powered"); life = tag.m_128451_("Life");
        exploded = tag.m_128471_("Exploded");
        f_19804_.m_135381_(END, new Vector3f(tag.m_128457_("EndX"), tag.m_128457_("EndY"), tag.m_128457_("EndZ")));
        hit.clear(); beamNextHit.clear();
        // Tag type 10 reads compound entries; remaining clock time is clamped to
        // 0..BEAM_HIT_INTERVAL.
        for (Tag row : tag.m_128437_("BeamClocks", 10)) {
            CompoundTag clock = (CompoundTag) row;
            if (clock.m_128403_("Target")) beamNextHit.put(clock.m_128342_("Target"),
                    m_9236_().m_46467_() + Math.min(BEAM_HIT_INTERVAL, Math.max(0, clock.m_128454_("Remaining"))));
        }
        // Tag type 8 reads string entries; unparsable ids are skipped.
        for (Tag value : tag.m_128437_("Hits", 8)) try { hit.add(UUID.fromString(value.m_7916_())); } catch (IllegalArgumentException ignored) { }
    }
}
