/*
 * Registers the ibushi_model entity type under the mhr namespace. install must be called with the
 * event bus so the deferred register actually adds ENTITY.
 */
package dev.mhr.creature.ibushi;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class IbushiModelModule {

    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mhr");

    public static final RegistryObject<EntityType<IbushiModelEntity>> ENTITY = ENTITIES.register("ibushi_model", () -> EntityType.Builder
            .m_20704_(IbushiModelEntity::new, MobCategory.MISC)
            .m_20699_(5.0F * IbushiScale.MESH_TO_WORLD, 6.0F * IbushiScale.MESH_TO_WORLD)
            .m_20702_(32)
            .m_20717_(10)
            .m_20712_("mhr:ibushi_model"));

    public static void install(IEventBus bus) {
        ENTITIES.register(bus);
    }
}
