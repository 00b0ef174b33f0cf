/*
 * Routes server events into the GuildLedger. Damage and death events credit the player returned by
 * HuntCredit.player for contract targets. Death also records either a player faint or a non-player
 * target outcome. At the END phase, whenever m_129921_ is a multiple of 20, the ledger's periodic
 * tick runs.
 */
package dev.mhr.guild;

import dev.mhr.hunting.HuntCredit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Server-side contract obligations. */
public final class GuildEvents {
	private GuildEvents() {}

	/**
	 * Runs at LOWEST priority, after handlers at higher priorities. An amount of zero or less
	 * earns no credit.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingDamageEvent e) {
		if (e.getEntity().m_9236_().f_46443_ || e.getAmount() <= 0) return;
		ServerPlayer hunter = HuntCredit.player(e.getEntity(), e.getSource());
		if (hunter != null) {
			GuildLedger.get(hunter.f_8924_).hit(e.getEntity(), hunter);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent e) {
		if (e.getEntity().m_9236_().f_46443_) return;
		GuildLedger ledger = GuildLedger.get(e.getEntity().m_20194_());
		ServerPlayer hunter = HuntCredit.player(e.getEntity(), e.getSource());
		// Credit is recorded before outcome is called, so a killing blow that was the hunter's
		// only hit still counts as credited and does not fail the contract as uncredited.
		if (hunter != null) ledger.hit(e.getEntity(), hunter);
		if (e.getEntity() instanceof ServerPlayer p) ledger.faint(p.m_20148_());
		else ledger.outcome(e.getEntity().m_20148_(), false);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		if (e.phase == TickEvent.Phase.END && e.getServer().m_129921_() % 20 == 0) GuildLedger.get(e.getServer()).tick(e.getServer());
	}
}
