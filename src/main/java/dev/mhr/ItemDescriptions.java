/*
 * Adds one gray line to the tooltip of selected mod items, on the client only. The handler looks
 * up each stack's registry id, ignores items outside a fixed set of id strings, and builds the
 * line with m_237115_ from a key made of tooltip plus the id's two parts.
 */
package dev.mhr;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ItemDescriptions {
    /**
     * Entries are full id strings compared against toString of the looked-up id, so each must
     * match that text exactly, including the mhr: prefix and any slash.
     */
    private static final java.util.Set<String> ITEMS = java.util.Set.of(
            "mhr:khezu_hide", "mhr:electro_sac", "mhr:carving_knife", "mhr:shock_trap", "mhr:tranq_bomb",
            "mhr:whetstone", "mhr:khezu_greatsword", "mhr:tigrex_greatsword", "mhr:valstrax_greatsword",
            "mhr:khezu_longsword", "mhr:tigrex_longsword", "mhr:valstrax_longsword", "mhr:khezu_dual_blades",
            "mhr:tigrex_dual_blades", "mhr:valstrax_dual_blades", "mhr:valstrax_old_scale",
            "mhr:valstrax_old_scale_deposit", "mhr:smithy", "mhr:valstrax_scale",
            "mhr:valstrax_carapace", "mhr:valstrax_claw", "mhr:valstrax_tail", "mhr:valstrax_wing",
            "mhr:valstrax_gem", "mhr:tigrex/scale", "mhr:tigrex/shell", "mhr:tigrex/fang",
            "mhr:tigrex/claw", "mhr:tigrex/tail", "mhr:felyne/matatabi", "mhr:felyne/palico_blade");

    private ItemDescriptions() {
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        // An unregistered item gives a null key and is skipped like an unlisted one.
        if (id == null || !ITEMS.contains(id.toString())) {
            return;
        }
        // The key is tooltip, then m_135827_, then m_135815_, joined by dots, with any slash kept
        // as it is.
        event.getToolTip().add(Component.m_237115_("tooltip." + id.m_135827_() + "." + id.m_135815_())
                .m_130940_(ChatFormatting.GRAY));
    }
}
