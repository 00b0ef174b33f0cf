/*
 * Builds one sound event per name that CreatureResources lists for pukei_pukei, registers each
 * under "pukei_pukei/<name>", and indexes it by the name minus its first eight characters;
 * contains and play look up that shortened trigger.
 */
package dev.mhr.creature.pukei_pukei;

import dev.mhr.creature.runtime.CreatureResources;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class PukeiPukeiSounds {
    private static final DeferredRegister<SoundEvent> REGISTER = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");
    private static final Map<String, RegistryObject<SoundEvent>> EVENTS = new HashMap<>();
    static {
        try {
            // A name shorter than eight characters throws and fails class init; two names that
            // match after the eighth character keep only the later one in EVENTS, though both are
            // registered.
            for (String key : CreatureResources.soundNames("pukei_pukei")) EVENTS.put(key.substring(8), REGISTER.register("pukei_pukei/" + key, () -> SoundEvent.m_262824_(new ResourceLocation("mhr", "pukei_pukei/" + key))));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public static void install(IEventBus bus) { REGISTER.register(bus); }
    public static boolean contains(String trigger) { return EVENTS.containsKey(trigger); }
    public static void play(Entity entity, String trigger) {
        RegistryObject<SoundEvent> event = EVENTS.get(trigger);
        // Unknown triggers do nothing; known ones play at the entity's current coordinates under
        // SoundSource.HOSTILE.
        if (event != null) entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), event.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }
}
