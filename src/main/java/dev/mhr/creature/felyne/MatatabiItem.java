/*
 * Feeds matatabi to a Felyne the player owns: the server asks the cat through useMatatabi, spends
 * one item on success unless f_35937_ is set, and otherwise shows a wait message.
 */
package dev.mhr.creature.felyne;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Used on an owned Felyne to give it matatabi. */
public final class MatatabiItem extends Item {
  public MatatabiItem(Properties p) { super(p); }

  @Override public InteractionResult m_6880_(ItemStack stack, Player p, LivingEntity target,
                                             InteractionHand hand) {
    // Other entities, and cats for which m_21830_ fails with this player, pass.
    if (!(target instanceof FelyneEntity cat) || !cat.m_21830_(p)) return InteractionResult.PASS;
    if (!p.m_9236_().f_46443_) {
      if (cat.useMatatabi(p)) {
        // Not consumed with instant build.
        if (!p.m_150110_().f_35937_) stack.m_41774_(1);
      } else p.m_5661_(Component.m_237115_("message.mhr.felyne.matatabi_wait"), true);
    }
    // Both sides return the side-aware success, though only the server acts.
    return InteractionResult.m_19078_(p.m_9236_().f_46443_);
  }
}
