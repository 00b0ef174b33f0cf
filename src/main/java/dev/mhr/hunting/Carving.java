/*
 * Runs carving as timed per-player sessions kept in a static map that lives only on the server.
 * start checks the corpse and the player, finds a contact point within reach, turns the player
 * toward it and records where they stood, the held stack and the hotbar slot. Each end-of-tick
 * pass resends the contact point every 10 ticks and cancels on movement, a changed item, leaving
 * the ground or an invalid corpse; after 64 ticks it claims one carve. Damage, logout, a dimension
 * change and server stop also end sessions, and CorpseLifecycle asks hasSession before fading a
 * corpse.
 */
package dev.mhr.hunting;

import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.combat.CombatVolume;
import dev.mhr.entity.KhezuEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side carving sessions. A player stays still for {@link #DURATION}
 * ticks to claim one carve; moving, switching items or taking damage
 * interrupts the session.
 */
@Mod.EventBusSubscriber(modid = "mhr")
public final class Carving {
    public static final int DURATION = 64;
    /**
     * Records the state at start: the player's position, tick count, contact point, the exact held
     * stack object and the selected slot, all compared on each tick.
     */
    private record Session(CarveTarget corpse, Vec3 origin, int start, Vec3 contact, ItemStack weapon, int slot) {}

    /**
     * Keyed by player UUID, so each player has at most one session; not persisted, and cleared
     * when the server stops.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    public static boolean start(ServerPlayer player, KhezuEntity corpse) {
        // Wraps a Khezu corpse as a CarveTarget, sending eligibility to its hunt and the carve
        // claim and count to its reward tracker.
        return start(player, new CarveTarget() {
            public Entity entity() { return corpse; }
            public boolean canCarve(ServerPlayer instigator) { return corpse.hunt.canCarve(instigator); }
            public Vec3 carveContact(ServerPlayer instigator) { return contact(instigator, corpse); }
            public boolean claimCarve(ServerPlayer instigator) {
                return corpse.hunt.rewards.claimCarve(instigator, corpse.brokenParts());
            }
            public int remainingCarves(ServerPlayer instigator) {
                return corpse.hunt.rewards.remaining(instigator.m_20148_());
            }
        });
    }

    public static boolean start(ServerPlayer player, CarveTarget corpse) {
        if (CreatureOnlyRuntime.ENABLED) return false;
        // A second call while carving reports success without restarting the timer.
        if (ACTIVE.containsKey(player.m_20148_())) return true;
        if (corpse.entity() instanceof CorpseBody body
                && !body.corpseLifecycle().canInteract()) return false;
        if (corpse.entity().m_213877_() || corpse.entity().m_9236_() != player.m_9236_()
                || !corpse.canCarve(player) || !player.m_6084_()
                || player.m_5833_() || !player.m_20096_()
                || player.m_20159_() || CommonEvents.disabled(player)
                || CreatureOnlyRuntime.equipmentOccupied(player)) return false;
        Vec3 contact = corpse.carveContact(player);
        // The contact must be within 0.9 blocks (squared 0.81) of a point 0.7 above the player's
        // feet; at 1.0 blocks away the player is told to move closer.
        if (contact == null || contact.m_82557_(player.m_20182_().m_82520_(0, 0.7, 0)) > 0.81) {
            message(player, "message.mhr.carve_closer");
            return false;
        }
        ACTIVE.put(player.m_20148_(), new Session(corpse, player.m_20182_(), player.f_19797_, contact,
                player.m_21205_(), player.m_150109_().f_35977_));
        // Yaw from atan2(-dx, dz) in degrees: a contact straight along +z gives 0, one along +x
        // gives -90.
        double dx = contact.f_82479_ - player.m_20185_(), dz = contact.f_82481_ - player.m_20189_();
        float yaw = (float)(Math.atan2(-dx, dz) * 180.0 / Math.PI);
        // The position is resent unchanged with the new yaw, so only the facing changes; body and
        // head yaw are set to match on the server.
        player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, player.m_146909_());
        player.m_5618_(yaw); player.m_5616_(yaw); player.m_5810_();
        player.m_6858_(false);
        // The effect lasts exactly DURATION ticks, so it outlasts the session's 64 ticks; it is
        // hidden from particles and the icon.
        player.m_7292_(new MobEffectInstance(Mhr.CARVING.get(), DURATION, 0, false, false, false));
        sync(player, contact);
        return true;
    }

    public static Vec3 contact(ServerPlayer player, KhezuEntity corpse) {
        // Casts from a point 0.7 above the feet toward each part's center at three heights above
        // the feet, each clamped 0.1 inside the part's box, keeping the nearest hit. For feet at y
        // 64 and a box from 64 to 66, the targets are 64.45, 64.7 and 65.0. Returns null when no
        // ray hits.
        Vec3 eye = player.m_20182_().m_82520_(0, 0.7, 0), best = null;
        double distance = Double.POSITIVE_INFINITY;
        AABB[] bounds = corpse.partBounds(0);
        List<CombatVolume> volumes = corpse.combatVolumes(corpse.combatBounds());
        for (int part = 0; part < bounds.length; part++) {
            AABB b = bounds[part]; Vec3 center = b.m_82399_();
            for (double height : new double[] { 0.45, 0.7, 1.0 }) {
                Vec3 end = new Vec3(center.f_82479_, Mth.m_14008_(player.m_20186_() + height, b.f_82289_ + 0.1, b.f_82292_ - 0.1), center.f_82481_);
                // A ray only counts against combat volumes of the same part index as the box it
                // aims at.
                for (CombatVolume volume : volumes) if (volume.part() == part) {
                    Vec3 hit = volume.raycast(eye, end);
                    if (hit != null && hit.m_82557_(eye) < distance) { best = hit; distance = hit.m_82557_(eye); }
                }
            }
        }
        return best;
    }

    private static void sync(ServerPlayer player, Vec3 contact) {
        HuntNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new HuntNetwork.CarvePoint(player.m_19879_(), contact.f_82479_, contact.f_82480_, contact.f_82481_));
    }

    public static boolean hasSession(Entity entity) {
        // Linear scan over all sessions; CorpseLifecycle uses it to hold off fading while anyone
        // is still carving.
        return ACTIVE.values().stream().anyMatch(session -> session.corpse.entity() == entity);
    }
    public static boolean finishing(ServerPlayer player, Entity entity) {
        Session session = ACTIVE.get(player.m_20148_());
        return session != null && session.corpse.entity() == entity;
    }
    public static boolean permitted(ServerPlayer player, Entity entity) {
        // Non-corpse entities are always allowed. A player finishing a carve on this corpse needs
        // only canFinish, so a deadline that passes mid-carve does not block them.
        return !(entity instanceof CorpseBody body) || (finishing(player, entity)
                ? body.corpseLifecycle().canFinish() : body.corpseLifecycle().canInteract());
    }
    public static boolean active(ServerPlayer player) { return ACTIVE.containsKey(player.m_20148_()); }

    public static void cancel(ServerPlayer player) {
        if (ACTIVE.remove(player.m_20148_()) != null) player.m_21195_(Mhr.CARVING.get());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Session session = ACTIVE.get(player.m_20148_());
        if (session == null) {
            // Removes a leftover carving effect when there is no session, such as after a server
            // restart.
            if (player.m_21023_(Mhr.CARVING.get())) player.m_21195_(Mhr.CARVING.get());
            return;
        }
        // Elapsed time comes from the player's own tick count, so the session does not depend on
        // the world clock.
        int elapsed = player.f_19797_ - session.start;
        if (elapsed % 10 == 0) sync(player, session.contact);
        // The stack test compares object identity, so any replacement of the held stack cancels.
        // Squared drift above 0.035 (about 0.19 blocks) counts as moving.
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_()
                || CommonEvents.disabled(player) || !player.m_20096_()
                || player.m_21205_() != session.weapon
                || player.m_150109_().f_35977_ != session.slot
                || player.m_20182_().m_82557_(session.origin) > 0.035
                || session.corpse.entity().m_213877_()
                || session.corpse.entity().m_9236_() != player.m_9236_()
                || !session.corpse.canCarve(player)) {
            cancel(player); message(player, "message.mhr.carve_interrupted"); return;
        }
        // Finishes when elapsed reaches 63, the 64th tick counting from elapsed 0. Claiming
        // happens before removal, and a refused claim ends the session without the done message.
        if (elapsed >= DURATION - 1) {
            boolean awarded = session.corpse.claimCarve(player);
            ACTIVE.remove(player.m_20148_());
            player.m_21195_(Mhr.CARVING.get());
            if (awarded) {
                player.m_5661_(Component.m_237110_(
                        "message.mhr.carve_done", session.corpse.remainingCarves(player)), true);
            }
        } else if (elapsed % 4 == 0) {
            // Progress shows every 4 ticks as a whole percent: elapsed 32 shows 50.
            player.m_5661_(Component.m_237110_(
                    "message.mhr.carving", elapsed * 100 / DURATION), true);
        }
    }

    @SubscribeEvent public static void hurt(LivingHurtEvent e) {
        // Any positive damage cancels, before armour or other reductions are known; cancel sends
        // no interrupted message.
        if (e.getAmount() > 0 && e.getEntity() instanceof ServerPlayer player) cancel(player);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) cancel(player);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) cancel(player);
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { ACTIVE.clear(); }
    public static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
