/*
 * Spawns one Khezu beside the anchor and remembers it. The block supplies the entity and, when
 * level.f_46443_ is false, a ticker that calls tryPopulate every 80 ticks. tryPopulate stops early
 * on any failed precondition, and it sets occupied and resident only when a resident already
 * exists or was just added. The resident UUID comes from the dimension and anchor position, so an
 * existing resident is recorded rather than duplicated. Both fields persist in the block entity
 * tag.
 */
package dev.mhr.worldgen.khezu;

import dev.mhr.Mhr;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Den anchor whose block entity spawns and tracks a single persistent Khezu resident. Once a
 * resident has been recorded the den stays occupied.
 */
public final class DenAnchorBlock extends BaseEntityBlock {
    public DenAnchorBlock(BlockBehaviour.Properties props) { super(props); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new Entity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The tick method casts the level to ServerLevel, so a ticker is only handed out when
        // level.f_46443_ is false.
        return level.f_46443_ ? null : m_152132_(type, KhezuDens.ANCHOR.get(), Entity::tick);
    }

    public static final class Entity extends BlockEntity {
        private boolean occupied;
        private UUID resident;

        public Entity(BlockPos pos, BlockState state) { super(KhezuDens.ANCHOR.get(), pos, state); }
        public boolean occupied() { return occupied; }
        public UUID resident() { return resident; }

        // Each anchor tries to populate every 80 ticks, staggered by its position.
        private static void tick(Level level, BlockPos pos, BlockState state, Entity anchor) {
            // Java's % keeps the sign, so a negative packed position still fires when the sum is
            // an exact multiple of 80: a sum of 160 or -80 fires, 161 does not.
            if (((level.m_46467_() + pos.m_121878_()) % 80L) == 0L) anchor.tryPopulate((ServerLevel) level);
        }

        public boolean tryPopulate(ServerLevel level) {
            // Returns true only when a new resident was spawned. Every early exit returns false,
            // including finding an existing resident, and the den retries on a later tick unless
            // occupied was set.
            if (occupied || level.m_46791_() == Difficulty.PEACEFUL
                    || !level.m_46469_().m_46207_(GameRules.f_46134_)) return false;
            BlockPos feet = f_58858_.m_6630_(3);
            // Only populate once the surrounding area is loaded.
            if (!level.m_46832_(feet.m_7918_(-24, -1, -24), feet.m_7918_(24, 20, 24))) return false;
            if (!level.m_8055_(feet.m_7495_()).m_60804_(level, feet.m_7495_())) return false;
            // The UUID depends only on the dimension id and the packed anchor position, so the
            // same den always asks for the same resident across reloads and retries.
            UUID wanted = UUID.nameUUIDFromBytes((level.m_46472_().m_135782_() + ":" + f_58858_.m_121878_())
                    .getBytes(StandardCharsets.UTF_8));
            // The resident with this den's UUID already exists; just record it.
            if (level.m_8791_(wanted) != null) {
                occupied = true;
                resident = wanted;
                m_6596_();
                return false;
            }
            // Abandons the spawn unless the box 8 wide, 7 tall and 10 deep around the feet passes
            // level.m_45772_.
            if (!level.m_45772_(new AABB(
                    feet.m_123341_() - 4, feet.m_123342_(), feet.m_123343_() - 5,
                    feet.m_123341_() + 4, feet.m_123342_() + 7, feet.m_123343_() + 5))) return false;
            var khezu = Mhr.KHEZU.get().m_20615_(level);
            if (khezu == null) return false;
            // Assigning the den UUID before the entity is added is what lets the lookup above find
            // it on later ticks.
            khezu.m_20084_(wanted);
            khezu.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 0.0F, 0.0F);
            khezu.m_21530_();
            khezu.m_21446_(feet, 40);
            khezu.getPersistentData().m_128356_("MhrDenHome", feet.m_121878_());
            khezu.getPersistentData().m_128379_("MhrDenResident", true);
            // If adding fails, occupied stays false and the next scheduled tick tries again.
            if (!level.m_7967_(khezu)) return false;
            occupied = true;
            resident = wanted;
            m_6596_();
            return true;
        }

        @Override protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            tag.m_128405_("DenVersion", 1);
            tag.m_128379_("Occupied", occupied);
            if (resident != null) tag.m_128362_("Resident", resident);
        }
        @Override public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            occupied = tag.m_128471_("Occupied");
            resident = tag.m_128403_("Resident") ? tag.m_128342_("Resident") : null;
        }
    }
}
