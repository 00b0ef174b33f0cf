/*
 * Places a block whose server-side ticker tries to spawn one Barroth near it and saves whether the
 * site is occupied and by which entity id. The ticker calls tryPopulate on a staggered 80-step
 * schedule. tryPopulate checks a game rule, the loaded area, the floor and free space before it
 * spawns. If an entity with the same derived id is already present, it records that entity instead
 * of spawning another. Nothing here clears occupied, so once it is set the anchor stops trying.
 */
package dev.mhr.creature.barroth.world;

import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.barroth.BarrothModule;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.phys.shapes.VoxelShape;

/** Site anchor block; its block entity spawns and tracks the resident Barroth. */
public final class BarrothSiteAnchor extends BaseEntityBlock {
    public BarrothSiteAnchor(BlockBehaviour.Properties p) { super(p); }
    @Override public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos p, BlockState s) { return new Anchor(p, s); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level l, BlockState s, BlockEntityType<T> t) {
        // The ticker is only created when this flag is false, which is what lets tick cast the
        // level to ServerLevel.
        return l.f_46443_ ? null : m_152132_(t, BarrothSites.ANCHOR.get(),
                (level, pos, state, anchor) -> Anchor.tick(level, pos, state, anchor));
    }

    public static final class Anchor extends BlockEntity {
        private boolean occupied;
        private UUID resident;
        public Anchor(BlockPos pos, BlockState state) { super(BarrothSites.ANCHOR.get(), pos, state); }
        public boolean occupied() { return occupied; }
        public UUID resident() { return resident; }

        static void tick(Level l, BlockPos pos, BlockState state, Anchor anchor) {
            // Adding the position's packed long staggers anchors, so each one fires once per 80
            // steps of the first term rather than all on the same tick.
            if ((l.m_46467_() + pos.m_121878_()) % 80 == 0) {
                anchor.tryPopulate((ServerLevel)l);
            }
        }

        public boolean tryPopulate(ServerLevel level) {
            if (occupied || !level.m_46469_().m_46207_(GameRules.f_46134_)) return false;
            BlockPos feet = f_58858_.m_6630_(3);
            // The area spans 32 blocks each way horizontally and runs from 3 below to 14 above
            // feet, matching the 32-block restriction given to the entity below.
            if (!level.m_46832_(feet.m_7918_(-32,-3,-32), feet.m_7918_(32,14,32))) return false;
            VoxelShape collision = level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_());
            if (collision.m_83281_()) return false;
            // Spawn height is the floor block's y plus the top of its collision shape. A full
            // block gives feet's y, and a half-height shape gives feet's y minus 0.5.
            double y = feet.m_123342_() - 1 + collision.m_83297_(Direction.Axis.Y);
            // Id derived from dimension and anchor position, so an already loaded resident is recognised.
            UUID id = UUID.nameUUIDFromBytes(("barroth:"+level.m_46472_().m_135782_()+":"+f_58858_.m_121878_()).getBytes(StandardCharsets.UTF_8));
            // Returns false because nothing new was spawned; the existing entity is only recorded.
            if (level.m_8791_(id) != null) {
                occupied = true;
                resident = id;
                m_6596_();
                return false;
            }
            // Requires an empty box 6 wide in x, 20 in z and 8 tall. The 0.001 lift keeps the
            // floor surface itself out of the test.
            if (!level.m_45772_(new AABB(feet.m_123341_()-3,y+0.001,feet.m_123343_()-10,feet.m_123341_()+3,y+8,feet.m_123343_()+10))) return false;
            BarrothEntity elder = BarrothModule.ENTITY.get().m_20615_(level);
            if (elder == null) return false;
            // Identity and position are set before the entity is added to the level.
            elder.m_20084_(id);
            elder.m_7678_(feet.m_123341_() + 0.5, y, feet.m_123343_() + 0.5, 0, 0);
            elder.m_21530_();
            elder.m_21446_(feet, 32);
            elder.getPersistentData().m_128379_("BarrothSiteResident", true);
            elder.getPersistentData().m_128356_("BarrothSiteHome", feet.m_121878_());
            // If adding fails, occupied stays false, so a later tick retries.
            if (!level.m_7967_(elder)) return false;
            occupied = true; resident = id; m_6596_(); return true;
        }

        @Override protected void m_183515_(CompoundTag t) {
            super.m_183515_(t); t.m_128405_("SiteVersion", 1); t.m_128379_("Occupied", occupied);
            // Resident is written only when set, and m_142466_ reads it back as null when absent.
            if (resident != null) t.m_128362_("Resident", resident);
        }
        @Override public void m_142466_(CompoundTag t) {
            super.m_142466_(t); occupied = t.m_128471_("Occupied"); resident = t.m_128403_("Resident") ? t.m_128342_("Resident") : null;
        }
    }
}
