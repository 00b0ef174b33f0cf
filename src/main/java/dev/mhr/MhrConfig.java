/*
 * Keeps a per-species maximum health in a server config and applies it to this mod's creatures
 * when they join a level. A static block builds the spec, with one bounded value per species
 * stored in HEALTH under the entity's registry path. install must run during mod construction: it
 * registers the file and adds a lowest-priority join listener. That listener calls applyHealth,
 * which sets the base maximum and rescales current health so the creature keeps the same fraction.
 */
package dev.mhr;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side creature maximum health. The numbers use Minecraft health units:
 * 2 health equals one heart. The configured value is applied whenever a
 * creature of this mod joins a server level.
 */
public final class MhrConfig {
    public static final ForgeConfigSpec SPEC;
    /**
     * Keys are registry paths such as "khezu", the same strings applyHealth reads from an entity
     * type's key, and LinkedHashMap keeps them in definition order.
     */
    private static final Map<String, ForgeConfigSpec.DoubleValue> HEALTH = new LinkedHashMap<>();

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Creature maximum health. 2 health = 1 heart. Restart the game or server after editing.",
                        "生物最大生命值，2 点生命 = 1 颗心。修改后重启游戏或服务器。")
                .push("health");
        define(b, "khezu", "Khezu / 奇怪龙", 400);
        define(b, "arzuros", "Arzuros / 青熊兽", 400);
        define(b, "aknosom", "Aknosom / 伞鸟", 500);
        define(b, "barroth", "Barroth / 土砂龙", 400);
        define(b, "tigrex", "Tigrex / 轰龙", 800);
        define(b, "zinogre", "Zinogre / 雷狼龙", 800);
        define(b, "valstrax", "Crimson Glow Valstrax / 天彗龙", 1200);
        define(b, "primordial_malzeno", "Primordial Malzeno / 原初爵银龙", 1200);
        b.pop();
        SPEC = b.build();
    }

    private static void define(ForgeConfigSpec.Builder b, String species, String name, double defaultHealth) {
        // Each value accepts only 1 to 100_000, so a configured maximum can never be zero or
        // negative.
        HEALTH.put(species, b.comment(name).defineInRange(species, defaultHealth, 1, 100_000));
    }

    public static void install() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SPEC, "mhr-health.toml");
        // LOWEST so the configured maximum is applied after other join handlers.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, MhrConfig::joined);
    }

    /**
     * Throws on an unknown key instead of guessing. Before the server config loads, it returns the
     * coded default, e.g. 800 for "tigrex".
     */
    public static double health(String species) {
        ForgeConfigSpec.DoubleValue value = HEALTH.get(species);
        if (value == null) {
            throw new IllegalArgumentException("Unknown health config species: " + species);
        }
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    private static void joined(EntityJoinLevelEvent event) {
        // Filters out levels whose f_46443_ flag is set and any entity that is not a LivingEntity;
        // applyHealth then checks the level flag again for direct callers.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity creature) {
            applyHealth(creature);
        }
    }

    public static void applyHealth(LivingEntity creature) {
        if (creature.m_9236_().f_46443_) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(creature.m_6095_());
        // For mhr:khezu the namespace matches ID and the path "khezu" is a key, so it passes;
        // mhr:thunder_ball fails the key check, and any other namespace stops at the first test.
        if (id == null || !id.m_135827_().equals(Mhr.ID) || !HEALTH.containsKey(id.m_135815_())) {
            return;
        }
        AttributeInstance attribute = creature.m_21051_(Attributes.f_22276_);
        if (attribute == null) {
            return;
        }
        // Sets the base value and keeps the creature's current health fraction.
        double maximum = health(id.m_135815_());
        // If the base value already equals the target, the method returns early, so a creature
        // joining again is not rescaled a second time.
        if (Double.compare(attribute.m_22115_(), maximum) == 0) {
            return;
        }
        float oldMaximum = creature.m_21233_();
        // Example: with m_21223_ at 200 and an old m_21233_ of 400, remaining is 0.5; after the
        // base becomes 800, health is set to 400. The min caps the ratio at 1, and a zero old
        // maximum gives 0.
        float remaining = oldMaximum > 0 ? Math.min(1, creature.m_21223_() / oldMaximum) : 0;
        attribute.m_22100_(maximum);
        creature.m_21153_(remaining * creature.m_21233_());
    }

    private MhrConfig() {
    }
}
