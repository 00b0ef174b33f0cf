/*
 * Runs a thrown or placed barrel bomb entirely on the server, while the client only reads the
 * synced kind index. A barrel falls under its own gravity, is removed unexploded after 12000 ticks
 * and detonates when it is hit, set on fire or its fuse runs out. Detonation damages living things
 * in an unobstructed radius, then gives nearby barrels in line of sight a two-tick fuse, which
 * chains explosions across later ticks. The owner UUID, age and fuse survive saving, so a loaded
 * barrel resumes its countdown.
 */
package dev.mhr.hunting;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Server-side barrel bomb. Gravity, lifetime, fuse and chained explosions are
 * handled here; the client only mirrors the synced barrel kind.
 */
public final class BarrelBombEntity extends Entity {
    /**
     * Kind ordinal synced to clients; read through kind(), which rejects out-of-range values.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(BarrelBombEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Player credited with the explosion, set by configure or by the first player to hit an
     * unowned barrel; null leaves the damage without a causing entity.
     */
    public UUID owner;
    private int age;
    /**
     * Ticks left before self-detonation; -1 means no countdown, so only hits, fire or a chained
     * blast set the barrel off.
     */
    private int fuse = -1;
    /**
     * Set before any damage is dealt, so a second detonate call or a hit during the blast does
     * nothing.
     */
    private boolean exploded;

    public BarrelBombEntity(EntityType<? extends BarrelBombEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, HunterTools.Kind.LARGE_BARREL.ordinal());
    }

    public HunterTools.Kind kind() {
        int index = f_19804_.m_135370_(KIND);
        // Only ordinals 3 to 5 are accepted; any other stored value, such as a corrupt saved 0 or
        // 9, reads as LARGE_BARREL.
        return index < 3 || index > 5 ? HunterTools.Kind.LARGE_BARREL : HunterTools.Kind.values()[index];
    }

    public void configure(HunterTools.Kind kind, Player player) {
        f_19804_.m_135381_(KIND, kind.ordinal());
        owner = player.m_20148_();
        // A small barrel arms a 60-tick fuse, so it goes off about three seconds after being set;
        // other kinds wait for a trigger.
        fuse = kind == HunterTools.Kind.SMALL_BARREL ? 60 : -1;
    }

    @Override
    public boolean m_6087_() {
        // Stays targetable until removed, so players can strike it to set it off.
        return !m_213877_();
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A zero or negative hit never triggers the barrel, and client-side calls are ignored so
        // only the server detonates.
        if (m_9236_().f_46443_ || m_213877_() || exploded || m_6673_(source) || amount <= 0) {
            return false;
        }
        // Spectators cannot set off barrels.
        if (source.m_7639_() instanceof Player player && player.m_5833_()) {
            return false;
        }
        if (source.m_7639_() instanceof Player player && owner == null) {
            owner = player.m_20148_();
        }
        detonate();
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        // Pre-increment: the barrel is removed on the tick that age reaches 12001, without
        // exploding.
        if (++age > 12000) {
            m_146870_();
            return;
        }
        // Gravity of 0.04 per tick is added before the move, then horizontal speed is damped by
        // 0.90 and vertical by 0.98.
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0, -0.04, 0));
            m_6478_(MoverType.SELF, m_20184_());
            m_20256_(m_20184_().m_82542_(0.90, 0.98, 0.90));
        }
        // In water the fuse is frozen and fire is not checked; detonate itself also refuses in
        // water.
        if (m_20072_()) {
            return;
        }
        // && binds tighter than ||, so burning detonates even with fuse -1, and a burning barrel
        // does not spend fuse. A fuse of 2 decrements to 1 and then 0, firing on the second tick.
        if (m_6060_() || fuse >= 0 && --fuse <= 0) {
            detonate();
        }
    }

    public void detonate() {
        if (exploded || m_213877_() || !(m_9236_() instanceof ServerLevel level) || m_20072_()) {
            return;
        }
        exploded = true;
        // Small does 4 damage in radius 2, mega 30 in radius 4, and any other kind 16 in radius 4.
        float damage = switch (kind()) {
            case SMALL_BARREL -> 4;
            case MEGA_BARREL -> 30;
            default -> 16;
        };
        double radius = kind() == HunterTools.Kind.SMALL_BARREL ? 2.0 : 4.0;
        // The owner is looked up by UUID in this level; if it is absent or not a living entity the
        // blast has no causing entity, and player-versus-player filtering is skipped.
        LivingEntity inflicting = owner == null ? null : level.m_8791_(owner) instanceof LivingEntity living ? living : null;
        DamageSource source = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mhr", "barrel_bomb"))),
                this, inflicting);
        // Blast origin sits 0.45 above the barrel's feet; both the target sweep and the
        // line-of-sight rays start here.
        Vec3 source_origin = m_20182_().m_82520_(0, 0.45, 0);
        for (LivingEntity target : CombatQueries.candidates(level, m_20191_().m_82400_(radius), LivingEntity::m_6084_)) {
            // A player-owned blast skips other players that the owner is not allowed to harm; the
            // owner can still be hit.
            if (inflicting instanceof Player attacker && target instanceof Player victim
                    && victim != attacker && !attacker.m_7099_(victim)) {
                continue;
            }
            var contact = CombatQueries.sweep(target, source_origin, source_origin, radius);
            if (contact.isEmpty()) {
                continue;
            }
            var hit = contact.get();
            Vec3 point = hit.point();
            HitResult ray = level.m_45547_(new ClipContext(source_origin, point, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // Any block between origin and contact point shields the target completely.
            if (ray.m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            int originalIframes = target.f_19802_;
            // Invulnerability ticks are cleared so the blast lands even right after another hit;
            // the finally block keeps the larger of the old and new values so the blast cannot
            // shorten existing protection.
            target.f_19802_ = 0;
            float beforeHealth = target.m_21223_();
            try {
                if (target instanceof CombatBody body) {
                    body.hurtContact(source, damage, hit.part(), point);
                } else {
                    target.m_6469_(source, damage);
                }
            } finally {
                target.f_19802_ = Math.max(originalIframes, target.f_19802_);
            }
            // Sleep is cured only if health actually dropped, so an absorbed or cancelled hit
            // leaves the target asleep.
            if (target.m_21223_() < beforeHealth && StatusEngine.active(target, StatusType.SLEEP)) {
                StatusEngine.cure(target, StatusType.SLEEP);
            }
        }
        // Nearby barrels in line of sight are set off on a short fuse.
        for (BarrelBombEntity peer : level.m_6443_(BarrelBombEntity.class,
                m_20191_().m_82400_(radius), entity -> entity != this && !entity.exploded)) {
            // The box query is square, so the squared-distance test trims it to a sphere: with
            // radius 4 a peer 5 blocks away diagonally is ignored. A peer's longer fuse is cut to
            // 2, so chained barrels go off one after another instead of inside this call.
            if (peer.m_20280_(this) <= radius * radius
                    && level.m_45547_(new ClipContext(source_origin, peer.m_20182_().m_82520_(0, 0.45, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS) {
                peer.fuse = 2;
            }
        }
        level.m_8767_(ParticleTypes.f_123812_, source_origin.f_82479_, source_origin.f_82480_, source_origin.f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1, 1);
        // Removed last, after peers were scheduled, so the exploded flag and removal together stop
        // any repeat.
        m_146870_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(KIND, tag.m_128451_("Kind"));
        // A tag without a stored owner clears any previous owner.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        age = Math.max(0, tag.m_128451_("Age"));
        // A missing Fuse key means no countdown; the save method always writes it, so a saved -1
        // reloads as -1.
        fuse = tag.m_128441_("Fuse") ? tag.m_128451_("Fuse") : -1;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Kind", kind().ordinal());
        tag.m_128405_("Age", age);
        tag.m_128405_("Fuse", fuse);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge spawn packet so the client creates the entity and mirrors its synced kind.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
