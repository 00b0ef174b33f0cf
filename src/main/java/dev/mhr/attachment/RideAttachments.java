/*
 * Builds the attachment profile for a ride-controlled host from six slots, giving a binding only
 * to the wyvern_rider slot. That binding mounts a ServerPlayer through m_20329_, records where the
 * player stood, and on detach, for ordinary releases, moves the player to a spot found by
 * SafeDismount. mount, rider and owns wrap Attachments for this slot and its WYVERN control.
 * dismount ends the wyvern link through Attachments and directly unmounts passengers that have no
 * link.
 */
package dev.mhr.attachment;

import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideTransfer;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Profile mapping ride lifecycle onto the active wyvern mount slot.
 */
public final class RideAttachments {
    public static final String WYVERN = "wyvern_rider";
    /**
     * Shared by every profile built here; the binding map below has an entry only for WYVERN.
     */
    public static final List<AttachmentSlot> SLOTS = List.of(
        new AttachmentSlot(WYVERN, AttachmentSlot.Role.WYVERN_RIDING, AttachmentSlot.Control.WYVERN, "back_driver", 1f, 3f),
        new AttachmentSlot("transport_driver", AttachmentSlot.Role.TRANSPORT, AttachmentSlot.Control.VEHICLE, "back_driver", 1f, 3f),
        new AttachmentSlot("transport_passenger", AttachmentSlot.Role.TRANSPORT, AttachmentSlot.Control.NONE, "", 1f, 3f),
        new AttachmentSlot("mouth", AttachmentSlot.Role.GRAB, AttachmentSlot.Control.NONE, "", 2f, 3f),
        new AttachmentSlot("left_claw", AttachmentSlot.Role.GRAB, AttachmentSlot.Control.NONE, "", 2f, 3f),
        new AttachmentSlot("right_claw", AttachmentSlot.Role.GRAB, AttachmentSlot.Control.NONE, "", 2f, 3f));

    public static AttachmentProfile profile(RideController ride) {
        return new AttachmentProfile(SLOTS, Map.of(WYVERN, new AttachmentProfile.Binding() {
            // Set in attach and read in detach as SafeDismount's fallback spot; each profile call
            // creates its own binding, so this holds per profile.
            private Vec3 departure;
            @Override public boolean canAttach(LivingEntity host, LivingEntity subject) {
                // Requires a ServerPlayer, a ready ride and m_20160_ false on the host, plus
                // either m_20280_ within 1024.0 or RideTransfer authorizing the transfer.
                return subject instanceof ServerPlayer && ride.ready() && !host.m_20160_() &&
                    (host.m_20280_(subject) <= 1024.0 || RideTransfer.authorized(host, subject));
            }
            @Override public Optional<AttachmentProfile.Pose> pose(LivingEntity host, float partial) {
                // Always present, so attach never returns DENIED for a missing pose in this slot.
                return Optional.of(new AttachmentProfile.Pose(ride.riderPosition(partial), host.m_146908_(), 0f));
            }
            @Override public boolean attach(LivingEntity host, LivingEntity subject) {
                // Recorded before mounting so it holds the pre-mount position even when m_20329_
                // fails.
                departure = subject.m_20182_();
                return subject.m_20329_(host);
            }
            @Override public boolean attached(LivingEntity host, LivingEntity subject) { return subject.m_20202_() == host; }
            // Depends on ride.controlled, so when the ride stops being controlled the next tick
            // end releases the link with INVALIDATED.
            @Override public boolean active(LivingEntity host, LivingEntity subject) { return attached(host, subject) && ride.controlled(); }
            @Override public void detach(LivingEntity host, LivingEntity subject, Attachments.Release reason) {
                // Captured before m_8127_, after which the same check would be false.
                boolean riding = subject.m_20202_() == host;
                if (riding) subject.m_8127_();
                // Repositioning happens only for DISMOUNT, INVALIDATED, DEATH and UNLOAD, and only
                // while the player is alive in the host's level; other reasons leave the player
                // where m_8127_ put it.
                if (riding && subject.m_6084_() && !subject.m_213877_() && subject.m_9236_() == host.m_9236_()
                    && reason != Attachments.Release.LOGOUT && reason != Attachments.Release.DIMENSION_CHANGE
                    && reason != Attachments.Release.TELEPORT && reason != Attachments.Release.SERVER_STOP
                    && reason != Attachments.Release.FAILED)
                    SafeDismount.find(host, subject, departure).ifPresent(at -> {
                        subject.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                        subject.m_20256_(Vec3.f_82478_);
                        subject.f_19789_ = 0f;
                    });
            }
        }));
    }
    public static boolean mount(LivingEntity host, ServerPlayer player) {
        return Attachments.attach(host, WYVERN, player) == Attachments.Result.ATTACHED;
    }
    public static LivingEntity rider(LivingEntity host) { return Attachments.controller(host, AttachmentSlot.Control.WYVERN); }
    public static boolean owns(LivingEntity host, Entity player) { return Attachments.owns(host, player, AttachmentSlot.Control.WYVERN); }
    /**
     * Passengers held in other linked slots are skipped; the wyvern link is released with DISMOUNT
     * so its binding repositions the rider, and unlinked passengers are unmounted here and placed
     * with no departure fallback.
     */
    public static void dismount(LivingEntity host) {
        List<Attachments.Occupancy> occupied = Attachments.occupants(host);
        // Iterates a copy because releasing or unmounting changes the host's passenger list.
        for (Entity passenger : List.copyOf(host.m_20197_())) {
            Optional<Attachments.Occupancy> seat = occupied.stream().filter(o -> o.subject().equals(passenger.m_20148_())).findFirst();
            if (seat.isPresent() && seat.get().role() != AttachmentSlot.Role.WYVERN_RIDING) continue;
            if (passenger instanceof LivingEntity living && seat.isPresent()) {
                Attachments.release(living, Attachments.Release.DISMOUNT);
                continue;
            }
            passenger.m_8127_();
            if (passenger instanceof LivingEntity living && living.m_6084_())
                SafeDismount.find(host, living, null).ifPresent(at -> {
                    living.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                    living.m_20256_(Vec3.f_82478_);
                    living.f_19789_ = 0f;
                });
        }
    }
    private RideAttachments() {}
}
