/*
 * On client setup, gives each Dual Blade item in WeaponModule.ALL a render_side item property that
 * model overrides can test, so each hand's stack can pick its own model.
 */
package dev.mhr.weapon;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only item property registrations for Dual Blades. */
public final class PairClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            for (var object : WeaponModule.ALL) {
                if (object.get().kind() != HuntingWeaponItem.Kind.DUAL_BLADE) continue;
                // Reads the MhrRenderSide value written by PairAppearance: 1 for right, 2 for
                // left, and 0 when m_41782_ is false.
                ItemProperties.register(object.get(),
                        new ResourceLocation("mhr", "render_side"),
                        (stack, level, entity, seed) ->
                                stack.m_41782_() ? stack.m_41783_().m_128451_("MhrRenderSide") : 0F);
            }
        });
    }
}
