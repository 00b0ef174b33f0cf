/*
 * Throws a sticky ball when the item is used. On the server it spawns the entity and, unless the
 * player's f_35937_ ability flag is set, consumes one item and marks the ball refundable, so only
 * balls that used up an item can give one back. The item stacks to 16, and each throw that is not
 * stopped by a failed spawn starts a 15-tick cooldown on that item.
 */
package dev.mhr.creature.valstrax.summoning;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class ValstraxStickyBallItem extends Item {
    public ValstraxStickyBallItem() { super(new Properties().m_41487_(16)); }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.mhr.valstrax_sticky_ball").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.mhr.valstrax_sticky_ball.summon").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            // Refundable is the inverse of the same flag that controls consumption below, so a
            // refund only ever returns an item that was taken.
            ValstraxStickyBallEntity ball = new ValstraxStickyBallEntity(level, player, !player.m_150110_().f_35937_);
            // The ball carries a one-count copy of the held stack to use as its item.
            ball.m_37446_(stack.m_255036_(1));
            ball.m_37251_(player, player.m_146909_(), player.m_146908_(), 0, 1.25f, 0.5f);
            // If the spawn is refused, the method returns early with the stack untouched, so no
            // item is used, no stat is counted and no cooldown starts.
            if (!level.m_7967_(ball)) return InteractionResultHolder.m_19100_(stack);
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            player.m_36246_(Stats.f_12982_.m_12902_(this));
        }
        // This line runs on both client and server, so the cooldown applies on both sides.
        player.m_36335_().m_41524_(this, 15);
        // The second argument is true only on the client.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
