/*
 * A mud projectile with two stages kept in synced entity data. In flight, the server sweeps each
 * tick's path against blocks and living entities and stops at whichever is hit first. It then sits
 * in place as a splash and is removed after 16 ticks. Hitting a living entity hurts it, and
 * applies a water blight if the owner is a LivingEntity. START holds the game time the current
 * stage began, so age can be read on both sides.
 */
package dev.mhr.creature.barroth;

import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatQueries;

import java.util.Optional;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Mud projectile thrown by Barroth; becomes a short-lived splash on impact. */
public final class BarrothMud extends Projectile {
    /**
     * 0 while in flight and 1 after impact.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.m_135353_(BarrothMud.class, EntityDataSerializers.f_135028_);
    /**
     * Game time when the current stage began: the constructor sets it at spawn and impact sets it
     * again.
     */
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.m_135353_(BarrothMud.class, EntityDataSerializers.f_244073_);

    public BarrothMud(EntityType<? extends BarrothMud> type, Level level) {
        super(type, level);
        f_19804_.m_135381_(START, level.m_46467_());
    }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(STAGE, 0); f_19804_.m_135372_(START, 0L);
    }

    public int stage() { return f_19804_.m_135370_(STAGE); }
    public float age(float partialTick) {
        // Clamped at zero, so a START later than the current game time gives age 0.
        return Math.max(0F, m_9236_().m_46467_() - f_19804_.m_135370_(START) + partialTick);
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Only the server moves, hits or removes the projectile.
        if (m_9236_().f_46443_) return;
        if (stage() == 1) {
            if (age(0F) > 16F) m_146870_();
            return;
        }
        // A flight longer than 100 ticks removes the projectile with no impact.
        if (f_19797_ > 100) { m_146870_(); return; }

        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // Nearest hit along this tick's path, as a fraction of the step.
        double bestT = block.m_6662_() == HitResult.Type.MISS ? 1D
                : Math.sqrt(from.m_82557_(block.m_82450_()) / Math.max(1.0e-9D, from.m_82557_(to)));
        // A block hit 1 block along a 4-block step gives bestT 0.25 (squared distances 1 over 16);
        // an entity replaces it only with a smaller sweep fraction, so the nearer of block and
        // entity wins.
        LivingEntity hit = null; CombatQueries.SweepContact hitBox = null;
        // Candidates exclude the owner, entities failing m_6084_() or passing m_5833_(), the
        // owner's allies and every BarrothEntity; the search box is the step widened by 0.3 times
        // WORLD_RATIO.
        for (LivingEntity candidate : CombatQueries.candidates(m_9236_(), new AABB(from, to).m_82400_(0.3D * BarrothAssets.WORLD_RATIO), e ->
                e != m_19749_() && e.m_6084_() && !e.m_5833_() && (m_19749_() == null || !m_19749_().m_7307_(e))
                        && !(e instanceof BarrothEntity))) {
            Optional<CombatQueries.SweepContact> result = CombatQueries.sweep(candidate, from, to, 0.25D * BarrothAssets.WORLD_RATIO);
            if (result.isPresent() && result.get().fraction() < bestT) {
                bestT = result.get().fraction(); hit = candidate; hitBox = result.get();
            }
        }
        // Deals 3 damage; the water blight with value 100 is applied only when the hurt call
        // returns true.
        if (hit != null) {
            if (hitBox.hurt(hit, m_269291_().m_269390_(this, m_19749_()), 3F)
                    && m_19749_() instanceof LivingEntity owner) Blights.apply(hit, owner, Blights.Type.WATER, 100);
            impact(hitBox.center());
        } else if (block.m_6662_() != HitResult.Type.MISS) {
            impact(block.m_82450_());
        } else {
            // With no hit, it moves to the end of the step, keeps 99% of its velocity and adds a
            // downward pull scaled by WORLD_RATIO.
            m_146884_(to);
            m_20256_(m_20184_().m_82490_(0.99D).m_82520_(0D, -0.03D * BarrothAssets.WORLD_RATIO, 0D));
        }
    }

    /**
     * Switches to the splash stage in place and resets START so the 16-tick splash timer counts
     * from impact; on a ServerLevel it also sends 18 block particles at the point.
     */
    private void impact(Vec3 position) {
        m_146884_(position); m_20256_(Vec3.f_82478_);
        f_19804_.m_135381_(STAGE, 1); f_19804_.m_135381_(START, m_9236_().m_46467_());
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                    position.f_82479_, position.f_82480_, position.f_82481_, 18, 0.25D, 0.25D, 0.25D, 0.06D);
        }
    }

    @Override protected void m_7380_(CompoundTag tag) {
        // Stores age rather than START so that load can rebuild START from the level time current
        // at that point.
        super.m_7380_(tag); tag.m_128405_("MudStage", stage()); tag.m_128405_("MudAge", (int) age(0F));
    }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); f_19804_.m_135381_(STAGE, tag.m_128451_("MudStage"));
        // Rebuilds START so that age continues from the saved value.
        f_19804_.m_135381_(START, m_9236_().m_46467_() - tag.m_128451_("MudAge"));
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
