package dev.mhr.combat.status;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Marker effects that mirror StatusEngine's ailments to clients: amplifier 0 while the ailment is
 * active, 1 while the entity recovers from it. They do nothing by themselves; StatusEngine owns
 * every consequence, including the fatigue slowdown, so they carry no attribute modifiers.
 */
public final class StatusEffects {
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "mhr");
    private static final Map<StatusType, RegistryObject<MobEffect>> MARKERS = new EnumMap<>(StatusType.class);

    static {
        // Names come out as e.g. "ailment_paralysis", apart from Mhr's own "paralysis" effect.
        // BLAST is instant and has no marker.
        register(StatusType.POISON, 0x8e3fc4);
        register(StatusType.PARALYSIS, 0xe3d04a);
        register(StatusType.SLEEP, 0x4f6fc9);
        register(StatusType.STUN, 0xf2e8a0);
        register(StatusType.EXHAUST, 0x9a8f7a);
    }

    private static final class Marker extends MobEffect {
        private Marker(int color) {
            super(MobEffectCategory.HARMFUL, color);
        }
    }

    private static void register(StatusType type, int color) {
        MARKERS.put(type, EFFECTS.register("ailment_" + type.key(), () -> new Marker(color)));
    }

    /**
     * Must be given the mod event bus before registration runs, or effect() has nothing to resolve.
     */
    public static void install(IEventBus bus) {
        EFFECTS.register(bus);
    }

    /**
     * Throws for BLAST, which has no marker.
     */
    public static MobEffect effect(StatusType type) {
        RegistryObject<MobEffect> marker = MARKERS.get(type);
        if (marker == null) throw new IllegalArgumentException("No marker effect for " + type);
        return marker.get();
    }

    /**
     * Only the effects registered here are Marker instances.
     */
    public static boolean marker(MobEffect effect) {
        return effect instanceof Marker;
    }

    private StatusEffects() {}
}
