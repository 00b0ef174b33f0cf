/*
 * Provides two hunting tool items. Trap places a TrapEntity either where the player points (via
 * HunterTools.ground) or on the clicked block, and both paths go through place. place refuses on
 * invalid ground, an active cooldown, another trap near the spot, or an existing trap owned by the
 * same player. Tranq throws a TranqEntity carrying part of the held stack and puts the item on a
 * short cooldown.
 */
package dev.mhr.hunting;

import dev.mhr.Mhr;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public final class HuntItems {

    public static class Trap extends Item {
        public Trap() {
            super(new Properties().m_41487_(1));
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // The pitfall flag is false for this item, and the held stack is returned as is
            // because place already shrinks it.
            return new InteractionResultHolder<>(
                    place(level, player, player.m_21120_(hand), HunterTools.ground(player), false),
                    player.m_21120_(hand));
        }

        @Override
        public InteractionResult m_6225_(UseOnContext c) {
            // Rebuilds a BlockHitResult from the click context, so the click path runs the same
            // checks as the air-use path.
            return place(c.m_43725_(), c.m_43723_(), c.m_43722_(),
                    new BlockHitResult(c.m_43720_(), c.m_43719_(), c.m_8083_(), c.m_43721_()),
                    false);
        }

        /**
         * The pitfall argument is handed to TrapEntity.pitfall; both callers in this item pass
         * false. The checks run on both sides, but only the side where f_46443_ is false spawns
         * the trap.
         */
        public static InteractionResult place(Level level, Player player, ItemStack stack, BlockHitResult hit,
                boolean pitfall) {
            if (!HunterTools.validGround(level, player, hit) || player.m_36335_().m_41519_(stack.m_41720_()))
                return InteractionResult.FAIL;
            // The trap goes in the block above the hit position.
            BlockPos pos = hit.m_82425_().m_7494_();
            // Rejects the placement if any TrapEntity overlaps that block's box grown by 1.5 in
            // every direction.
            if (!level.m_45976_(TrapEntity.class, new AABB(pos).m_82400_(1.5)).isEmpty())
                return InteractionResult.FAIL;
            // One trap per owner: any trap within 64 blocks whose owner equals the player's
            // m_20148_ blocks placement.
            if (!level.m_6443_(TrapEntity.class, player.m_20191_().m_82400_(64.0), trap ->
                    player.m_20148_().equals(trap.owner)).isEmpty()) return InteractionResult.FAIL;
            if (!level.f_46443_) {
                TrapEntity trap = Mhr.TRAP_ENTITY.get().m_20615_(level);
                if (trap == null) return InteractionResult.FAIL;
                // Centres the trap on the block, 0.025 above its floor.
                trap.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.025, pos.m_123343_() + 0.5);
                trap.owner = player.m_20148_();
                trap.pitfall(pitfall);
                // Owner and pitfall are set before the space check and the spawn, so the added
                // entity carries them; a failure here leaves the stack and cooldown untouched.
                if (!level.m_45756_(trap, trap.m_20191_())) return InteractionResult.FAIL;
                if (!level.m_7967_(trap)) return InteractionResult.FAIL;
                // The item is read before shrinking, so the cooldown still targets the trap item
                // after the last one is used up.
                Item used = stack.m_41720_();
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                // The 200-tick cooldown is applied only on the side that spawned the trap.
                player.m_36335_().m_41524_(used, 200);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    public static class Tranq extends Item {
        public Tranq() {
            super(new Properties().m_41487_(8));
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // Refuses with no side effects while the item is cooling down, when m_6084_ fails, or
            // when m_5833_ holds.
            if (player.m_36335_().m_41519_(this) || !player.m_6084_() || player.m_5833_())
                return InteractionResultHolder.m_19100_(stack);
            if (!level.f_46443_) {
                TranqEntity bomb = new TranqEntity(level, player);
                // The bomb is given m_255036_(1) of the held stack before the stack itself
                // shrinks.
                bomb.m_37446_(stack.m_255036_(1));
                bomb.m_37251_(player, player.m_146909_(), player.m_146908_(), -10.0F, 0.8F, 1.0F);
                if (!level.m_7967_(bomb)) return InteractionResultHolder.m_19100_(stack);
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            }
            // Unlike the trap, this 12-tick cooldown is set on both sides, even though only one
            // side spawns the bomb and consumes the item.
            player.m_36335_().m_41524_(this, 12);
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }
}
