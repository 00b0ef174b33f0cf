/*
 * Adds stat and head-hitzone lines to tooltips of spawn eggs for the species in SPECIES. append
 * can also be called directly with any stack and line list; it changes nothing unless the egg's
 * entity type has a registry key in the "mhr" namespace whose path is in SPECIES. Text comes from
 * translation keys under "tooltip.mhr.spawn_egg.", health comes from MhrConfig, and each phase
 * line lists MonsterHitzones values for the five elements in ELEMENTS order.
 */
package dev.mhr.client;

import dev.mhr.MhrConfig;
import dev.mhr.combat.MonsterHitzones;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class SpawnEggTooltips {

   private static final Set<String> SPECIES = Set.of("khezu", "tigrex", "valstrax", "barroth",
           "arzuros", "aknosom", "zinogre", "primordial_malzeno");
   /**
    * The order here is the order of the numbers on every phase line, and the header translation
    * should match it.
    */
   private static final List<MonsterHitzones.Kind> ELEMENTS = List.of(MonsterHitzones.Kind.FIRE,
           MonsterHitzones.Kind.WATER, MonsterHitzones.Kind.THUNDER, MonsterHitzones.Kind.ICE,
           MonsterHitzones.Kind.DRAGON);

   @SubscribeEvent
   public static void onTooltip(ItemTooltipEvent event) {
      append(event.getItemStack(), event.getToolTip());
   }

   public static void append(ItemStack stack, List<Component> lines) {
      if (!(stack.m_41720_() instanceof SpawnEggItem egg)) return;
      EntityType<?> type = egg.m_43228_(stack.m_41783_());
      ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
      if (key == null || !key.m_135827_().equals("mhr") || !SPECIES.contains(key.m_135815_())) return;
      String species = key.m_135815_();
      String root = "tooltip.mhr.spawn_egg.";
      if (species.equals("primordial_malzeno")) {
         lines.add(Component.m_237115_(root + "developing").m_130940_(ChatFormatting.GOLD));
      }
      lines.add(Component.m_237115_(root + species + ".kind").m_130940_(ChatFormatting.GRAY));
      double health = MhrConfig.health(species);
      // Whole numbers print without a decimal point: 500.0 shows as "500", while 412.5 stays
      // "412.5".
      lines.add(Component.m_237110_(root + "health", new Object[]{health == Math.rint(health)
              ? Long.toString((long) health) : Double.toString(health)}).m_130940_(ChatFormatting.GRAY));
      lines.add(Component.m_237115_(root + species + ".attacks").m_130940_(ChatFormatting.GRAY));
      lines.add(Component.m_237115_(root + species + ".note").m_130940_(ChatFormatting.DARK_GRAY));
      lines.add(Component.m_237119_());
      lines.add(Component.m_237115_(root + "head_hitzone").m_130940_(ChatFormatting.GRAY));
      // Barroth's head line reads zone 1; every other species reads zone 0.
      int zone = species.equals("barroth") ? 1 : 0;
      // The index of each name in this array is the phase number passed to MonsterHitzones.value,
      // so the order must match that method's phases.
      String[] phases = switch (species) {
         case "barroth" -> new String[]{"bare", "mud", "broken"};
         case "valstrax" -> new String[]{"normal", "powered", "enraged", "powered_enraged"};
         case "zinogre" -> new String[]{"normal", "powered"};
         default -> new String[]{"normal"};
      };
      for (int phase = 0; phase < phases.length; phase++) {
         MutableComponent line = Component.m_237115_(root + "phase." + phases[phase]);
         for (int element = 0; element < ELEMENTS.size(); element++) {
            // Values are appended directly after the phase text, separated by " / ", for example
            // "label 10 / 15 / 20 / 5 / 0".
            if (element > 0) line.m_130946_(" / ");
            line.m_130946_(Integer.toString(MonsterHitzones.value(species, zone, phase, ELEMENTS.get(element))));
         }
         lines.add(line.m_130940_(ChatFormatting.GRAY));
      }
      lines.add(Component.m_237115_(root + "hitzone_note").m_130940_(ChatFormatting.DARK_GRAY));
   }

   private SpawnEggTooltips() {
   }
}
