/*
 * Registers the Valstrax creature, its dragon-energy projectile and tail entity types plus a spawn
 * egg under the mhr namespace, and wires them into an event bus. install first registers a check
 * for the valstrax combat rig, then hands both deferred registers to the bus, installs
 * dragonblight, sounds and materials, adds the attribute and creative-tab listeners, and starts
 * summoning with this package's backend.
 */
package dev.mhr.creature.valstrax.assault;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.creature.valstrax.audio.ValstraxSounds;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxDragonblight;
import dev.mhr.creature.valstrax.combat.ValstraxMaterials;
import dev.mhr.creature.valstrax.combat.ValstraxTail;
import dev.mhr.creature.valstrax.summoning.ValstraxSummoning;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ValstraxAssault {
    /**
     * Both registers use the mhr namespace and take effect only once install passes them to the
     * bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");

    /**
     * The size arguments come from ValstraxScale core dimensions, and the id string matches the
     * registered name.
     */
    public static final RegistryObject<EntityType<ValstraxAssaultEntity>> ENTITY = ENTITIES.register("valstrax",
            () -> EntityType.Builder.m_20704_(ValstraxAssaultEntity::new, MobCategory.CREATURE)
                    .m_20699_(ValstraxScale.CORE_WIDTH, ValstraxScale.CORE_HEIGHT).m_20702_(16).m_20717_(1)
                    .m_20719_().m_20712_("mhr:valstrax"));

    /**
     * The egg refers to the ENTITY registry object, with 0xA7ADB3 as base colour and 0xCF1635 as
     * spot colour.
     */
    public static final RegistryObject<Item> EGG = ITEMS.register("valstrax_spawn_egg",
            () -> new ForgeSpawnEggItem(ENTITY, 0xA7ADB3, 0xCF1635, new Item.Properties()));

    /**
     * Both size arguments are 0.8 times ValstraxScale.WORLD_RATIO; the tail below uses 3.0 and 1.0
     * scaled the same way.
     */
    public static final RegistryObject<EntityType<ValstraxDragonEnergy>> ENERGY =
            ENTITIES.register("valstrax_dragon_energy", () -> EntityType.Builder.<ValstraxDragonEnergy>m_20704_(
                            ValstraxDragonEnergy::new, MobCategory.MISC)
                    .m_20699_(0.8F * ValstraxScale.WORLD_RATIO,
                            0.8F * ValstraxScale.WORLD_RATIO)
                    .m_20702_(8).m_20717_(1)
                    .m_20712_("mhr:valstrax_dragon_energy"));
    public static final RegistryObject<EntityType<ValstraxTail>> TAIL =
            ENTITIES.register("valstrax_tail", () -> EntityType.Builder.<ValstraxTail>m_20704_(ValstraxTail::new, MobCategory.MISC)
                    .m_20699_(3.0F * ValstraxScale.WORLD_RATIO,
                            1.0F * ValstraxScale.WORLD_RATIO)
                    .m_20702_(10).m_20712_("mhr:valstrax_tail"));

    public static void install(IEventBus bus) {
        // Accepts only a legacy-provider profile with no shapes or attack windows of its own,
        // exactly nine parts and a fingerprint equal to the native rig's model hash; any other
        // profile throws.
        CombatRigs.register(new ResourceLocation("mhr", "valstrax"), profile -> {
            String[] names = {"head", "body", "left_wing", "right_wing", "left_arm", "right_arm",
                    "tail", "hindlegs", "chest_body"};
            if (!profile.provider().equals("legacy") || !profile.shapes().isEmpty()
                    || !profile.windows().isEmpty() || profile.parts().size() != names.length
                    || !profile.fingerprint().equals(ValstraxAssaultRig.INSTANCE.nativeRig().data.modelHash())) {
                throw new IllegalArgumentException("Valstrax diagnostics must use the current native surface and existing attack windows");
            }
            // Part order matters: names must match index for index, so part 0 is head and part 8
            // is chest_body.
            for (int i = 0; i < names.length; i++) {
                if (!profile.part(i).id().equals(names[i])) {
                    throw new IllegalArgumentException("Valstrax multipart identity mismatch at " + i);
                }
            }
        });
        ENTITIES.register(bus);
        ITEMS.register(bus);
        ValstraxDragonblight.install(bus);
        ValstraxSounds.install(bus);
        ValstraxMaterials.install(bus);
        bus.addListener(ValstraxAssault::attributes);
        // The creatures tab always gets the egg and, while CreatureOnlyRuntime.ENABLED is set, the
        // three summoning items; the materials and misc tabs get those items regardless, so with
        // the flag on each appears in two tabs.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().m_135782_().toString().equals("mhr:creatures")) {
                event.m_246326_(EGG.get());
                if (CreatureOnlyRuntime.ENABLED) {
                    event.m_246326_(ValstraxSummoning.STICKY_BALL.get());
                    event.m_246326_(ValstraxSummoning.OLD_SCALE.get());
                    event.m_246326_(ValstraxSummoning.DEPOSIT_ITEM.get());
                }
            }
            if (event.getTabKey().m_135782_().toString().equals("mhr:materials")) {
                event.m_246326_(ValstraxSummoning.OLD_SCALE.get());
            }
            if (event.getTabKey().m_135782_().toString().equals("mhr:misc")) {
                event.m_246326_(ValstraxSummoning.STICKY_BALL.get());
                event.m_246326_(ValstraxSummoning.DEPOSIT_ITEM.get());
            }
        });
        // Summoning is started last, after the entity it spawns has been handed to the bus.
        ValstraxSummoning.install(bus, new ValstraxAssaultBackend(), ValstraxSummoning.Settings::defaults);
    }

    /**
     * Pairs the creature type with the attribute set built from
     * ValstraxAssaultEntity.attributes().
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(ENTITY.get(), ValstraxAssaultEntity.attributes().m_22265_());
    }
}
