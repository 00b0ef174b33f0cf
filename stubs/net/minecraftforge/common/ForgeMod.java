// Stand-in for the host's net.minecraftforge.common.ForgeMod.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    private static final ResourceLocation ENTITY_REACH_ID = new ResourceLocation("forge", "entity_reach");

    static {
        // Registered when this class loads, not through Forge's deferred registration.
        ForgeRegistries.ATTRIBUTES.register(ENTITY_REACH_ID,
                new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D).m_22084_(true));
    }

    public static final RegistryObject<Attribute> ENTITY_REACH = RegistryObject.create(ENTITY_REACH_ID, ForgeRegistries.ATTRIBUTES);
}
