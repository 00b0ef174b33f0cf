/*
 * An item that, when used on a quest board block, spawns one HinoaEntity at the board's
 * receptionist position. It refuses when one already exists within 32 blocks of the board root or
 * when the spot cannot take the entity. On success it shrinks the held stack by one unless the
 * player's m_150110_().f_35937_ flag is set.
 */
package dev.mhr.guild;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Summons the guild receptionist in front of a quest board. */
public final class GuildInvitation extends Item {
	public GuildInvitation() { super(new Properties().m_41487_(16)); }

	@Override
	public InteractionResult m_6225_(UseOnContext c) {
		Level level = c.m_43725_();
		Player p = c.m_43723_();
		BlockPos board = c.m_8083_();
		if (p == null || !level.m_8055_(board).m_60713_(GuildModule.BOARD.get())) return InteractionResult.PASS;
		// Maps the clicked block to the board root, so that the 32-block search and the
		// receptionist spot are computed from the same position for any board block that rootPos
		// resolves to that root.
		board = GuildBoard.rootPos(board, level.m_8055_(board));
		// When f_46443_ is set, the method reports SUCCESS and returns before any search or spawn
		// takes place.
		if (level.f_46443_) return InteractionResult.SUCCESS;
		if (!level.m_45976_(HinoaEntity.class, new AABB(board).m_82400_(32)).isEmpty()) {
			p.m_5661_(Component.m_237115_("guild.mhr.receptionist_present"), true);
			return InteractionResult.FAIL;
		}
		HinoaEntity h = GuildModule.HINOA.get().m_20615_(level);
		if (h == null) return InteractionResult.FAIL;
		BlockPos pos = GuildBoard.receptionistPos(board, level.m_8055_(board).m_61143_(GuildBoard.f_54117_));
		h.m_7678_(pos.m_123341_() + .5D, pos.m_123342_(), pos.m_123343_() + .5D, p.m_146908_() + 180f, 0);
		// Both m_45786_ and m_7967_ must succeed; if either fails, the no_space message is shown
		// and the stack is left unchanged.
		if (!level.m_45786_(h) || !level.m_7967_(h)) {
			p.m_5661_(Component.m_237115_("guild.mhr.no_space"), true);
			return InteractionResult.FAIL;
		}
		if (!p.m_150110_().f_35937_) c.m_43722_().m_41774_(1);
		return InteractionResult.CONSUME;
	}
}
