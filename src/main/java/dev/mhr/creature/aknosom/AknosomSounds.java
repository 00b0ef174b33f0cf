/*
 * Drives Aknosom's sounds. A static initializer registers one sound event per resource name, loads
 * per-source cue timelines from sound-cues.json and routing rules from sound-routing.json. Any
 * failure there is rethrown, so the class fails to initialize. Every trigger is resolved the same
 * way in has and play: if the routing table knows it, it goes through the sound network; otherwise
 * it falls back to a registered event. tick turns action-clock progress into cue plays, and
 * playableCues counts the same cue window without playing anything.
 */
package dev.mhr.creature.aknosom;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.mhr.creature.runtime.ActionTimeline;
import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.runtime.CreatureSoundRoutes;

import java.io.Reader;
import java.util.Arrays;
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

public final class AknosomSounds {
    private static final DeferredRegister<SoundEvent> REGISTER =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");
    private static final Map<String, RegistryObject<SoundEvent>> EVENTS = new HashMap<>();
    /**
     * A cue's tick is in the time of the source clip, not of the action that reuses it.
     */
    private record Cue(float tick, String trigger) {}
    private static final Map<String, Cue[]> CUES = new HashMap<>();
    private static final CreatureSoundRoutes ROUTES;
    static {
        try {
            for (String key : CreatureResources.soundNames("aknosom")) {
                RegistryObject<SoundEvent> registered = REGISTER.register("aknosom/" + key,
                    () -> SoundEvent.m_262856_(new ResourceLocation("mhr", "aknosom/" + key), 64f));
                // Trigger sounds are indexed by their name without the "trigger_" prefix
                if (key.startsWith("trigger_")) EVENTS.put(key.substring(8), registered);
            }
        } catch (Exception e) { throw new IllegalStateException("Aknosom source sounds", e); }
        try (Reader r = AknosomAssets.reader("/data/mhr/aknosom/sound-cues.json")) {
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                CUES.put(e.getKey(), gson.fromJson(e.getValue(), Cue[].class));
        } catch (Exception e) { throw new IllegalStateException("Aknosom sound clock", e); }
        try (Reader r = AknosomAssets.reader("/data/mhr/aknosom/sound-routing.json")) {
            ROUTES = new CreatureSoundRoutes(JsonParser.parseReader(r).getAsJsonObject());
        } catch (Exception e) { throw new IllegalStateException("Aknosom native sound routing", e); }
    }

    /**
     * Both the network registration and the deferred register must be hooked to the mod bus before
     * registry events fire, so install has to be called during mod construction.
     */
    public static void install(IEventBus bus) { CreatureSoundNetwork.register(); REGISTER.register(bus); }

    /**
     * A routed trigger counts as available only if the router reports something playable for it;
     * an unrouted trigger needs a registered trigger_ event.
     */
    public static boolean has(String trigger) { return ROUTES.has(trigger) ? ROUTES.hasPlayable(trigger) : EVENTS.containsKey(trigger); }

    public static SoundEvent hurt() { return EVENTS.get("3067028898").get(); }

    /**
     * Counts cues whose source tick falls in this action's slice of the shared source clip and
     * that has accepts. It returns 0 when the source has no cue list.
     */
    public static int playableCues(String key) {
        var action = AknosomAssets.get(key);
        var cues = CUES.get(action.source());
        if (cues == null) return 0;
        return (int) Arrays.stream(cues).filter(c -> has(c.trigger()) && c.tick() >= AknosomAssets.sourceStart(key)
            && c.tick() < AknosomAssets.sourceStart(key) + action.ticks()).count();
    }

    /**
     * Routed triggers are sent over the network with a context captured from the enraged flag and
     * whether rideState is 2. Unrouted triggers play their registered event at the point with the
     * HOSTILE source and pitch 1, and are silently ignored if no event exists.
     */
    public static void play(AknosomEntity e, String trigger, Vec3 point, float volume) {
        if (ROUTES.has(trigger)) {
            CreatureSoundNetwork.play(e, "aknosom", trigger, point, volume,
                CreatureSoundContext.capture(e, e.enraged(), e.rideState() == 2));
        } else {
            var event = EVENTS.get(trigger);
            if (event != null) e.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                event.get(), SoundSource.HOSTILE, volume, 1f);
        }
    }

    /**
     * Returns early when the world flag is set or the preview is paused.
     */
    public static void tick(AknosomEntity e, float previous, float current) {
        if (e.m_9236_().f_46443_ || e.previewPaused()) return;
        var action = AknosomAssets.get(e.action());
        var cues = CUES.get(action.source());
        if (cues == null) return;
        for (var cue : cues) {
            // Converts a source tick to action time. For example, with sourceStart 40 and 30
            // action ticks, cue 55 becomes 15 and is kept, while cue 75 becomes 35 and is skipped
            // as belonging to another action.
            float relative = cue.tick() - AknosomAssets.sourceStart(e.action());
            if (relative < 0f || relative >= action.ticks()) continue;
            // Plays once for each crossing of the cue time that ActionTimeline reports between the
            // previous and current clock values, taking looping into account, always from the head
            // bone at volume 1.6.
            for (var ignored : ActionTimeline.crossed(previous, current, action.ticks(), action.loop(), relative))
                play(e, cue.trigger(), e.bonePoint("Head_00", 0f), 1.6f);
        }
    }
    private AknosomSounds() {}
}
