/*
 * Tracks each entity's action animation on the client, keyed by entity id and fed by server Action
 * messages. The table is emptied whenever the current level object changes. get() drops entries
 * ten ticks past their end and substitutes a preview state for the local player.
 */
package dev.mhr.equipment.client;

import dev.mhr.equipment.EquipmentNetwork;
import dev.mhr.equipment.Sharpness;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class Actions {
    public record State(int action, long start, int duration, int elapsed) {
        public float progress(float partial) {
            // elapsed lets a state resume part-way: duration 80, elapsed 40 and no ticks since
            // start give 0.5. The cap below 1 keeps it from reading as finished.
            return Math.min(.999f, Math.max(0, (ClientEvents.animationTick() - start + elapsed + partial) / duration));
        }
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static Object level;

    private static void checkLevel() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (level != current) { STATES.clear(); level = current; }
    }

    public static void receive(EquipmentNetwork.Action message) {
        checkLevel();
        if (level == null) return;
        // The pose is captured before the state is stored, so BounceVisual can ease out of it.
        if (message.action() == 2 && Minecraft.m_91087_().f_91073_.m_6815_(message.entity()) instanceof LivingEntity actor)
            BounceVisual.capture(actor);
        if (message.action() == 0) STATES.remove(message.entity());
        else STATES.put(message.entity(), new State(message.action(), ClientEvents.animationTick(),
                message.duration(), message.elapsed()));
    }

    public static State get(LivingEntity entity) {
        checkLevel();
        if (level == null || !entity.m_6084_() || !Sharpness.managed(entity.m_21205_())) return null;
        Minecraft mc = Minecraft.m_91087_();
        // A preview of 0.25 becomes elapsed 250 of 1000, so progress starts at about 0.25.
        if (entity == mc.f_91074_ && ClientEvents.preview >= 0)
            return new State(1, ClientEvents.animationTick(), 1000,
                    (int) (ClientEvents.preview * 1000));
        State state = STATES.get(entity.m_19879_());
        // With duration 12 and elapsed 0, the entry is dropped once 23 ticks have passed.
        if (state != null && ClientEvents.animationTick() - state.start + state.elapsed > state.duration + 10) {
            STATES.remove(entity.m_19879_());
            return null;
        }
        return state;
    }

    public static void clearLocal() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) STATES.remove(player.m_19879_());
    }
}
