/*
 * Draws a localized gather prompt after the GUI renders, built from the mount key and the
 * creature's name. It draws only when a local player exists, the other listed client states allow
 * it, and the crosshair hit is an EndemicEntity within three blocks.
 */
package dev.mhr.endemic.client;

import dev.mhr.client.HuntClient;
import dev.mhr.endemic.EndemicEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Client-only "gather" prompt shown while looking at a nearby endemic creature. */
public final class EndemicHud {
	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		var mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) return;
		if (!(mc.f_91077_ instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof EndemicEntity creature)) return;
		// 9.0 is three squared, so this compares a squared distance.
		if (mc.f_91074_.m_20280_(creature) > 9.0D) return; // within three blocks

		MutableComponent prompt = Component.m_237110_("hud.mhr.endemic.gather",
				new Object[]{HuntClient.MOUNT.m_90863_(), creature.m_5446_()});
		// Placed at half the GUI width and 22 below half its height, in an opaque colour (alpha
		// FF).
		event.getGuiGraphics().m_280653_(mc.f_91062_, prompt,
				event.getGuiGraphics().m_280182_() / 2,
				event.getGuiGraphics().m_280206_() / 2 + 22, 0xFFF2E8C8);
	}

	private EndemicHud() {}
}
