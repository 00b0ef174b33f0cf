/*
 * Plays sound cues for each loaded PrimordialEntity at the end of every client tick by comparing
 * its action age with the age seen on the previous tick. Per-entity cursors keyed by UUID hold
 * generation, age and pause state. They are cleared when the client world changes and pruned to
 * entities still present. A new generation, or entering preview pause, sends a playback reset, and
 * each cue whose time falls in the window since the previous tick is played at the entity's
 * position.
 */
package dev.mhr.creature.primordial_malzeno.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.mhr.client.CreatureSoundPlayback;
import dev.mhr.creature.primordial_malzeno.PrimordialEntity;
import dev.mhr.creature.primordial_malzeno.PrimordialRig;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Plays Primordial Malzeno sound cues on the client as its action time advances. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class PrimordialAudio {

	private record Cue(float tick, String trigger) {}
	private record Cursor(int generation, float age, boolean paused) {}
	/**
	 * Maps action name to cue list, loaded once at class initialisation; a missing resource or
	 * read error makes class initialisation fail.
	 */
	private static final Map<String, List<Cue>> CUES = load();
	private static final Map<UUID, Cursor> CURSORS = new HashMap<>();
	/**
	 * Holds the last seen world, compared by identity to detect a world switch.
	 */
	private static Object world;

	private PrimordialAudio() {
	}

	private static Map<String, List<Cue>> load() {
		try (InputStream source = Objects.requireNonNull(PrimordialAudio.class.getResourceAsStream(
				"/data/mhr/primordial_malzeno/sound-cues.json"));
				InputStreamReader reader = new InputStreamReader(source,
						StandardCharsets.UTF_8)) {
			LinkedHashMap<String, List<Cue>> value = new Gson().fromJson(reader,
					new TypeToken<LinkedHashMap<String, List<Cue>>>() {}.getType());
			return Collections.unmodifiableMap(value);
		} catch (IOException exception) {
			throw new IllegalStateException("Primordial native audio cues", exception);
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft client = Minecraft.m_91087_();
		// This runs before the null and pause checks, so leaving a world also drops all cursors.
		if (world != client.f_91073_) {
			CURSORS.clear();
			world = client.f_91073_;
		}
		if (client.f_91073_ == null || client.m_91104_()) return;
		Set<UUID> present = new HashSet<>();

		for (Entity candidate : client.f_91073_.m_104735_()) {
			if (!(candidate instanceof PrimordialEntity monster) || monster.m_213877_()) continue;
			present.add(monster.m_20148_());
			float now = monster.age(0.0f);
			// The cursor is replaced before any check, so it always records this tick's age,
			// generation and pause flag.
			Cursor old = CURSORS.put(monster.m_20148_(), new Cursor(monster.generation(), now, monster.previewPaused()));
			boolean replay = old == null || old.generation != monster.generation();
			// Resets when the entity is new, its generation has changed, or it has just entered
			// preview pause.
			if (replay || monster.previewPaused() && (old == null || !old.paused)) {
				CreatureSoundPlayback.reset(new CreatureSoundNetwork.Reset(monster.m_19879_(), monster.m_20148_(),
						monster.m_9236_().m_46472_().m_135782_(), monster.previewPaused()));
			}
			if (monster.previewPaused()) continue;
			// On a replay, an age of 1.5 or less opens the window just below zero so cues at tick
			// 0 fire; a later age gives an empty window, so cues already passed are skipped.
			// Example: a replay at 1.0 fires cues in (-0.001, 1.0].
			float previous = replay ? (now <= 1.5f ? -0.001f : now) : old.age;
			// When age moves backwards without a new generation, nothing fires, and the stored age
			// already follows the new value.
			if (now < previous) continue;
			// Looping actions fire cues for at most three cycles per tick.
			boolean loop = PrimordialRig.action(monster.action()).loop();
			float length = monster.duration();
			// Example: length 20, previous 38, now 45 gives cycles 1 to 2; a cue at 3 lands at 23
			// and 43, and only 43 lies in (38, 45]. Non-looping actions use only cycle 0.
			int first = loop ? Math.max(0, (int) Math.floor(previous / length)) : 0;
			int last = loop ? (int) Math.floor(now / length) : 0;
			for (Cue cue : CUES.getOrDefault(monster.action(), List.of())) {
				for (int cycle = first; cycle <= Math.min(last, first + 2); cycle++) {
					float instant = cue.tick + cycle * length;
					// The window is open below and closed above, so a cue exactly at the previous
					// age, already played on the previous tick, is not repeated.
					if (previous < instant && instant <= now) {
						CreatureSoundPlayback.receive(new CreatureSoundNetwork.Cue(monster.m_19879_(),
								monster.m_20148_(), monster.m_9236_().m_46472_().m_135782_(),
								"primordial_malzeno", cue.trigger, monster.m_20182_(), 1.0f,
								CreatureSoundContext.capture(monster, monster.form() > 0, monster.rideState() == 2)));
					}
				}
			}
		}
		// Drops cursors for entities gone from the world; this is skipped on ticks that return
		// early above.
		CURSORS.keySet().retainAll(present);
	}

}
