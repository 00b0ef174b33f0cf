/*
 * Keeps one server boss bar per managed creature in a weak map keyed by the entity, so map entries
 * alone do not keep an entity reachable. A bar is created lazily when a server player starts
 * tracking the creature, and that player is added to it; the player is removed when tracking
 * stops. Every living tick refreshes the name, progress and visibility of an existing bar. When an
 * entity leaves its level, its bar is taken out of the map and m_7706_ is called on it.
 */
package dev.mhr.hunting;

import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.zinogre.ZinogreEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mhr")
public final class CreatureBossBars {
    /**
     * Only event adds entries, and only leave or collection of the weak key removes them; tick and
     * untrack read without creating.
     */
    private static final Map<LivingEntity, ServerBossEvent> BARS = new WeakHashMap<>();

    public static boolean hasBossBar(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Namespace and path are compared separately, and a type with no registry key yields false
        // instead of failing.
        return id != null && id.m_135827_().equals("mhr") && id.m_135815_().equals("valstrax");
    }

    /** The assault form of Valstrax gets no top bar. */
    private static boolean managed(LivingEntity entity) {
        return hasBossBar(entity) && !(entity instanceof ValstraxAssaultEntity);
    }

    public static ServerBossEvent event(LivingEntity entity) {
        // Returns null when the level has f_46443_ set or the entity is not managed, so callers
        // must null-check.
        if (entity.m_9236_().f_46443_ || !managed(entity)) return null;
        // Several players tracking the same creature share this one bar, and update runs once here
        // so the first viewer sees current values.
        return BARS.computeIfAbsent(entity, key -> {
            ServerBossEvent bar = new ServerBossEvent(key.m_5446_(), BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.PROGRESS);
            update(key, bar);
            return bar;
        });
    }

    private static void update(LivingEntity entity, ServerBossEvent bar) {
        bar.m_6456_(entity.m_5446_());
        // The progress is m_21223_ over m_21233_, with the divisor floored at 1 so a zero maximum
        // cannot divide by zero, then clamped to 0..1; for example, 30 over 120 gives 0.25.
        bar.m_142711_(Mth.m_14036_(entity.m_21223_() / Math.max(1.0F, entity.m_21233_()), 0.0F, 1.0F));
        boolean captured = (entity instanceof ZinogreEntity zinogre && zinogre.hudCaptured())
                || (entity instanceof TigrexEntity tigrex && tigrex.hudCaptured());
        // The bar is visible only while m_6084_ holds, m_213877_ does not, and neither a Zinogre
        // nor a Tigrex reports hudCaptured.
        bar.m_8321_(entity.m_6084_() && !entity.m_213877_() && !captured);
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer player
                && e.getTarget() instanceof LivingEntity entity) {
            ServerBossEvent bar = event(entity);
            if (bar != null) bar.m_6543_(player);
        }
    }

    @SubscribeEvent
    public static void untrack(PlayerEvent.StopTracking e) {
        if (e.getEntity() instanceof ServerPlayer player
                && e.getTarget() instanceof LivingEntity entity) {
            // Uses get instead of event, so stopping tracking never creates a bar.
            ServerBossEvent bar = BARS.get(entity);
            if (bar != null) bar.m_6539_(player);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        LivingEntity entity = e.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // Every living entity ticks through here, so this lookup is the filter; entities without a
        // bar cost one hash lookup.
        ServerBossEvent bar = BARS.get(entity);
        if (bar != null) update(entity, bar);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        // Runs for any leaving entity; entities that have no bar just return null here.
        ServerBossEvent bar = BARS.remove(e.getEntity());
        if (bar != null) bar.m_7706_();
    }

    private CreatureBossBars() {}
}
