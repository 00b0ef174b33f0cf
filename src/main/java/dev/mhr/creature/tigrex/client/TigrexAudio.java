/*
 * Fires Tigrex sound cues on the client. After each client tick, every TigrexEntity in f_91073_
 * plays the cues whose times fall between the action time seen on the last tick and now. CURSORS
 * keeps that previous time per UUID, and FLIGHTS keeps a TigrexFlightSoundGate that vets each cue.
 * A new generation or a reviewing change sends a Reset first, and entries for entities missing
 * from a scan are dropped.
 */
package dev.mhr.creature.tigrex.client;

import dev.mhr.client.CreatureSoundPlayback;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexFlightSoundGate;
import dev.mhr.creature.tigrex.TigrexModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client owner for every Tigrex presentation sound. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class TigrexAudio{
	private static final Map<UUID, Cursor> CURSORS=new HashMap<>();
	private static final Map<UUID, TigrexFlightSoundGate> FLIGHTS=new HashMap<>();
	private static Object world;

	private TigrexAudio(){}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event){
		if(event.phase!=TickEvent.Phase.END) return;
		var client=Minecraft.m_91087_();
		// Any change of f_91073_, including to null, clears both maps, so no cursor carries into
		// another world.
		if(world!=client.f_91073_){
			CURSORS.clear();
			FLIGHTS.clear();
			world=client.f_91073_;
		}
		// This early return also skips the pruning at the end, so stored entries wait for the next
		// full scan.
		if(client.f_91073_==null||client.m_91104_()) return;
		var present=new HashSet<UUID>();
		for(var entity: client.f_91073_.m_104735_()){
			if(!(entity instanceof TigrexEntity actor)||actor.m_213877_()) continue;
			present.add(actor.m_20148_());
			var flight=FLIGHTS.computeIfAbsent(actor.m_20148_(), id->new TigrexFlightSoundGate());
			flight.phase(actor.action(), actor.generation());
			float now=actor.actionTime(0F);
			var before=CURSORS.put(actor.m_20148_(), new Cursor(actor.generation(), now, actor.sourceReviewing()));
			// A first sighting, a new generation or a flipped reviewing flag resets playback
			// before any cue of the new state is sent.
			if(before==null||before.generation()!=actor.generation()||before.reviewing()!=actor.sourceReviewing())
				CreatureSoundPlayback.reset(new CreatureSoundNetwork.Reset(actor.m_19879_(), actor.m_20148_(), actor.m_9236_().m_46472_().m_135782_(), actor.sourceReviewing()));
			if(actor.sourceReviewing()) continue;
			// Without a cursor for this generation, only a just-started action plays from its beginning.
			float from=before!=null&&before.generation()==actor.generation()?before.age():now<=2?-0.001F:now;
			double duration=actor.motionDuration();
			var loop=actor.playbackLoop();
			for(var cue: TigrexModule.CUES.getOrDefault(actor.nativeSource(), List.of())){
				if(!TigrexModule.AUDIO_ROUTES.has(cue.trigger()))throw new IllegalStateException("Unclassified Tigrex source cue "+cue.trigger());
				// Voice cues are skipped during terrain jumps.
				if(actor.terrainJumpPose()&&cue.sounds().stream().anyMatch(key->key.startsWith("tigrex.vo.")))continue;
				var minimum=loop?Math.max(0, (int)Math.floor(from/duration)):0;
				var maximum=loop?(int)Math.floor(now/duration):0;
				// At most three loop cycles are caught up per tick.
				for(var cycle=minimum;cycle<=Math.min(minimum+2, maximum);cycle++){
					var at=cue.source_frame()/60D+cycle*duration;
					// Cues fire on the interval (from, now], so a cue landing exactly on now fires
					// once and not again on the next tick. Example: with duration 1.5, from 1.4,
					// now 3.2 and a cue at frame 30, the times are 0.5, 2.0 and 3.5, and only 2.0
					// fires.
					if(from>=at||now<at) continue;
					if(!flight.accept(actor.action(), cue.trigger())) continue;
					CreatureSoundPlayback.receive(new CreatureSoundNetwork.Cue(
						actor.m_19879_(), actor.m_20148_(), actor.m_9236_().m_46472_().m_135782_(),
						"tigrex", cue.trigger(), actor.m_20182_().m_82520_(0D, 1D, 0D),
						1.6F, CreatureSoundContext.capture(actor, actor.enraged(), actor.rideController().controlled())));
				}
			}
		}
		CURSORS.keySet().retainAll(present);
		FLIGHTS.keySet().retainAll(present);
	}

	private record Cursor(int generation, float age, boolean reviewing){}
}
