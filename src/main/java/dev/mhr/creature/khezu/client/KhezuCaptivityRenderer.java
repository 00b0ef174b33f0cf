/*
 * Hides render layers for anything KhezuCaptivity reports as hidden: its body, the first-person
 * hand when the client's own player is hidden, and the block overlay drawn when the camera is
 * inside a block. Each handler cancels its Forge render event and otherwise leaves it alone.
 */
package dev.mhr.creature.khezu.client;

import dev.mhr.creature.khezu.KhezuCaptivity;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class KhezuCaptivityRenderer {
  @SubscribeEvent
  public static void living(final RenderLivingEvent.Pre<?, ?> event) {
    if (KhezuCaptivity.hidden(event.getEntity())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void hand(final RenderHandEvent event) {
    // The hand event carries no entity, so the check uses the player held by the client instance.
    if (KhezuCaptivity.hidden(Minecraft.m_91087_().f_91074_)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void overlay(final RenderBlockScreenEffectEvent event) {
    if (KhezuCaptivity.hidden(event.getPlayer())) {
      event.setCanceled(true);
    }
  }

  private KhezuCaptivityRenderer() {
  }
}
