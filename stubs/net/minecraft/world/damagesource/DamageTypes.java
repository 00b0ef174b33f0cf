// Stand-in for the host's net.minecraft.world.damagesource.DamageTypes.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268444_ = key("freeze");
    ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268656_ = key("sting");
    ResourceKey<DamageType> f_268724_ = key("fell_out_of_world");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");
    ResourceKey<DamageType> f_268433_ = key("generic");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    ResourceKey<DamageType> f_268679_ = key("thrown");
    ResourceKey<DamageType> f_268425_ = key("mob_projectile");
    ResourceKey<DamageType> f_268612_ = key("in_wall");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");

    /** The host's own damage types, with their message ids. */
    static void m_268753_(Registry<DamageType> registry) {
        // Every type here gets an exhaustion of 0.1, while in the host several, such as freeze,
        // generic and in_wall, have 0.0; the host's types also carry scaling and effect settings
        // this record lacks.
        Map.ofEntries(Map.entry(f_268444_, "freeze"), Map.entry(f_268450_, "lightningBolt"), Map.entry(f_268464_, "player"),
                Map.entry(f_268566_, "mob"), Map.entry(f_268511_, "mob"), Map.entry(f_268656_, "sting"), Map.entry(f_268724_, "outOfWorld"),
                Map.entry(f_286979_, "genericKill"), Map.entry(f_268433_, "generic"), Map.entry(f_268515_, "magic"),
                Map.entry(f_268530_, "indirectMagic"), Map.entry(f_268679_, "thrown"), Map.entry(f_268425_, "mob"), Map.entry(f_268612_, "inWall"), Map.entry(ON_FIRE, "onFire"))
                .forEach((key, message) -> Registry.m_122965_(registry, key.m_135782_(), new DamageType(message, 0.1F)));
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }
}
