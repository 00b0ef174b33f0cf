/*
 * Client-only listener that, after each GUI render, passes the event's GUI graphics to
 * HunterHud.render unless CreatureOnlyRuntime.ENABLED is set.
 */
package dev.mhr.combat.client;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.hunter.client.HunterHud;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class BlightHud {

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        if (CreatureOnlyRuntime.ENABLED) return;
        HunterHud.render(event.getGuiGraphics());
    }

    private BlightHud() {
    }
}
