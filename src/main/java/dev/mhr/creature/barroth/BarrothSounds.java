/*
 * Loads Barroth sound data once, in the class initializer, and turns animation progress into
 * sounds. Every listed sound name is queued for registration, and names prefixed with trigger_
 * also become directly playable triggers. Cue data gives tick/trigger pairs for each source, and
 * routing data decides which triggers go through the creature sound network. tick finds the cues
 * crossed by the current action and hands each one to play, which prefers a route and otherwise
 * plays a local world sound.
 */
package dev.mhr.creature.barroth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.mhr.creature.runtime.ActionTimeline;
import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.runtime.CreatureSoundRoutes;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BarrothSounds {
    private static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");
    private static final Map<String, RegistryObject<SoundEvent>> EVENTS = new HashMap<>();
    /**
     * One timed sound: tick is a position on the action's timeline and trigger is the name passed
     * to play; Gson fills both from the cue JSON.
     */
    private record Cue(float tick, String trigger) {}
    private static final Map<String, Cue[]> CUES = new HashMap<>();
    private static final CreatureSoundRoutes ROUTES;

    static {
        try {
            for (String key : CreatureResources.soundNames("barroth")) {
                RegistryObject<SoundEvent> sound = REGISTER.register("barroth/" + key,
                        () -> SoundEvent.m_262824_(new ResourceLocation("mhr",
                                "barroth/" + key)));
                // substring(8) drops the eight-character trigger_ prefix, so trigger_roar becomes
                // the trigger roar; other names are registered but can only be reached through
                // routing.
                if (key.startsWith("trigger_")) EVENTS.put(key.substring(8), sound);
            }
        } catch (Exception error) {
            // A failure here aborts class initialization, so the class cannot be used rather than
            // running with partial data.
            throw new IllegalStateException("Barroth source sounds", error);
        }
        try (Reader reader = BarrothAssets.reader("/data/mhr/barroth/sound-cues.json")) {
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> family : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                CUES.put(family.getKey(), gson.fromJson(family.getValue(), Cue[].class));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Barroth sound clock", error);
        }
        try (Reader reader = BarrothAssets.reader("/data/mhr/barroth/sound-routing.json")) {
            ROUTES = new CreatureSoundRoutes(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception error) {
            throw new IllegalStateException("Barroth native sound routing", error);
        }
    }

    /**
     * Must run before the mod bus fires registration, or the deferred sound events are never
     * created.
     */
    public static void install(IEventBus bus) { CreatureSoundNetwork.register(); REGISTER.register(bus); }
    public static boolean has(String trigger) {
        // A routed trigger counts only if routing reports something playable; the local table is
        // consulted only for triggers that routing does not know.
        return ROUTES.has(trigger) ? ROUTES.hasPlayable(trigger) : EVENTS.containsKey(trigger);
    }

    public static void play(BarrothEntity entity, String trigger) {
        Vec3 origin = entity.bonePoint("head_root", 0f);
        // Routed sounds carry a context captured from the entity, including whether it is enraged
        // and whether its ride state equals 2; unrouted triggers missing from EVENTS play nothing.
        if (ROUTES.has(trigger)) {
            CreatureSoundNetwork.play(entity, "barroth", trigger, origin, 1.6f,
                    CreatureSoundContext.capture(entity, entity.enraged(),
                            entity.rideState() == 2));
        } else {
            RegistryObject<SoundEvent> sound = EVENTS.get(trigger);
            if (sound != null) {
                entity.m_9236_().m_6263_(null, origin.f_82479_, origin.f_82480_,
                        origin.f_82481_, sound.get(), SoundSource.HOSTILE, 1.6f, 1f);
            }
        }
    }

    /// Server side: plays every cue of the current action whose tick was crossed
    /// between the previous and current action age.
    public static void tick(BarrothEntity entity, float previous, float current) {
        // Also stays silent while the preview is paused or the entity is recovering.
        if (entity.m_9236_().f_46443_ || entity.previewPaused() || entity.recovering()) return;
        BarrothAssets.Action action = BarrothAssets.get(entity.action());
        Cue[] cues = CUES.get(action.source());
        if (cues == null) return;
        for (Cue cue : cues) {
            // Looping applies only when the action loops, and the families jump_attack_air and
            // jump_air are always passed as non-looping.
            boolean loop = action.loop() && !entity.family().equals("jump_attack_air") &&
                    !entity.family().equals("jump_air");
            // play runs once for each element that crossed returns for this cue's tick.
            for (var ignored : ActionTimeline.crossed(previous, current, action.ticks(),
                    loop, cue.tick())) play(entity, cue.trigger());
        }
    }

    private BarrothSounds() {}
}
