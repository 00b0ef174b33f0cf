/*
 * A thunderball projectile with two synced phases, flight and impact, each timed from a synced
 * START tick. launch spawns it at an origin with a fixed speed toward the target's mid-height,
 * sets its facing, and plays the launch cue. Each tick sweeps along the velocity, takes the
 * nearest of a block hit and a living-target contact, hurts the victim and applies thunder blight,
 * then switches to impact. With no contact it impacts where it is after FLIGHT_TICKS, and the
 * impact phase lasts 20 ticks before m_146870_. effectAction, effectAge and effectGeneration feed
 * effect playback, and the save methods keep the phase age across reloads.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatQueries;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ZinogreThunder extends Projectile {
    private static final float SOURCE_LIFE_SECONDS = ZinogreAssets.json("thunderball-shell")
        .get("life_seconds").getAsFloat();
    /**
     * Converts the shell's life to ticks rounded up; for example, 2.01 seconds gives 41 ticks.
     */
    public static final int FLIGHT_TICKS = (int)Math.ceil(SOURCE_LIFE_SECONDS * 20.0F);
    private static final EntityDataAccessor<Boolean> IMPACT =
        SynchedEntityData.m_135353_(ZinogreThunder.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Long> START =
        SynchedEntityData.m_135353_(ZinogreThunder.class, EntityDataSerializers.f_244073_);

    public ZinogreThunder(EntityType<? extends ZinogreThunder> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(IMPACT, false);
        f_19804_.m_135372_(START, 0L);
    }

    public String effectAction() {
        return f_19804_.m_135370_(IMPACT) ? "state.thunder.impact" : "state.thunder.flight";
    }

    public float effectAge(float partial) {
        // Clamped at 0 so that a START later than the current game time yields age 0 rather than a
        // negative value.
        return Math.max(0.0F, (float)(m_9236_().m_46467_() - f_19804_.m_135370_(START)) + partial);
    }

    public long effectGeneration() {
        // START is doubled and the impact bit added, so flight and impact get distinct values; for
        // example, START 100 in flight gives 200, and an impact at tick 160 gives 321.
        return f_19804_.m_135370_(START) * 2L + (f_19804_.m_135370_(IMPACT) ? 1 : 0);
    }

    private void impact(Vec3 point) {
        m_146884_(point);
        m_20256_(Vec3.f_82478_);
        f_19804_.m_135381_(IMPACT, true);
        // Resetting START makes effectAge count from the moment of impact, which the 20-tick
        // impact lifetime depends on.
        f_19804_.m_135381_(START, m_9236_().m_46467_());
        f_19812_ = true;
    }

    public static void launch(ZinogreEntity owner, LivingEntity target) {
        launch(owner, target, owner.bonePoint("Spine_01", 0.0F));
    }

    public static void launch(ZinogreEntity owner, LivingEntity target, Vec3 origin) {
        if (owner.m_9236_().f_46443_) {
            return;
        }
        ZinogreThunder projectile = ZinogreModule.THUNDER.get().m_20615_(owner.m_9236_());
        if (projectile == null) {
            return;
        }
        projectile.m_5602_(owner);
        projectile.f_19804_.m_135381_(START, owner.m_9236_().m_46467_());
        projectile.m_146884_(origin);
        // With no target it aims 12 blocks along the owner's m_20154_ vector; otherwise it aims at
        // half the target's m_20206_ above its position.
        Vec3 aim = target == null ? origin.m_82549_(owner.m_20154_().m_82490_(12.0))
            : target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 direction = aim.m_82546_(origin);
        // A near-zero direction (squared length below 1e-4) falls back to the owner's m_20154_
        // vector, so normalising never divides by almost nothing.
        if (direction.m_82556_() < 1.0E-4) {
            direction = owner.m_20154_();
        }
        // Speed per tick is 0.48 scaled by WORLD_RATIO, in the direction of the normalised aim.
        projectile.m_20256_(direction.m_82541_().m_82490_(0.48 * ZinogreAssets.WORLD_RATIO));
        projectile.m_146922_((float)Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_)));
        projectile.m_146926_((float)-Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_())));
        // Previous yaw and pitch are copied so that the first frame does not interpolate from
        // zero.
        projectile.f_19859_ = projectile.m_146908_();
        projectile.f_19860_ = projectile.m_146909_();
        // The launch cue plays only when m_7967_ accepts the projectile.
        if (owner.m_9236_().m_7967_(projectile)) {
            ZinogreSounds.play(projectile, "1960974485", origin);
        }
    }

    private boolean eligible(LivingEntity target) {
        // Excludes dead targets, the owner, any Zinogre, players for whom m_7500_ or m_5833_
        // holds, and anything the owner's m_7307_ or m_20363_ checks match.
        return target.m_6084_() && target != m_19749_() && !(target instanceof ZinogreEntity)
            && !(target instanceof Player player && (player.m_7500_() || player.m_5833_()))
            && (m_19749_() == null || !m_19749_().m_7307_(target) && !m_19749_().m_20363_(target));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        // A START of 0 means it was never set, for example when the projectile was spawned without
        // launch, so the clock starts on the first tick.
        if (f_19804_.m_135370_(START) == 0L) {
            f_19804_.m_135381_(START, m_9236_().m_46467_());
        }
        if (f_19804_.m_135370_(IMPACT)) {
            if (effectAge(0.0F) >= 20.0F) {
                m_146870_();
            }
            return;
        }
        if (effectAge(0.0F) >= FLIGHT_TICKS) {
            impact(m_20182_());
            return;
        }
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        BlockHitResult wall = m_9236_().m_45547_(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A missed block ray counts as infinitely far, so any target contact wins. Walls and
        // targets are measured with the same m_82557_ distance, so they compare directly.
        double nearest = wall.m_6662_() == HitResult.Type.MISS
            ? Double.POSITIVE_INFINITY : from.m_82557_(wall.m_82450_());
        LivingEntity victim = null;
        CombatQueries.SweepContact best = null;
        for (LivingEntity target : CombatQueries.candidates(m_9236_(),
            new AABB(from, to).m_82400_(0.5 * ZinogreAssets.WORLD_RATIO), this::eligible)) {
            Optional<CombatQueries.SweepContact> hit = CombatQueries.sweep(
                target, from, to, 0.45 * ZinogreAssets.WORLD_RATIO);
            if (hit.isPresent() && from.m_82557_(hit.get().center()) < nearest) {
                victim = target;
                best = hit.get();
                nearest = from.m_82557_(best.center());
            }
        }
        if (best != null) {
            // Blight is applied only when hurt returns true, but the shell impacts at the contact
            // either way.
            if (best.hurt(victim, m_269291_().m_269104_(this, m_19749_()), 10.0F)) {
                Blights.apply(victim, m_19749_() instanceof LivingEntity living ? living : null,
                    Blights.Type.THUNDER, 200);
            }
            impact(best.center());
            return;
        }
        if (wall.m_6662_() != HitResult.Type.MISS) {
            impact(wall.m_82450_());
            return;
        }
        // With no contact it moves the full velocity step.
        m_146884_(to);
        f_19812_ = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stores the phase age rather than START, because START is a game time.
        tag.m_128405_("ZinogreLife", f_19797_);
        tag.m_128379_("ZinogreImpact", f_19804_.m_135370_(IMPACT));
        tag.m_128350_("ZinogreEffectAge", effectAge(0.0F));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Life is clamped to 0..FLIGHT_TICKS, and START is rebuilt from the saved age; for
        // example, age 12.0 loaded at game time 5000 gives START 4988. The cast drops any fraction
        // of the age.
        f_19797_ = Math.max(0, Math.min(FLIGHT_TICKS, tag.m_128451_("ZinogreLife")));
        f_19804_.m_135381_(IMPACT, tag.m_128471_("ZinogreImpact"));
        f_19804_.m_135381_(START, m_9236_().m_46467_() - (long)tag.m_128457_("ZinogreEffectAge"));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
