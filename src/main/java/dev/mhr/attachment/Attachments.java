/*
 * Keeps, per server, a map from each subject's UUID to the link that binds it to one slot of a
 * host, and controls how those links are created and ended. attach checks entity state, the host's
 * profile, size limits, grab immunity and slot conflicts, then registers the link and calls the
 * slot's binding; any failure after registration goes through releaseLink so the binding's detach
 * still runs. The query methods read the same map, and the event handlers release links on tick
 * invalidation, death, unload, logout, dimension change, teleport and server stop. Because the map
 * is keyed by subject, a subject holds at most one link.
 */
package dev.mhr.attachment;

import com.mojang.logging.LogUtils;

import dev.mhr.combat.MonsterCombatant;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side registry of slot attachments between a host entity and its subjects.
 */
@Mod.EventBusSubscriber(modid = "mhr")
public final class Attachments {
    /**
     * Only ATTACHED leaves a link registered; every other result is returned either before the
     * link is stored or after releaseLink has removed it again.
     */
    public enum Result { ATTACHED, UNAVAILABLE, INVALID, IMMUNE, BUSY, DENIED, FAILED }
    /**
     * Passed to the binding's detach so it can decide how to leave the subject, for example
     * whether to reposition it.
     */
    public enum Release { DISMOUNT, INVALIDATED, DEATH, UNLOAD, TELEPORT, DIMENSION_CHANGE, LOGOUT, SERVER_STOP, FAILED }
    public record Occupancy(UUID subject, String slot, AttachmentSlot.Role role, AttachmentSlot.Control control) {}
    private record Link(LivingEntity host, LivingEntity subject, AttachmentSlot slot, AttachmentProfile.Binding binding) {}
    /**
     * Keyed by server identity so each server instance has its own table; the inner LinkedHashMap
     * keeps registration order, so controller's findFirst returns the earliest matching link.
     */
    private static final Map<MinecraftServer, Map<UUID, Link>> SERVERS = new IdentityHashMap<>();

    public static Result attach(LivingEntity host, String slotId, LivingEntity subject) {
        // State checks run before any profile lookup, so self-attachment, a subject in another
        // level, or either entity failing m_6084_, m_213877_ or m_5833_ gives INVALID.
        if (host.m_9236_().f_46443_ || host.m_20194_() == null || !host.m_20194_().m_18695_()
            || host == subject || host.m_9236_() != subject.m_9236_() || !host.m_6084_() || !subject.m_6084_()
            || host.m_213877_() || subject.m_213877_() || subject.m_5833_() || host.m_5833_())
            return Result.INVALID;
        if (!(host instanceof AttachmentProfile.Provider provider)) return Result.UNAVAILABLE;
        AttachmentProfile profile = provider.attachmentProfile();
        AttachmentSlot slot = profile.slot(slotId).orElse(null);
        AttachmentProfile.Binding binding = profile.binding(slotId).orElse(null);
        if (slot == null || binding == null) return Result.UNAVAILABLE;
        // Either dimension over the limit denies; e.g. with a slot limit of 2f wide, a subject
        // whose m_20205_ is 2.5 is DENIED whatever its m_20206_.
        if (subject.m_20205_() > slot.maxWidth() || subject.m_20206_() > slot.maxHeight()) return Result.DENIED;
        // A MonsterCombatant subject can only be grabbed by a MonsterCombatant host and only if
        // the subject is a Provider whose allowsGrabFrom accepts this host; other subjects skip
        // this check.
        if (slot.role() == AttachmentSlot.Role.GRAB && subject instanceof MonsterCombatant)
            if (!(host instanceof MonsterCombatant) || !(subject instanceof AttachmentProfile.Provider target) || !target.allowsGrabFrom(host))
                return Result.IMMUNE;
        // The server table is created here even if a later check rejects the attachment.
        Map<UUID, Link> links = SERVERS.computeIfAbsent(host.m_20194_(), ignored -> new LinkedHashMap<>());
        // Since && binds tighter than ||, the last clause is BUSY when the subject already hosts a
        // link, or when this host holds a link whose slot conflicts with the new one.
        if (subject.m_20159_() || subject.m_20160_() || host.m_20159_() || links.containsKey(subject.m_20148_())
            || links.containsKey(host.m_20148_()) || links.values().stream().anyMatch(link -> link.host == subject
                || link.host == host && slot.conflicts(link.slot)))
            return Result.BUSY;
        // A controlling slot requires every current passenger of the host to be one of its own attachments.
        if (slot.control() != AttachmentSlot.Control.NONE && host.m_20197_().stream().anyMatch(passenger -> {
            Link current = links.get(passenger.m_20148_());
            return current == null || current.host != host;
        })) return Result.BUSY;
        // A binding must give a pose at partial 0; a binding with no pose is denied before
        // anything is stored.
        if (!binding.canAttach(host, subject) || binding.pose(host, 0f).isEmpty()) return Result.DENIED;
        Link link = new Link(host, subject, slot, binding);
        // Stored before binding.attach runs, so the event handlers below and any code reading this
        // map during attach already find the link.
        links.put(subject.m_20148_(), link);
        try {
            // Success needs attach to return true, the same link still mapped (not released during
            // attach), attached to confirm it, and a grabbed subject not m_20159_; a thrown
            // exception is logged and treated like any other failure.
            if (binding.attach(host, subject) && links.get(subject.m_20148_()) == link && binding.attached(host, subject)
                && !(slot.role() == AttachmentSlot.Role.GRAB && subject.m_20159_())) return Result.ATTACHED;
        } catch (RuntimeException ex) { LogUtils.getLogger().warn("Attachment failed: {}", slotId, ex); }
        // releaseLink only detaches a link that is still mapped, so one already released during
        // attach is not detached twice.
        releaseLink(links, link, Release.FAILED);
        return Result.FAILED;
    }

    /**
     * Returns one entry per link hosted by this entity, in registration order, and an empty list
     * when f_46443_ is set.
     */
    public static List<Occupancy> occupants(LivingEntity host) {
        if (host.m_9236_().f_46443_) return List.of();
        return links(host).values().stream().filter(link -> link.host == host)
            .map(link -> new Occupancy(link.subject.m_20148_(), link.slot.id(), link.slot.role(), link.slot.control())).toList();
    }

    /**
     * Returns the subject of the first valid link on this host whose slot has the given control;
     * NONE always yields null.
     */
    public static LivingEntity controller(LivingEntity host, AttachmentSlot.Control control) {
        if (host.m_9236_().f_46443_ || control == AttachmentSlot.Control.NONE) return null;
        return links(host).values().stream().filter(link -> link.host == host && link.slot.control() == control && valid(link))
            .map(Link::subject).findFirst().orElse(null);
    }

    public static boolean owns(LivingEntity host, Entity subject, AttachmentSlot.Control control) {
        return subject != null && controller(host, control) == subject;
    }

    /**
     * Releases only the entity's link as a subject; links it hosts are left alone, whereas clear
     * handles both sides.
     */
    public static void release(LivingEntity subject, Release reason) {
        if (subject.m_9236_().f_46443_) return;
        Map<UUID, Link> links = links(subject);
        Link link = links.get(subject.m_20148_());
        if (link != null) releaseLink(links, link, reason);
    }

    /**
     * Iterates a copy of the values because releaseLink removes entries from the same map.
     */
    public static void clear(Entity entity, Release reason) {
        if (entity.m_9236_().f_46443_ || entity.m_20194_() == null) return;
        Map<UUID, Link> links = SERVERS.get(entity.m_20194_());
        if (links == null) return;
        for (Link link : List.copyOf(links.values()))
            if (link.host == entity || link.subject == entity) releaseLink(links, link, reason);
    }

    /**
     * Returns an empty map when the server has no table; release only passes it on after get finds
     * a link, so that empty map is never written.
     */
    private static Map<UUID, Link> links(LivingEntity entity) {
        return SERVERS.getOrDefault(entity.m_20194_(), Collections.emptyMap());
    }
    /**
     * Checked for every link at each tick end; any failed condition releases the link with
     * INVALIDATED.
     */
    private static boolean valid(Link link) {
        return link.host.m_6084_() && link.subject.m_6084_() && !link.host.m_213877_() && !link.subject.m_213877_()
            && !link.subject.m_5833_() && link.host.m_9236_() == link.subject.m_9236_()
            && link.binding.active(link.host, link.subject)
            && !(link.slot.role() == AttachmentSlot.Role.GRAB && link.subject.m_20159_());
    }
    private static void releaseLink(Map<UUID, Link> links, Link link, Release reason) {
        // remove(key, value) only removes this exact link, so a repeated release is a no-op and a
        // newer link for the same subject is not touched.
        if (!links.remove(link.subject.m_20148_(), link)) return;
        try { link.binding.detach(link.host, link.subject, reason); }
        catch (RuntimeException ex) {
            LogUtils.getLogger().warn("Attachment cleanup failed: {}", link.slot.id(), ex);
            // Fallback when detach throws: if the subject's m_20202_ is still the host, m_8127_ is
            // called directly.
            if (link.subject.m_20202_() == link.host) link.subject.m_8127_();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase is handled, so each link is validated once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        Map<UUID, Link> links = SERVERS.get(e.getServer());
        if (links == null) return;
        for (Link link : List.copyOf(links.values()))
            if (!valid(link)) releaseLink(links, link, Release.INVALIDATED);
    }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent e) { clear(e.getEntity(), Release.DEATH); }
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent e) { clear(e.getEntity(), Release.UNLOAD); }
    /**
     * Cancels any mounting by a subject held in a GRAB slot, so a grabbed entity cannot ride
     * something else while held.
     */
    @SubscribeEvent public static void mount(EntityMountEvent e) {
        if (!e.isMounting() || e.getEntityMounting().m_9236_().f_46443_
            || !(e.getEntityMounting() instanceof LivingEntity subject)) return;
        Link link = links(subject).get(subject.m_20148_());
        if (link != null && link.slot.role() == AttachmentSlot.Role.GRAB) e.setCanceled(true);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clear(e.getEntity(), Release.LOGOUT); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clear(e.getEntity(), Release.DIMENSION_CHANGE); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void teleport(EntityTeleportEvent e) { clear(e.getEntity(), Release.TELEPORT); }
    /**
     * Releases every remaining link with SERVER_STOP, then drops the server's table so the
     * identity map no longer refers to that server.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) {
        Map<UUID, Link> links = SERVERS.get(e.getServer());
        if (links != null) for (Link link : List.copyOf(links.values())) releaseLink(links, link, Release.SERVER_STOP);
        SERVERS.remove(e.getServer());
    }
    private Attachments() {}
}
