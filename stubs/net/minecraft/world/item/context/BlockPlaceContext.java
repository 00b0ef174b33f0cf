// Stand-in for the host's net.minecraft.world.item.context.BlockPlaceContext.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(player.m_9236_(), player, hand, stack, hit);
        replaceClicked = player.m_9236_().m_8055_(hit.m_82425_()).m_60795_();
    }

    /** Where the block goes: the clicked block when it can be replaced (air), else the one beside the clicked face. */
    @Override
    public BlockPos m_8083_() {
        Vec3i side = m_43719_().m_122436_();
        return replaceClicked ? super.m_8083_() : super.m_8083_().m_7918_(side.m_123341_(), side.m_123342_(), side.m_123343_());
    }
}
