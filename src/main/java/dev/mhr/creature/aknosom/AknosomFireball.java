/*
 * Runs a fireball projectile through three synced stages: stage 0 flies, stage 1 lingers as a
 * burning patch, and stage 2 is a short end state before removal. Each server tick in stage 0 may
 * steer toward a locked target, then checks the move against the projectile ray and a wider sweep
 * against living entities. The nearer of the two results hurts the victim and switches the
 * fireball to stage 2. A downward floor hit while falling bounces it up to twice, and hits after a
 * bounce can leave stage-1 embers. Stage and stage start time are synced so clients can compute
 * age for rendering.
 */
package dev.mhr.creature.aknosom;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.NetworkHooks;

public final class AknosomFireball extends Projectile {
    /**
     * Subtracted from vertical velocity each airborne tick before the first bounce; BOUNCE_GRAVITY
     * replaces it afterwards, so bounced arcs fall faster.
     */
    public static final double GRAVITY = 0.04622688889503479;
    public static final double BOUNCE_GRAVITY = 0.05778360739350319;
    /**
     * Stage 0 is flight, stage 1 expires after 40 ticks of age, stage 2 after 12; tick removes the
     * entity once the limit is reached.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.m_135353_(AknosomFireball.class, EntityDataSerializers.f_135028_);
    /**
     * Level time when the current stage began; setStage restarts it, so age() measures time within
     * the stage, not total life.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(AknosomFireball.class, EntityDataSerializers.f_244073_);
    private int bounces;
    private int hollowTurn;
    /**
     * Start of flight, kept apart from START because START restarts on every stage change while
     * the 300-tick flight timeout must count from spawn; -1 means not yet stamped.
     */
    private long born = -1L;
    private boolean finisher;
    private UUID lockedTarget;

    public void hollowTurn(int degrees) { hollowTurn = degrees; }
    /**
     * Finisher shots use shell scale 1.0 instead of the default 1.3, which shrinks both the sweep
     * radius and the effect scale, while damage() triples.
     */
    public void finisher(boolean value) { finisher = value; f_19804_.m_135381_(SHELL_SCALE, value ? 1.0F : 1.3F); }
    private static final EntityDataAccessor<Float> SHELL_SCALE = SynchedEntityData.m_135353_(AknosomFireball.class, EntityDataSerializers.f_135029_);
    /**
     * Default scale gives 0.9245377 * 1.3 / 8 ≈ 0.150; a finisher gives 0.9245377 * 1.0 / 8 ≈
     * 0.116.
     */
    public float effectModelScale() { return 0.9245377F * f_19804_.m_135370_(SHELL_SCALE) / 8F; }
    /**
     * Only the UUID is kept; tick resolves it through the server level each time and clears it
     * when the entity no longer qualifies.
     */
    public void lock(LivingEntity target) { lockedTarget = target == null ? null : target.m_20148_(); }
    private float damage() { return finisher ? 24F : 8F; }

    public AknosomFireball(EntityType<? extends AknosomFireball> type, Level level) {
        super(type, level);
        m_20242_(true);
        born = level.m_46467_();
        f_19804_.m_135381_(START, born);
    }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(STAGE, 0);
        f_19804_.m_135372_(START, 0L);
        f_19804_.m_135372_(SHELL_SCALE, 1.3F);
    }

    public int stage() { return f_19804_.m_135370_(STAGE); }
    public int bounces() { return bounces; }
    /**
     * Adding the partial tick gives smooth client values between ticks; the clamp keeps age at 0
     * when START lies in the future.
     */
    public float age(float partial) {
        return Math.max(0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partial);
    }
    /**
     * Every impact and timeout ends here: the stage clock restarts and motion stops, so an ember
     * or burst stays where it was placed.
     */
    public void setStage(int stage) {
        f_19804_.m_135381_(STAGE, stage);
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        m_20256_(Vec3.f_82478_);
    }

    @Override protected boolean m_5603_(Entity entity) {
        return super.m_5603_(entity) && !(entity instanceof AknosomEntity)
                && !(entity instanceof Player player && (player.m_7500_() || player.m_5833_()))
                && (m_19749_() == null || !m_19749_().m_7307_(entity));
    }

    /**
     * Filter for CombatQueries candidates, which do not go through m_5603_, so liveness and the
     * owner itself are checked here directly.
     */
    private boolean eligible(LivingEntity entity) {
        return entity.m_6084_() && entity != m_19749_() && !(entity instanceof AknosomEntity)
                && !(entity instanceof Player player && (player.m_7500_() || player.m_5833_()))
                && (m_19749_() == null || !m_19749_().m_7307_(entity));
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Fallback stamp of the flight start when born is still unset; START is only written on
        // the server and only if nothing set it yet.
        if (born < 0L) {
            born = m_9236_().m_46467_();
            if (!m_9236_().f_46443_ && f_19804_.m_135370_(START) == 0L) f_19804_.m_135381_(START, born);
        }
        if (m_9236_().f_46443_) return;
        if (m_20072_()) { m_146870_(); return; }
        // Stages 1 and 2 skip all flight logic; only lifetime expiry and the stage-1 burn pulse
        // run.
        if (stage() > 0) {
            int limit = stage() == 1 ? 40 : 12;
            if (age(0F) >= limit) { m_146870_(); return; }
            // Every 10 ticks, a stage-1 ember hurts each eligible entity overlapping its box,
            // widened by about 0.87 horizontally and 0.34 vertically, for 3 damage and sets it
            // alight only if the hurt lands.
            if (stage() == 1 && f_19797_ % 10 == 0) {
                AABB area = m_20191_().m_82377_(0.8725508093833924, 0.3393253147602081, 0.8725508093833924);
                List<CombatVolume> shapes = List.of(CombatVolume.box(area));
                for (LivingEntity entity : CombatQueries.candidates(m_9236_(), area, this::eligible)) {
                    CombatQueries.Contact contact = CombatQueries.contact(shapes, entity);
                    if (contact != null && contact.hurt(entity, m_269291_().m_269104_(this, m_19749_()), 3F))
                        entity.m_20254_(3);
                }
            }
            return;
        }
        // A shot that has flown for 300 ticks without hitting anything bursts in place.
        if (m_9236_().m_46467_() - born >= 300L) { setStage(2); return; }
        // With a turn angle set, the shot drops embers below itself every 6 ticks once it has
        // bounced at least once.
        if (hollowTurn != 0 && bounces > 0 && f_19797_ % 6 == 0) embers();
        Vec3 velocity = m_20184_();
        // Homing applies only to finisher shots with a lock. The lock is released if the target is
        // gone, ineligible, a player, or 64 or more blocks away (checked as squared distance).
        if (finisher && lockedTarget != null && m_9236_() instanceof ServerLevel server) {
            Entity locked = server.m_8791_(lockedTarget);
            if (!(locked instanceof LivingEntity target && eligible(target) && !(target instanceof Player)
                    && m_20280_(target) < 64D * 64D)) { lockedTarget = null; }
            else {
                // Aims at the target's box centre plus 4 ticks of its current velocity, leading a
                // moving target.
                Vec3 aim = target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82490_(4)).m_82546_(m_20182_());
                if (aim.m_82556_() > 1.0E-3) {
                    double speed = Math.max(0.4, velocity.m_82553_());
                    // Blends 22% of the way toward the aim direction each tick at no less than 0.4
                    // speed, so turns are gradual rather than instant.
                    velocity = velocity.m_165921_(aim.m_82541_().m_82490_(speed), 0.22);
                }
                m_20256_(velocity);
            }
        }
        HitResult hit = ProjectileUtil.m_278158_(this, x -> !(x instanceof CombatBody) && !(x instanceof PartEntity<?>) && m_5603_(x));
        Vec3 from = m_20182_(), to = from.m_82549_(velocity);
        // Squared distance to the ray hit, or infinity on a miss, so any sweep contact can beat a
        // miss.
        double nearest = hit.m_6662_() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : hit.m_82450_().m_82557_(from);
        LivingEntity target = null;
        CombatQueries.SweepContact closest = null;
        // Sweep radius follows shell scale: 0.1849 * 1.3 / 0.5 ≈ 0.481 by default, 0.1849 * 1.0 /
        // 0.5 ≈ 0.370 for a finisher.
        double radius = 0.18490754365921022 * f_19804_.m_135370_(SHELL_SCALE) / 0.5;
        for (LivingEntity entity : CombatQueries.candidates(m_9236_(), new AABB(from, to).m_82400_(radius), this::eligible)) {
            Optional<CombatQueries.SweepContact> contact = CombatQueries.sweep(entity, from, to, radius);
            // Keeps only the contact nearer than both the ray hit and earlier sweep contacts, so
            // the first thing along the path is struck.
            if (contact.isEmpty() || contact.get().center().m_82557_(from) >= nearest) continue;
            target = entity;
            closest = contact.get();
            nearest = closest.center().m_82557_(from);
        }
        // A sweep hit takes precedence: the shot moves to the contact centre and bursts even if
        // the hurt call fails.
        if (target != null) {
            if (closest.hurt(target, m_269291_().m_269104_(this, m_19749_()), damage())) {
                target.m_20254_(4);
            }
            m_146884_(closest.center());
            setStage(2);
            return;
        }
        // With no sweep hit, a ray hit on an entity or block goes to the matching hit handler.
        if (hit.m_6662_() != HitResult.Type.MISS) { m_6532_(hit); return; }
        m_146884_(m_20182_().m_82549_(velocity));
        m_20256_(velocity.m_82520_(0, -(bounces > 0 ? BOUNCE_GRAVITY : GRAVITY), 0));
        f_19812_ = true;
    }

    @Override protected void m_5790_(EntityHitResult hit) {
        Entity victim = hit.m_82443_();
        if (victim.m_6469_(m_269291_().m_269104_(this, m_19749_()), damage())) victim.m_20254_(4);
        m_146884_(hit.m_82450_());
        setStage(2);
    }

    @Override protected void m_8060_(BlockHitResult hit) {
        Vec3 velocity = m_20184_();
        // Backs the fireball 0.03 out of the struck face so the next tick does not start inside
        // the block.
        m_146884_(hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.03)));
        // Only a top-face hit while moving down bounces; walls, ceilings and rising contacts end
        // the shot.
        if (hit.m_82434_() != Direction.UP || velocity.f_82480_ >= 0.0) { setStage(2); return; }
        embers();
        // A floor hit still drops embers first, but the third floor hit ends the shot.
        if (bounces >= 2) { setStage(2); return; }
        // First bounce keeps 80% horizontal and 70% vertical speed, second 60% and 40%; for
        // example (0.5, -0.6, 0) becomes (0.4, 0.42, 0) on the first bounce.
        double xz = bounces == 0 ? 0.8 : 0.6, y = bounces == 0 ? 0.7 : 0.4;
        Vec3 horizontal = velocity.m_82542_(1, 0, 1);
        // The turn is applied once, at the first bounce, rotating the horizontal heading by
        // hollowTurn degrees.
        if (bounces == 0 && hollowTurn != 0) horizontal = horizontal.m_82524_((float) Math.toRadians(hollowTurn));
        bounces++;
        // Upward speed is at least 0.08, so even a near-flat landing leaves the floor.
        m_20334_(horizontal.f_82479_ * xz, Math.max(0.08, Math.abs(velocity.f_82480_) * y), horizontal.f_82481_ * xz);
        f_19812_ = true;
    }

    /**
     * Casts up to 12 blocks down from just above the fireball and spawns a stage-1 ember 0.03
     * above the floor only when a block top is found; the ember keeps the same owner, so hit
     * filtering matches.
     */
    private void embers() {
        Vec3 start = m_20182_().m_82520_(0, 0.1, 0), end = start.m_82520_(0, -12, 0);
        BlockHitResult floor = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (floor.m_6662_() != HitResult.Type.BLOCK || floor.m_82434_() != Direction.UP) return;
        AknosomFireball ember = new AknosomFireball(AknosomModule.FIREBALL.get(), m_9236_());
        ember.m_5602_(m_19749_());
        ember.m_146884_(floor.m_82450_().m_82520_(0, 0.03, 0));
        ember.setStage(1);
        m_9236_().m_7967_(ember);
    }

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (lockedTarget != null) tag.m_128362_("AknosomLock", lockedTarget);
        tag.m_128405_("AknosomTurn", hollowTurn);
        tag.m_128379_("AknosomFinisher", finisher);
        tag.m_128405_("AknosomStage", stage());
        tag.m_128405_("AknosomBounces", bounces);
        // Age and life are saved as durations, not absolute times, so load can rebuild START and
        // born against the level time at load.
        tag.m_128350_("AknosomAge", age(0F));
        tag.m_128356_("AknosomLife", born < 0L ? 0L : Math.max(0L, m_9236_().m_46467_() - born));
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        lockedTarget = tag.m_128403_("AknosomLock") ? tag.m_128342_("AknosomLock") : null;
        // Only 90 and -90 are accepted back from the tag; any other value disables the turn.
        hollowTurn = tag.m_128451_("AknosomTurn") == 90 ? 90 : tag.m_128451_("AknosomTurn") == -90 ? -90 : 0;
        finisher(tag.m_128471_("AknosomFinisher"));
        f_19804_.m_135381_(STAGE, Math.max(0, Math.min(2, tag.m_128451_("AknosomStage"))));
        // Rebuilds the stage start by subtracting the saved age from the current level time; stage
        // and bounces are clamped to 0–2.
        f_19804_.m_135381_(START, m_9236_().m_46467_() - (long) Math.max(0F, tag.m_128457_("AknosomAge")));
        bounces = Math.max(0, Math.min(2, tag.m_128451_("AknosomBounces")));
        born = m_9236_().m_46467_() - Math.max(0L, tag.m_128454_("AknosomLife"));
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
