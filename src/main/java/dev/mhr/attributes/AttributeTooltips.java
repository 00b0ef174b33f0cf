/*
 * Adds a reference block to client-side item tooltips for stacks that the catalog maps to a
 * weapon. The subscribed handler passes the event's stack and line list to append, which reads the
 * weapon from RiseCatalog and writes its attributes, affinity and per-weapon note.
 */
package dev.mhr.attributes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class AttributeTooltips {
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        append(event.getItemStack(), event.getToolTip());
    }

    /**
     * Nothing is added when m_41619_ reports true or no weapon is found. The catalog itself loads
     * on the first call that gets past that check.
     */
    public static void append(ItemStack stack, List<Component> lines) {
        if (stack.m_41619_()) {
            return;
        }
        RiseCatalog.get().weapon(stack).ifPresent(weapon -> {
            lines.add(Component.m_237119_());
            lines.add(Component.m_237115_("attribute.mhr.reference").m_130940_(ChatFormatting.GRAY));
            if (weapon.attributes().isEmpty()) {
                lines.add(Component.m_237115_("attribute.mhr.none").m_130940_(ChatFormatting.GRAY));
            }
            // Each property becomes its attribute display plus its value, so FIRE with 25 reads as
            // the fire icon and label followed by 25.
            for (RiseCatalog.Property property : weapon.attributes()) {
                lines.add(property.type().display().m_7220_(Component.m_237113_(" " + property.value()).m_130940_(ChatFormatting.WHITE)));
            }
            // Negative affinity is shown in red, while zero and above stay gray.
            lines.add(Component.m_237110_("attribute.mhr.affinity", weapon.affinity()).m_130940_(weapon.affinity() < 0 ? ChatFormatting.RED : ChatFormatting.GRAY));
            lines.add(Component.m_237115_("attribute.mhr.weapon." + weapon.id()).m_130940_(ChatFormatting.DARK_GRAY));
        });
    }

    private AttributeTooltips() {}
}
