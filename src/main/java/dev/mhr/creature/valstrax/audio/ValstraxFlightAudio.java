/*
 * Starts and stops Valstrax flight sounds on the client each tick from the sound timeline of each
 * nearby dragon's current motion. Loop cues active now are gathered into a desired map keyed by
 * owner, entity id, action generation and trigger. Loops no longer desired are stopped and newly
 * desired ones fired, with ACTIVE holding what is playing. NearPlayer timed cues fire once per key
 * while the player is within their distance, tracked in NEAR_PLAYED.
 */
package dev.mhr.creature.valstrax.audio;

import dev.mhr.client.CreatureSoundPlayback;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class ValstraxFlightAudio {
    /**
     * Including the action generation makes a new action a new key, so loops restart and
     * NearPlayer cues may fire again.
     */
    private record Key(UUID owner, int entity, long generation, String trigger) {}
    private static final Map<Key, Entity> ACTIVE = new HashMap<>();
    private static final Set<Key> NEAR_PLAYED = new HashSet<>();
    /**
     * Compared by identity only, to notice a level switch.
     */
    private static Object level;

    private ValstraxFlightAudio() {}

    /**
     * A dragon in the DEATH stage stays audible until its corpse rests, even when the other alive
     * check fails; review freezing silences it.
     */
    private static boolean audible(ValstraxAssaultEntity dragon) {
        return !dragon.m_213877_()
            && !dragon.reviewFrozen()
            && (dragon.m_6084_() || dragon.stage() == ValstraxAssaultEntity.Stage.DEATH && !dragon.corpseResting());
    }

    private static void fire(ValstraxAssaultEntity dragon, String trigger) {
        CreatureSoundPlayback.receive(new CreatureSoundNetwork.Cue(dragon.m_19879_(), dragon.m_20148_(), dragon.m_9236_().m_46472_().m_135782_(),
            "valstrax", trigger, dragon.m_20182_(), 2f, CreatureSoundContext.capture(dragon, dragon.enraged(), dragon.rideController().controlled())));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; Minecraft minecraft = Minecraft.m_91087_();
        // The reset runs before the null and pause checks, so a level change is seen even while
        // paused or unloaded; it clears tracking without stopping sounds.
        if (level != minecraft.f_91073_) { ACTIVE.clear(); NEAR_PLAYED.clear(); level = minecraft.f_91073_; }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.m_91104_()) return;
        Map<Key, ValstraxAssaultEntity> desired = new LinkedHashMap<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof ValstraxAssaultEntity dragon && audible(dragon)
                && dragon.m_20280_(minecraft.f_91074_) <= 128d * 128d) {
                String source = dragon.sourceSoundMotion(); float now = dragon.sourceSoundSeconds(0f);
                float duration = ValstraxAssaultRig.INSTANCE.duration(dragon.activeClip());
                boolean looping = dragon.sourceSoundLooping();
                for (var cue : ValstraxSounds.TIMELINE.activeLoops(source, now, duration, looping)) {
                    String trigger = Long.toString(cue.trigger());
                    if (ValstraxSounds.hasNative(trigger)) desired.put(new Key(dragon.m_20148_(), dragon.m_19879_(), dragon.actionGeneration(), trigger), dragon);
                }
                // Wraps the clock for looping motions the same way activeLoops does.
                float time = looping ? now % duration : now;
                for (var cue : ValstraxSounds.TIMELINE.cues(source)) {
                    if (cue.kind() == ValstraxSoundTimeline.Kind.TIMED && "NearPlayer".equals(cue.timedType())
                        && time >= cue.start() && time < cue.end()
                        && dragon.m_20280_(minecraft.f_91074_) <= cue.distance() * cue.distance()) {
                        String trigger = Long.toString(cue.trigger());
                        Key key = new Key(dragon.m_20148_(), dragon.m_19879_(), dragon.actionGeneration(), trigger);
                        // add returns false for a key already present, so each cue fires once per
                        // key.
                        if (ValstraxSounds.hasNative(trigger) && NEAR_PLAYED.add(key)) fire(dragon, trigger);
                    }
                }
            }
        }
        // Loops are stopped first and missing ones started after, so a key leaving the desired map
        // is stopped before any new key is fired.
        ACTIVE.entrySet().removeIf(entry -> {
            if (desired.containsKey(entry.getKey())) return false;
            CreatureSoundPlayback.stopTrigger(entry.getValue(), "valstrax", entry.getKey().trigger()); return true;
        });
        for (var entry : desired.entrySet())
            if (!ACTIVE.containsKey(entry.getKey())) {
                fire(entry.getValue(), entry.getKey().trigger());
                ACTIVE.put(entry.getKey(), entry.getValue());
            }
        // Drops NearPlayer keys whose entity is gone, now has another UUID, has a new action
        // generation or is no longer audible, so the set does not grow without bound.
        NEAR_PLAYED.removeIf(key -> !(minecraft.f_91073_.m_6815_(key.entity()) instanceof ValstraxAssaultEntity dragon
            && dragon.m_20148_().equals(key.owner()) && dragon.actionGeneration() == key.generation() && audible(dragon)));
    }
}
