/*
 * Shows the rider a wall message on the action bar: the continue message while allowed is below 3,
 * and the end message otherwise.
 */
package dev.mhr.hunting;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RideMessages {
	public static void wall(ServerPlayer rider, int allowed) {
		rider.m_5661_(Component.m_237110_(allowed < 3 ? "message.mhr.riding.wall_continue" : "message.mhr.riding.wall_end", allowed), true);
	}

	private RideMessages() {}
}
