/*
 * Registers the Pukei-Pukei entity type, its poison projectile type and a spawn egg in the "mhr"
 * namespace through deferred registers; install(bus) wires everything else onto the given event
 * bus. install adds a rig validator to CombatRigs, attaches both registers and the sound register,
 * then adds listeners for entity attributes and the creative tab, plus the renderer on the client.
 * The listeners call ENTITY.get() and EGG.get() only when their events fire, after the attached
 * registers have filled those objects.
 */
package dev.mhr.creature.pukei_pukei;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.creature.pukei_pukei.client.PukeiPukeiRenderer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class PukeiPukeiModule {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");

    /**
     * Both suppliers multiply by PukeiScale.WORLD_SCALE, so whichever runs first loads scale.json;
     * a broken file surfaces here as the IllegalStateException from PukeiScale's initializer.
     */
    public static final RegistryObject<EntityType<PukeiPukeiEntity>> ENTITY = ENTITIES.register("pukei_pukei", () -> EntityType.Builder.<PukeiPukeiEntity>m_20704_(PukeiPukeiEntity::new, MobCategory.CREATURE).m_20699_(1.7F * PukeiScale.WORLD_SCALE, 2.4F * PukeiScale.WORLD_SCALE).m_20702_(16).m_20717_(1).m_20712_("mhr:pukei_pukei"));
    public static final RegistryObject<EntityType<PukeiPoison>> POISON = ENTITIES.register("pukei_poison", () -> EntityType.Builder.<PukeiPoison>m_20704_(PukeiPoison::new, MobCategory.MISC).m_20699_(0.4F * PukeiScale.WORLD_SCALE, 0.4F * PukeiScale.WORLD_SCALE).m_20702_(16).m_20717_(1).m_20719_().m_20712_("mhr:pukei_poison"));
    public static final RegistryObject<Item> EGG = ITEMS.register("pukei_pukei/spawn_egg", () -> new ForgeSpawnEggItem(ENTITY, 0x729841, 0x8a50ad, new Item.Properties()) {
        @Override public String getCreatorModId(ItemStack stack) {
            return "mhr";
        }
    });

    public static void install(IEventBus bus) {
        CombatRigs.register(new ResourceLocation("mhr", "pukei_pukei"), rig -> {
            rig.validateBones(PukeiPukeiAssets.SKELETON.names(), PukeiPukeiAssets.GEOMETRY_FINGERPRINT);
            // Each collision window must name a known action and end no later than that clip's
            // tick count: a window ending at tick 24 passes against a 24-tick clip, while one
            // ending at 25 throws.
            for (CombatRigProfile.Window w : rig.windows())
                if (PukeiPukeiAssets.ACTIONS.containsKey(w.action()) && !(w.end() > PukeiPukeiAssets.get(w.action()).ticks())) continue;
                else throw new IllegalArgumentException("Collision window outside PukeiPukei clip " + w.action());
        });
        ENTITIES.register(bus); ITEMS.register(bus); PukeiPukeiSounds.install(bus);
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ENTITY.get(), PukeiPukeiEntity.attributes().m_22265_()));
        // The spawn egg only goes into the mod's creature tab outside the creature-only runtime.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> { if (!CreatureOnlyRuntime.ENABLED && event.getTabKey().m_135782_().toString().equals("mhr:creatures")) event.m_246326_(EGG.get()); });
        // The nested lambda keeps the renderer class off the server, so it is registered on the
        // bus only on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> bus.register(PukeiPukeiRenderer.class));
    }
}
