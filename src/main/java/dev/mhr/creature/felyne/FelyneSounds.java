/*
 * Registers one sound event per Felyne sound name and plays cues from two JSON tables: per-action
 * timelines keyed by animation tick, and device sequences whose later parts wait in a per-level
 * queue. Every cue goes through play, which throttles per entity and per level. Callers must run
 * install on the event bus before sounds are used, call advance once per level tick to emit queued
 * parts, and call clear to drop all queued and throttle state.
 */
package dev.mhr.creature.felyne;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.mhr.creature.runtime.CreatureResources;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers Felyne sounds and plays timeline and device cues with per-entity and per-level throttling. */
public final class FelyneSounds {
    /**
     * One timeline entry: every key in sounds fires when the action age equals tick, or for device
     * sequences, tick counts ticks after the trigger.
     */
    private record Cue(int tick, String[] sounds) {}

    private record Pending(Entity source, Vec3 position, String sound, long due) {}

    private static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS, "mhr");
    private static final Map<String, RegistryObject<SoundEvent>> SOUNDS = new HashMap<>();

    static {
        // Runs before TIMELINE and DEVICES load, so a failure here stops class initialisation
        // before any JSON is read.
        try {
            for (String key : CreatureResources.soundNames("felyne")) {
                SOUNDS.put(key, REGISTRY.register("felyne/" + key,
                        () -> SoundEvent.m_262824_(new ResourceLocation("mhr", "felyne/" + key))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Felyne source audio data", e);
        }
    }

    private static final Map<String, List<Cue>> TIMELINE = load("sound_events");
    private static final Map<String, List<Cue>> DEVICES = load("device_sounds");

    private static Map<String, List<Cue>> load(String name) {
        // A missing resource makes requireNonNull throw, and the catch rewraps that with the table
        // name.
        try (var in = new InputStreamReader(Objects.requireNonNull(
                FelyneSounds.class.getResourceAsStream("/data/mhr/felyne/" + name + ".json")),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, new TypeToken<Map<String, List<Cue>>>() {}.getType());
        } catch (Exception e) {
            throw new IllegalStateException("Felyne source sound timeline " + name, e);
        }
    }

    /**
     * Weak keys let this entry vanish once nothing else holds the entity, while the two
     * level-keyed maps below keep their entries until clear or advance removes them.
     */
    private static final Map<Entity, Map<String, Long>> recent = new WeakHashMap<>();
    private static final Map<ServerLevel, List<Pending>> pending = new HashMap<>();
    /** Per-level throttle so the same cue does not stack within two ticks. */
    private static final Map<ServerLevel, Map<String, Long>> sharedRecent = new HashMap<>();

    private FelyneSounds() {
    }

    static void install(IEventBus bus) {
        REGISTRY.register(bus);
    }

    private static void play(Entity entity, Vec3 position, String key) {
        // Silently skips cues when the entity fails either check or its level is not server-side.
        if (entity.m_20067_() || entity.m_213877_() || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        RegistryObject<SoundEvent> event = SOUNDS.get(key);
        if (event == null) {
            return;
        }
        long now = level.m_46467_();
        Map<String, Long> last = recent.computeIfAbsent(entity, e -> new HashMap<>());
        // Every voice line shares one "voice" channel, so two different lines block each other;
        // other sounds throttle per key.
        boolean voice = key.contains("_vo.");
        String channel = voice ? "voice" : key;
        // The default is -2^62, so an unseen channel passes for any non-negative now without
        // overflowing. Example: a voice line at 100 blocks voice until 150, while a non-voice key
        // at 100 blocks only itself until 106.
        if (now - last.getOrDefault(channel, -4611686018427387904L) < (voice ? 50 : 6)) {
            return;
        }
        Map<String, Long> shared = sharedRecent.computeIfAbsent(level, l -> new HashMap<>());
        // Blocks the same key from any entity in the level for one tick after it plays, e.g.
        // played at 200 means skipped at 201 and allowed at 202.
        if (now - shared.getOrDefault(key, -4611686018427387904L) < 2) {
            return;
        }
        // Stamps are written only after both checks pass, so a skipped cue never extends a
        // throttle window.
        last.put(channel, now);
        shared.put(key, now);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                event.get(), SoundSource.NEUTRAL, voice ? 0.45F : 0.6F, 1.0F);
    }

    /** Fires the action's timeline cues for this tick; while performing, only voice lines play. */
    static void tick(FelyneEntity cat, String action, int age) {
        for (Cue cue : TIMELINE.getOrDefault(action, List.of())) {
            if (cue.tick() == age) {
                for (String key : cue.sounds()) {
                    if (!cat.performing() || key.contains("_vo.")) {
                        play(cat, cat.m_20182_(), key);
                    }
                }
            }
        }
        // These two device sequences fire on top of any timeline cues at the same age.
        if (action.equals("dragonator_shot") && age == 25) {
            device(cat, cat.m_20182_(), "device.dragonator.rotate");
        }
        if (action.equals("dragonator_shot") && age == 90) {
            device(cat, cat.m_20182_(), "device.dragonator.end");
        }
    }

    /** Plays only the support cues of an action's timeline that fall on this tick. */
    static void deviceTick(Entity entity, String action, int age) {
        for (Cue cue : TIMELINE.getOrDefault(action, List.of())) {
            if (cue.tick() == age) {
                for (String key : cue.sounds()) {
                    if (key.contains("support")) {
                        play(entity, entity.m_20182_(), key);
                    }
                }
            }
        }
    }

    /** Schedules a complete tool/projectile sequence at its authored tick offsets. */
    public static boolean device(Entity source, Vec3 position, String key) {
        if (!(source.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        List<Cue> sequence = DEVICES.getOrDefault(key, List.of());
        if (sequence.isEmpty()) {
            return false;
        }
        List<Pending> queue = pending.computeIfAbsent(level, l -> new ArrayList<>());
        for (Cue cue : sequence) {
            for (String sound : cue.sounds()) {
                // Offset-zero parts play at once; later parts are queued with due set to now plus
                // the offset, e.g. offset 12 at now 500 is due at 512.
                if (cue.tick() == 0) {
                    play(source, position, sound);
                } else if (queue.size() < 256) {
                    queue.add(new Pending(source, position, sound, level.m_46467_() + cue.tick()));
                }
            }
        }
        return true;
    }

    /** Plays the multi-part sequence for a tool use, falling back to the generic tool sequence. */
    public static void tool(Entity source, Vec3 position, String action) {
        String primary = switch (action) {
            case "wire" -> "device.wire.shot";
            case "boomerang" -> "device.boomerang.release";
            case "pilfer" -> "device.pilfer.release";
            default -> "tool." + action;
        };
        // If the mapped sequence is missing, falls back to tool.<action>; for other actions both
        // keys are the same.
        if (!device(source, position, primary)) {
            device(source, position, "tool." + action);
        }
    }

    /** Emits due device cues for this level and drops entries whose source is gone or elsewhere. */
    public static void advance(ServerLevel level) {
        List<Pending> queue = pending.get(level);
        if (queue == null) {
            return;
        }
        long now = level.m_46467_();
        var it = queue.iterator();
        while (it.hasNext()) {
            Pending entry = it.next();
            // Drops entries whose source fails the m_213877_ check or now sits in another level,
            // so they never play.
            if (entry.source().m_213877_() || entry.source().m_9236_() != level) {
                it.remove();
            } else if (entry.due() <= now) {
                play(entry.source(), entry.position(), entry.sound());
                it.remove();
            }
        }
        // Removing the empty list lets later calls return at the null check.
        if (queue.isEmpty()) {
            pending.remove(level);
        }
    }

    public static void clear() {
        pending.clear();
        recent.clear();
        sharedRecent.clear();
    }
}
