/*
 * A harvestable node block. Using it on the server rolls a loot table, gives the drops to the
 * player, sets DEPLETED and schedules a tick. The tick clears DEPLETED once the GatheringNode
 * block entity reports no time remaining. The bones flag selects the map colour, sound, shape
 * height, hit effect and effect height clamp. The block needs the block below it to pass m_60783_
 * on its top face and becomes Blocks.f_50016_ when that fails.
 */
package dev.mhr.gathering;

import dev.mhr.vfx.Effects;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GatheringBlock extends BaseEntityBlock {
    public static final BooleanProperty DEPLETED = BooleanProperty.m_61465_("depleted");
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    private final boolean bones;
    /**
     * Resolves to mhr:gathering/<loot>, the table rolled on each successful use.
     */
    private final ResourceLocation gatheringLoot;

    public GatheringBlock(boolean bones, String loot) {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(bones ? MapColor.f_283761_ : MapColor.f_283947_).m_60913_(2, 6).m_60918_(bones ? SoundType.f_56724_ : SoundType.f_56742_).m_60955_().m_222994_().m_278166_(PushReaction.BLOCK));
        this.bones = bones;
        this.gatheringLoot = new ResourceLocation("mhr", "gathering/" + loot);
        // New blocks start not depleted and facing north; m_5573_ replaces the facing when the
        // block is placed.
        m_49959_(f_49792_.m_61090_().m_61124_(DEPLETED, false).m_61124_(FACING, Direction.NORTH));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(DEPLETED, FACING); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new GatheringNode(pos, state); }

    @Override public BlockState m_5573_(BlockPlaceContext context) { return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }
    /**
     * Mirroring is applied as the rotation that m_54846_ returns for the current facing.
     */
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) { return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING))); }
    /**
     * Example sizes: 14×5×14 pixels for a bones node, 14×15×14 for others, and 14×2×14 for either
     * while depleted.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(1, 0, 1, 15, state.m_61143_(DEPLETED) ? 2 : (bones ? 5 : 15), 15); }

    @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP); }
    /**
     * Only a change to the block below runs the survival check; other neighbour updates use the
     * default handling.
     */
    @Override public BlockState m_7417_(BlockState state, Direction direction, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) { return direction == Direction.DOWN && !m_7898_(state, level, pos) ? Blocks.f_50016_.m_49966_() : super.m_7417_(state, direction, other, level, pos, otherPos); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only main-hand interactions are handled; off-hand ones return PASS.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!player.m_6084_() || player.m_5833_() || !player.m_36326_() || !level.m_7966_(player, pos)) return InteractionResult.FAIL;
        // With f_46443_ set the call returns SUCCESS without touching the node or the loot, so the
        // state changes below happen only otherwise, where the ServerLevel cast is made.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof GatheringNode node)) return InteractionResult.FAIL;
        long remaining = node.remaining(level.m_46467_());
        // A node that still has time left only reports it. Example: 21 ticks left shows 2 seconds,
        // and 20 ticks shows 1.
        if (remaining > 0) {
            // Remaining time is reported in whole seconds, rounded up
            player.m_5661_(Component.m_237110_("message.mhr.gathering.recovering", (remaining + 19) / 20), true);
            return InteractionResult.CONSUME;
        }
        ServerLevel server = (ServerLevel) level;
        // The loot context puts the origin at the block centre and uses the player as the entity,
        // with the player's luck.
        LootParams params = new LootParams.Builder(server).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos)).m_287286_(LootContextParams.f_81455_, player).m_287239_(player.m_36336_()).m_287235_(LootContextParamSets.f_81411_);
        ObjectArrayList<ItemStack> drops = server.m_7654_().m_278653_().m_278676_(gatheringLoot).m_287195_(params);
        // An empty roll returns CONSUME without exhausting the node, so the player can try again
        // at once.
        if (drops.isEmpty()) return InteractionResult.CONSUME;
        // Totals per item are collected before the stacks are handed out
        LinkedHashMap<Item, Integer> counts = new LinkedHashMap<>();
        // LinkedHashMap keeps items in first-seen order, and merge adds repeated items together,
        // so 2 and 3 of one item become 5.
        for (ItemStack drop : drops) counts.merge(drop.m_41720_(), drop.m_41613_(), Integer::sum);
        // The node's timer and the scheduled tick use the same RESPAWN_TICKS, so m_213897_ usually
        // finds the timer expired when it runs.
        node.exhaust(level.m_46467_(), GatheringModule.RESPAWN_TICKS.get());
        level.m_7731_(pos, state.m_61124_(DEPLETED, true), 3);
        level.m_186460_(pos, this, GatheringModule.RESPAWN_TICKS.get());
        for (ItemStack drop : drops) {
            // Stacks that m_36054_ does not accept are passed to m_36176_.
            if (!player.m_150109_().m_36054_(drop)) player.m_36176_(drop, false);
        }
        player.m_150109_().m_6596_();
        Component receipt = null;
        for (Map.Entry<Item, Integer> entry : counts.entrySet()) {
            Component part = Component.m_237110_("message.mhr.gathering.entry", entry.getKey().m_41466_(), entry.getValue());
            // Entries nest from left to right: items A, B, C give join(join(A, B), C). receipt
            // cannot stay null, because drops was not empty.
            receipt = receipt == null ? part : Component.m_237110_("message.mhr.gathering.join", receipt, part);
        }
        player.m_5661_(Component.m_237110_("message.mhr.gathering.received", receipt), true);
        Vec3 contact = hit.m_82450_();
        // Keep the effect origin inside the node's visible model
        contact = new Vec3(Mth.m_14008_(contact.f_82479_, pos.m_123341_() + 0.05, pos.m_123341_() + 0.95), Mth.m_14008_(contact.f_82480_, pos.m_123342_() + 0.1, pos.m_123342_() + (bones ? 0.31 : 0.94)), Mth.m_14008_(contact.f_82481_, pos.m_123343_() + 0.05, pos.m_123343_() + 0.95));
        // The clamp's upper y of 0.31 or 0.94 matches the 5- and 15-pixel shape heights (5/16 ≈
        // 0.31, 15/16 ≈ 0.94).
        Effects.emit(level, bones ? Effects.BONES : Effects.MINING, contact);
        player.m_36246_(Stats.f_12982_.m_12902_(m_5456_()));
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Without a GatheringNode at pos the tick ends and schedules nothing further.
        if (!(level.m_7702_(pos) instanceof GatheringNode node)) return;
        // Only depleted nodes react. While time remains the tick is rescheduled for exactly that
        // many ticks, capped at Integer.MAX_VALUE because remaining is a long and must fit an int.
        if (state.m_61143_(DEPLETED)) {
            long remaining = node.remaining(level.m_46467_());
            if (remaining == 0) level.m_7731_(pos, state.m_61124_(DEPLETED, false), 3);
            else level.m_186460_(pos, this, (int) Math.min(Integer.MAX_VALUE, remaining));
        }
    }

    @Override public void m_5871_(ItemStack stack, BlockGetter level, List<Component> text, TooltipFlag flag) {
        // Adds one gray description line to the item tooltip.
        text.add(Component.m_237115_("block.mhr.gathering.desc").m_130940_(ChatFormatting.GRAY));
    }

}
