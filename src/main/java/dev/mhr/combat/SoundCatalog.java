/*
 * Builds the Khezu sound tables from three bundled JSON resources during class initialisation,
 * then plays sounds as an entity's action clock advances. The static block loads the trigger
 * routing graph, the per-action native trigger cues and the per-action cue lists, and queues each
 * referenced sound event on one deferred register. install attaches that register to an event bus.
 * play receives the previous and current action tick, fires charge and discharge effects for
 * electric and breath moves, and routes each crossed native cue through nativeCue.
 */
package dev.mhr.combat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.creature.khezu.KhezuActions;
import dev.mhr.creature.runtime.ActionTimeline;
import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.runtime.CreatureSoundRoutes;
import dev.mhr.entity.KhezuEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class SoundCatalog {
    /**
     * One timed entry from sound_events.json. Every name in sounds is registered as its own sound
     * event.
     */
    private record Cue(double tick, String[] sounds) {}

    /**
     * Every sound event here uses the mhr namespace. Entries queued on it reach the game registry
     * only after install attaches it to a bus.
     */
    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");

    private static final Cue[] EMPTY = {};
    private static final Map<String, Cue[]> CUES = new HashMap<>();
    /**
     * Holds three key forms: "khezu/" plus a name from CreatureResources, names from
     * sound_events.json as written, and "khezu.fx." plus one of six effect keys.
     */
    private static final Map<String, RegistryObject<SoundEvent>> SOUNDS = new HashMap<>();

    /**
     * A tick within an action paired with a trigger name. nativeCue rejects any trigger that
     * ROUTES does not know.
     */
    private record NativeCue(double tick, String trigger) {}

    private static final Map<String, NativeCue[]> NATIVE_CUES = new HashMap<>();
    private static final CreatureSoundRoutes ROUTES;

    static {
        try (InputStream in = SoundCatalog.class.getResourceAsStream(
                "/data/mhr/khezu/sound-routing.json");
             var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // ROUTES is final and is assigned only here, so any failure must abort initialisation.
            ROUTES = new CreatureSoundRoutes(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception error) {
            throw new IllegalStateException("Khezu native sound graph", error);
        }
        try (InputStream in = SoundCatalog.class.getResourceAsStream(
                "/data/mhr/khezu/sound-cues.json");
             var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> row : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                NATIVE_CUES.put(row.getKey(), gson.fromJson(row.getValue(), NativeCue[].class));
            }
            // Each creature sound name gets the "khezu/" prefix as both its map key and its
            // registry path.
            for (String key : CreatureResources.soundNames("khezu")) {
                String name = "khezu/" + key;
                SOUNDS.put(name, REGISTER.register(name,
                        () -> SoundEvent.m_262824_(new ResourceLocation("mhr", name))));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Khezu native sound clock", error);
        }
        try (InputStream in =
                     SoundCatalog.class.getResourceAsStream("/data/mhr/khezu/sound_events.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Gson gson = new Gson();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                Cue[] cues = gson.fromJson(e.getValue(), Cue[].class);
                CUES.put(e.getKey(), cues);
                // computeIfAbsent registers a name only once, even when several cues or the
                // earlier sound list mention it.
                for (Cue cue : cues) for (String name : cue.sounds) SOUNDS.computeIfAbsent(name, n ->
                        REGISTER.register(n, () -> SoundEvent.m_262824_(new ResourceLocation("mhr", n))));
            }
            // These six keys are the only ones effect can resolve. Any other key finds no entry
            // and fails when its event is fetched.
            for (String key : List.of("charge", "discharge", "ball_launch", "ball_hit",
                    "mine_arm", "mine_burst")) {
                String name = "khezu.fx." + key;
                SOUNDS.put(name, REGISTER.register(name,
                        () -> SoundEvent.m_262824_(new ResourceLocation("mhr", name))));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Missing source sound timeline", error);
        }
    }

    public static void install(IEventBus bus) {
        // The network side is registered before the sound register is attached to the bus.
        CreatureSoundNetwork.register();
        REGISTER.register(bus);
    }

    public static void nativeCue(KhezuEntity entity, String trigger) {
        // An unknown trigger throws instead of silently playing nothing, so the cue data and the
        // routing data must agree.
        if (!ROUTES.has(trigger)) throw new IllegalArgumentException("Unclassified Khezu cue " + trigger);
        // Plays at the entity's position at volume 1.4. The enraged and ridden state is captured
        // so the network layer can pick a route.
        CreatureSoundNetwork.play(entity, "khezu", trigger, entity.m_20182_(), 1.4F,
                CreatureSoundContext.capture(entity, entity.enraged(), entity.rideController().controlled()));
    }

    /**
     * The key is prefixed with "khezu.fx.", which ties this method to the fixed effect list
     * registered above.
     */
    public static void effect(Level level, Vec3 at, String key, float volume) {
        if (!level.f_46443_) level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SOUNDS.get("khezu.fx." + key).get(), SoundSource.HOSTILE, volume, 1.0F);
    }

    public static void play(KhezuEntity entity, double previous, double current) {
        ActionCatalog.Move move = KhezuActions.get(entity.action());
        int duration = move.duration();
        // Electric moves are discharge actions plus two named actions. feint_discharge gets the
        // charge sound but, as checked below, no discharge pulses.
        boolean electric = KhezuEntity.isDischarge(entity.action())
                || entity.action().equals("electric_bite")
                || entity.action().equals("feint_discharge");
        if (electric || KhezuEntity.isBreath(entity.action())) {
            // The charge sound leads impact by 22 ticks, clamped at 0. With impact 30 it fires on
            // the step that moves from below 8 to 8 or beyond.
            double charge = Math.max(0, move.impact() - 22);
            if (previous < charge && current >= charge)
                effect(entity.m_9236_(), entity.part(0).m_20191_().m_82399_(), "charge", 1.8F);
            if (electric && !entity.action().equals("feint_discharge") && current >= move.impact()
                    && current < move.impact() + KhezuEntity.activeWindow(entity.action())) {
                // Pulses come every 40 ticks inside the active window. Using floor on previous
                // keeps it at -1 just before impact. For example, with impact 50, previous 49 and
                // current 50, pulse is 0 and old is -1, so a pulse fires on entry. With previous
                // 89 and current 91, pulse is 1 and old is 0, so it fires again.
                int pulse = (int) ((current - move.impact()) / 40.0);
                int old = (int) Math.floor((previous - move.impact()) / 40.0);
                if (pulse != old) effect(entity.m_9236_(), entity.part(2).m_20191_().m_82399_(),
                        "discharge", 2.2F);
            }
        }
        // Actions without native cues iterate an empty array. Each crossing that
        // ActionTimeline.crossed reports for the cue tick, given the move's duration and loop
        // flag, plays the trigger once.
        for (NativeCue cue : NATIVE_CUES.getOrDefault(entity.action(), new NativeCue[0])) {
            for (ActionTimeline.Crossing ignored : ActionTimeline.crossed((float) previous, (float) current,
                    duration, move.loop(), (float) cue.tick))
                nativeCue(entity, cue.trigger());
        }
    }
}
