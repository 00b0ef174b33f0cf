/*
 * Loads one clip bank per weapon kind from the mhr player/actions JSON resources during client
 * resource reload, validates it, and publishes it for lookups through get. The prepare step builds
 * the map off the main thread. Apply then swaps the volatile reference to the immutable result and
 * clears ActionPose's cached state, so readers see either all of the old banks or all of the new
 * ones.
 */
package dev.mhr.weapon.action.client;

import dev.mhr.weapon.action.ActionMotion;
import dev.mhr.weapon.action.ActionRules;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ActionClips {
    /**
     * Empty until the first reload completes.
     */
    private static volatile Map<String, Map<String, ActionMotion.Clip>> clips = Map.of();

    /**
     * Returns null for an unknown key; an unknown weapon is treated as an empty bank.
     */
    public static ActionMotion.Clip get(String weapon, String key) {
        return clips.getOrDefault(weapon, Map.of()).get(key);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new Reload());
    }

    private static class Reload
            extends SimplePreparableReloadListener<Map<String, Map<String, ActionMotion.Clip>>> {
        @Override protected Map<String, Map<String, ActionMotion.Clip>> m_5944_(
                ResourceManager manager, ProfilerFiller profiler) {
            HashMap<String, Map<String, ActionMotion.Clip>> result = new HashMap<>();
            for (String kind : List.of("great_sword", "long_sword", "dual_blades")) {
                try (BufferedReader reader = manager.m_215597_(
                        new ResourceLocation("mhr", "player/actions/" + kind + ".json"))) {
                    Map<String, ActionMotion.Clip> bank = ActionMotion.read(reader);
                    ActionRules.validateBank(kind, bank);
                    result.put(kind, bank);
                } catch (IOException | RuntimeException ex) {
                    throw new IllegalStateException("Loading hunter action bank " + kind, ex);
                }
            }
            return Map.copyOf(result);
        }
        @Override protected void m_5787_(Map<String, Map<String, ActionMotion.Clip>> value,
                ResourceManager manager, ProfilerFiller profiler) {
            clips = value;
            dev.mhr.weapon.action.client.ActionPose.clearAll();
        }
    }

    private ActionClips() {}
}
