/*
 * Registers a blight mob effect under the mod's id and cancels attack events made by entities that
 * carry it. install must be given the bus before EFFECT is resolved, because attack reads EFFECT
 * on every attack event. The class annotation subscribes the static handler automatically.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.combat.Blights;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "mhr")
public final class ValstraxDragonblight extends Blights.BlightEffect {
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "mhr");
    public static final RegistryObject<MobEffect> EFFECT =
            EFFECTS.register("valstrax_dragonblight", ValstraxDragonblight::new);
    private static final TagKey<DamageType> ELEMENTAL = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("mhr", "valstrax/weapon_elemental"));

    private ValstraxDragonblight() {
        // The colour value is passed to the shared blight effect constructor.
        super(0xc82040);
    }

    public static void install(IEventBus bus) {
        EFFECTS.register(bus);
    }

    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        // Only attacks whose damage source matches the ELEMENTAL tag and whose attacker is a
        // living entity holding this effect are cancelled; every other attack passes through.
        if (event.getSource().m_269533_(ELEMENTAL)
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && attacker.m_21023_(EFFECT.get())) {
            event.setCanceled(true);
        }
    }
}
