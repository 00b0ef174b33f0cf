/*
 * Each create call adds one cleaner to a list that only grows. The tick handler runs every cleaner
 * with the current client level, which may be null.
 */
package dev.mhr.vfx.client;

import dev.mhr.vfx.EffectStateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Owns typed per-entity VFX state stores and prunes them at the end of each client tick. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class EntityEffectStates {
    private static final List<Consumer<ClientLevel>> CLEANERS = new ArrayList<>();

    public static <E extends Entity, V> EffectStateStore<E, V> create(int capacity) {
        var store = new EffectStateStore<E, V>(capacity);
        CLEANERS.add(level -> {
            // With no level the store is emptied; otherwise it is pruned with the level's m_46467_
            // value, a 200 argument and a test that keeps entities whose m_9236_ is this level and
            // that pass two more checks.
            if (level == null) store.clear();
            else store.prune(level.m_46467_(), 200L, entity -> entity.m_9236_() == level && entity.m_6084_() && !entity.m_213877_());
        });
        return store;
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Cleaning runs only in the END phase, so once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        for (var clean : CLEANERS) clean.accept(level);
    }
    private EntityEffectStates() {}
}
