/*
 * Plays timed sound cues for the monster's actions and passes one-off triggers on to the shared
 * sound network. advance keeps a per-entity Clock holding the last sampled age and entity
 * generation. For each cue tick in the action-sounds JSON that the timeline crossed between that
 * age and the new one, it calls play at the Cog bone. play drops triggers when the level's
 * f_46443_ flag is set, and applies a 6-tick cooldown to the hurt-voice trigger recorded by
 * hurtVoice. It rejects triggers that have no route, and forwards the rage and riding flags to the
 * network.
 */
package dev.mhr.creature.zinogre;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.mhr.creature.runtime.ActionTimeline;
import dev.mhr.creature.runtime.CreatureSoundContext;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.runtime.CreatureSoundRoutes;

import java.util.WeakHashMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ZinogreSounds {
    private record Clock(int generation, float age) {
    }

    /**
     * Weak keys let these entries disappear along with their entities, so no explicit cleanup is
     * needed.
     */
    private static final WeakHashMap<ZinogreEntity, Clock> CLOCKS = new WeakHashMap<>();
    private static final WeakHashMap<ZinogreEntity, Long> HURT_VOICES = new WeakHashMap<>();
    private static final JsonObject CUES = ZinogreAssets.json("action-sounds");
    private static final CreatureSoundRoutes ROUTES = new CreatureSoundRoutes(ZinogreAssets.json("sound-routing"));

    public static void advance(ZinogreEntity entity, float ignored, float age) {
        Clock old = CLOCKS.get(entity);
        // A new entity, or one whose generation changed, starts just below zero so that a cue at
        // tick 0 still counts as crossed on its first sample.
        float previous = old == null || old.generation() != entity.generation() ? -1.0e-45F : old.age();
        CLOCKS.put(entity, new Clock(entity.generation(), age));
        // The clock is stored before this check, so a repeated or rewound age resynchronises the
        // clock but plays nothing.
        if (age <= previous) {
            return;
        }
        String motion = entity.effectMotion();
        // The effect motion's cue list is preferred and the action's list is the fallback, but
        // crossing timing always uses the motion's ticks and loop flag.
        String cueKey = CUES.has(motion) ? motion : entity.action();
        ZinogreAssets.Action action = ZinogreAssets.get(motion);
        if (!CUES.has(cueKey)) {
            return;
        }
        for (JsonElement value : CUES.getAsJsonArray(cueKey)) {
            JsonObject cue = value.getAsJsonObject();
            for (ActionTimeline.Crossing crossing : ActionTimeline.crossed(previous, age, action.ticks(), action.loop(),
                cue.get("tick").getAsFloat())) {
                play(entity, cue.get("trigger").getAsString(), entity.bonePoint("Cog", 0.0F));
            }
        }
    }

    public static void play(Entity entity, String trigger, Vec3 point) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // The hurt-voice trigger is suppressed within 6 ticks of the last recorded hurtVoice. The
        // Long.MIN_VALUE / 2 default keeps the subtraction from overflowing when nothing is
        // recorded yet.
        if (trigger.equals("2869077799") && entity instanceof ZinogreEntity zinogre
            && entity.m_9236_().m_46467_() - HURT_VOICES.getOrDefault(zinogre, Long.MIN_VALUE / 2) < 6L) {
            return;
        }
        // A trigger missing from the routing table fails loudly instead of playing nothing.
        if (!ROUTES.has(trigger)) {
            throw new IllegalArgumentException("Unclassified Zinogre native cue " + trigger);
        }
        boolean rage = entity instanceof ZinogreEntity actor && actor.enraged();
        boolean riding = entity instanceof ZinogreEntity rider && rider.rideState() == 2;
        CreatureSoundNetwork.play(entity, "zinogre", trigger, point, 1.2F,
            CreatureSoundContext.capture(entity, rage, riding));
    }

    static SoundEvent hurtVoice(ZinogreEntity entity) {
        if (!entity.m_9236_().f_46443_) {
            // play runs before the timestamp is stored, so this call is checked against the
            // previous hurt time and a second hurt inside 6 ticks stays silent.
            play(entity, "2869077799", entity.bonePoint("Chin_00", 0.0F));
            HURT_VOICES.put(entity, entity.m_9236_().m_46467_());
        }
        // Always returns null; the voice has already been sent through play.
        return null;
    }

    private ZinogreSounds() {
    }
}
