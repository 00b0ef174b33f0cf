/*
 * Forms a 2x2x2 multiblock in which each of the eight positions holds this block, with part
 * coordinates counted from an anchor at the minimum corner. Placement first checks room for all
 * eight positions, and setPlacedBy then fills the seven besides the anchor. Using any part opens a
 * SmithyMenu tied to the anchor. Removing any part clears the rest, and REMOVING stops each
 * cleared part from starting the clearing again. Only the anchor drops loot, and each part's shape
 * comes from SmithyShapes.
 */
package dev.mhr.smithy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class SmithyBlock extends Block {
    // Position of this part inside the 2x2x2 multiblock; (0, 0, 0) is the anchor.
    public static final IntegerProperty X = IntegerProperty.m_61631_("part_x", 0, 1);
    public static final IntegerProperty Y = IntegerProperty.m_61631_("part_y", 0, 1);
    public static final IntegerProperty Z = IntegerProperty.m_61631_("part_z", 0, 1);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    // Set while this block removes its own parts, so those removals don't cascade again.
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);

    /**
     * The default state faces south and is the anchor part.
     */
    public SmithyBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50625_).m_60978_(3.5F).m_60955_());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH)
                .m_61124_(X, 0).m_61124_(Y, 0).m_61124_(Z, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(X, Y, Z, FACING);
    }

    /**
     * The part offsets are subtracted. For example, part (1,0,1) at (10,64,5) gives the anchor
     * (9,64,4).
     */
    public static BlockPos anchor(BlockPos position, BlockState state) {
        return position.m_7918_(-state.m_61143_(X), -state.m_61143_(Y), -state.m_61143_(Z));
    }

    /**
     * Each of the eight positions must pass the level and world-border checks, be replaceable in
     * this placement context, and leave space for that part's own state. The template uses the
     * same facing as m_5573_, the opposite of the player's horizontal direction.
     */
    public boolean room(Level level, BlockPos anchor, BlockPlaceContext context) {
        BlockState template = m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
        for (int partX = 0; partX < 2; partX++)
            for (int partY = 0; partY < 2; partY++)
                for (int partZ = 0; partZ < 2; partZ++) {
                    BlockPos position = anchor.m_7918_(partX, partY, partZ);
                    if (!level.m_46739_(position) || !level.m_6857_().m_61937_(position)
                            || !level.m_8055_(position).m_60629_(context)
                            || !level.m_45752_(template.m_61124_(X, partX).m_61124_(Y, partY).m_61124_(Z, partZ),
                            position, CollisionContext.m_82749_())) return false;
                }
        return true;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A null state stops placement, so the block is placed only when all eight positions are
        // free.
        return room(context.m_43725_(), context.m_8083_(), context)
                ? m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()) : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos origin, BlockState state, LivingEntity entity, ItemStack item) {
        // Only the server adds the other parts. Their states reach clients through the level
        // updates.
        if (level.f_46443_) return;
        for (int partX = 0; partX < 2; partX++)
            for (int partY = 0; partY < 2; partY++)
                for (int partZ = 0; partZ < 2; partZ++) {
                    // Part (0,0,0) is the position that was just placed, so it is skipped.
                    if (partX + partY + partZ == 0) continue;
                    level.m_7731_(origin.m_7918_(partX, partY, partZ),
                            state.m_61124_(X, partX).m_61124_(Y, partY).m_61124_(Z, partZ), 3);
                }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos position, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Every part opens the menu at the same anchor position. The menu opens only if the anchor
        // still holds this block.
        BlockPos anchor = anchor(position, state);
        if (!level.f_46443_ && player instanceof ServerPlayer server
                && level.m_8055_(anchor).m_60713_(this)) {
            NetworkHooks.openScreen(server, new SimpleMenuProvider(
                    (id, inventory, ignored) -> new SmithyMenu(id, inventory, anchor),
                    Component.m_237115_("block.mhr.smithy")), anchor);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * A position is cleared only if it holds this block and its part coordinates point back to the
     * same anchor. A separate smithy inside the cube is left alone, and so is the position being
     * removed.
     */
    private void clearOthers(Level level, BlockPos anchor, BlockPos removed) {
        for (int partX = 0; partX < 2; partX++)
            for (int partY = 0; partY < 2; partY++)
                for (int partZ = 0; partZ < 2; partZ++) {
                    BlockPos position = anchor.m_7918_(partX, partY, partZ);
                    BlockState state = level.m_8055_(position);
                    if (!position.equals(removed) && state.m_60713_(this)
                            && anchor(position, state).equals(anchor)) {
                        level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
    }

    @Override
    public void m_5707_(Level level, BlockPos position, BlockState state, Player player) {
        // When the player check passes on the server, the other parts are set to air with REMOVING
        // raised. This means the anchor is cleared here without the drop-producing destroy used in
        // m_6810_.
        if (!level.f_46443_ && player.m_7500_()) {
            REMOVING.set(true);
            try {
                clearOthers(level, anchor(position, state), position);
            } finally {
                REMOVING.set(false);
            }
        }
        super.m_5707_(level, position, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // This runs only when the part becomes a different block, on the server, and outside this
        // class's own clearing.
        if (!replacement.m_60713_(this) && !level.f_46443_ && !REMOVING.get()) {
            REMOVING.set(true);
            try {
                BlockPos anchor = anchor(position, state);
                // The anchor is destroyed with drops before the others are cleared. Because only
                // the anchor yields loot, breaking any other part still drops the block once.
                if (!anchor.equals(position) && level.m_8055_(anchor).m_60713_(this)) {
                    level.m_46961_(anchor, true);
                }
                clearOthers(level, anchor, position);
            } finally {
                REMOVING.set(false);
            }
        }
        super.m_6810_(state, level, position, replacement, moved);
    }

    // Only the anchor part drops loot.
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder parameters) {
        // All three part coordinates are zero only for the anchor.
        return state.m_61143_(X) + state.m_61143_(Y) + state.m_61143_(Z) == 0
                ? super.m_49635_(state, parameters) : List.of();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return SmithyShapes.part(state.m_61143_(FACING), state.m_61143_(X), state.m_61143_(Y), state.m_61143_(Z));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Collision uses the same per-part shape as the outline.
        return m_5940_(state, level, position, context);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can't move any part, because moving one would split the multiblock.
        return PushReaction.BLOCK;
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos position) {
        // An empty shape is returned for this query whatever the part or facing.
        return Shapes.m_83040_();
    }
}
