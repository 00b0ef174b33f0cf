/*
 * Registers the Valstrax sound events and plays cues either through the networked native-cue
 * system or as plain level sounds. When the class loads, static fields run in the order written:
 * the routing table, then the unbound trigger list, then load(). load() fills EVENTS from a JSON
 * index and from the resource sound names, then parses the timeline. install() must then hand the
 * deferred register to the mod bus before event() can return sounds. The server-side helpers shell
 * and assaultImpact mix native cues with level sounds, and nativeCue tags each cue with the
 * owner's rage and ride state.
 */
package dev.mhr.creature.valstrax.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.mhr.creature.runtime.CreatureResources;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.runtime.CreatureSoundRoutes;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ValstraxSounds {
    private static final DeferredRegister<SoundEvent> REGISTER = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "mhr");
    private static final Map<String, RegistryObject<SoundEvent>> EVENTS = new HashMap<>();
    /**
     * Field order matters here: REGISTER and EVENTS must already exist when TIMELINE runs load(),
     * and ROUTES and UNBOUND must exist before any cue is played.
     */
    private static final CreatureSoundRoutes ROUTES = new CreatureSoundRoutes(readNative("sound-routing.json").getAsJsonObject());
    private static final Set<String> UNBOUND = new HashSet<>();
    static {
        for (JsonElement value : readNative("sound-unbound-triggers.json").getAsJsonArray()) {
            UNBOUND.add(value.getAsString());
        }
    }
    public static final ValstraxSoundTimeline TIMELINE = load();

    /**
     * Any failure, such as a missing resource caught by requireNonNull or malformed JSON, is
     * rethrown as IllegalStateException. Because this runs during static initialisation, such a
     * failure leaves the whole class unusable.
     */
    private static JsonElement readNative(String file) {
        try (InputStream in = ValstraxSounds.class.getResourceAsStream("/data/mhr/valstrax/" + file);
             InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (Exception error) {
            throw new IllegalStateException("Valstrax native audio " + file, error);
        }
    }

    public static boolean hasNative(String trigger) {
        return ROUTES.has(trigger);
    }
    public static boolean knownUnbound(String trigger) {
        return UNBOUND.contains(trigger);
    }

    /**
     * A trigger with no route is dropped silently only if it is listed as unbound. Any other
     * unknown trigger throws, so unclassified ids surface at once. Rage and ride are false for
     * owners that are not a ValstraxAssaultEntity.
     */
    public static void nativeCue(Entity owner, String trigger, Vec3 at, float volume) {
        if (!ROUTES.has(trigger)) {
            if (UNBOUND.contains(trigger)) return;
            throw new IllegalArgumentException("Unclassified Valstrax native cue " + trigger);
        }
        boolean rage = owner instanceof ValstraxAssaultEntity rageActor && rageActor.enraged();
        boolean ride = owner instanceof ValstraxAssaultEntity rideActor && rideActor.rideController().controlled();
        CreatureSoundNetwork.play(owner, "valstrax", trigger, at, volume,
                CreatureSoundContext.capture(owner, rage, ride));
    }

    private static ValstraxSoundTimeline load() {
        try (InputStream index = ValstraxSounds.class.getResourceAsStream("/data/mhr/valstrax/sounds_registry.json");
             InputStream timeline = ValstraxSounds.class.getResourceAsStream("/data/mhr/valstrax/sound_timeline.json")) {
            for (JsonElement name : JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(index), StandardCharsets.UTF_8)).getAsJsonArray()) {
                String key = name.getAsString();
                // Index keys must carry the "valstrax." prefix, while resource names are stored as
                // "valstrax/<name>", so the two sources share EVENTS under separate prefixes.
                if (!key.startsWith("valstrax.")) throw new IllegalArgumentException("Foreign sound event " + key);
                // The supplier is lazy: the SoundEvent is built only when the registry fires after
                // install() has attached REGISTER to the bus.
                EVENTS.put(key, REGISTER.register(key, () -> SoundEvent.m_262824_(new ResourceLocation("mhr", key))));
            }
            for (String name : CreatureResources.soundNames("valstrax")) {
                String key = "valstrax/" + name;
                EVENTS.put(key, REGISTER.register(key, () -> SoundEvent.m_262824_(new ResourceLocation("mhr", key))));
            }
            return ValstraxSoundTimeline.read(new InputStreamReader(Objects.requireNonNull(timeline), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Valstrax original audio", e);
        }
    }
    public static void install(IEventBus bus) {
        CreatureSoundNetwork.register();
        REGISTER.register(bus);
    }
    /**
     * Unknown keys give null, and the level sound calls below pass that result on unchecked. A
     * known key should only be resolved after registration has run.
     */
    public static SoundEvent event(String key) {
        RegistryObject<SoundEvent> event = EVENTS.get(key);
        return event == null ? null : event.get();
    }
    /**
     * Does nothing unless the level's f_46443_ flag is false. A warning goes through nativeCue at
     * volume 1.6, and an impact plays "valstrax.shell.impact" as a HOSTILE sound at volume 2.4 and
     * pitch 1, with no excluded player.
     */
    public static void shell(Entity owner, Vec3 at, boolean warning) {
        Level level = owner.m_9236_();
        if (!level.f_46443_) {
            if (warning) {
                nativeCue(owner, "1459824509", at, 1.6f);
            } else {
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, event("valstrax.shell.impact"), SoundSource.HOSTILE, 2.4f, 1f);
            }
        }
    }
    /**
     * The comparison is exact and case-sensitive, and only these two keys match.
     */
    public static boolean assaultCue(String key) {
        return key.equals("valstrax.fx.1144254904") || key.equals("valstrax.fx.2506163409");
    }
    /**
     * Plays the native impact cue and the bass layer, both at volume 2.4. The ringing layer, at
     * volume 0.7, is added only when grounded is true.
     */
    public static void assaultImpact(Entity owner, Vec3 at, boolean grounded) {
        Level level = owner.m_9236_();
        if (!level.f_46443_) {
            nativeCue(owner, "2679301587", at, 2.4f);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, event("valstrax.assault.bass"), SoundSource.HOSTILE, 2.4f, 1f);
            if (grounded) level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, event("valstrax.assault.ringing"), SoundSource.HOSTILE, .7f, 1f);
        }
    }

    private ValstraxSounds() {}
}
