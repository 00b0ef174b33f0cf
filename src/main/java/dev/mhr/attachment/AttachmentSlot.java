/*
 * Describes one attachment slot and checks its fields on construction, and conflicts tells whether
 * two slots clash.
 */
package dev.mhr.attachment;

import java.util.Objects;

public record AttachmentSlot(
        String id,
        Role role,
        Control control,
        String exclusiveGroup,
        float maxWidth,
        float maxHeight
) {
    public enum Role {WYVERN_RIDING, GRAB, TRANSPORT}

    public enum Control {NONE, WYVERN, VEHICLE}

    /**
     * Ids start with a lowercase letter followed by lowercase letters, digits or underscores, so
     * "seat_2" passes and "2seat" fails. An empty exclusiveGroup means no group.
     */
    public AttachmentSlot {
        Objects.requireNonNull(role);
        Objects.requireNonNull(control);
        if (id == null
                || !id.matches("[a-z][a-z0-9_]*")
                || exclusiveGroup == null
                || !Float.isFinite(maxWidth)
                || !Float.isFinite(maxHeight)
                || maxWidth <= 0 || maxHeight <= 0)
            throw new IllegalArgumentException("Invalid attachment slot");
        // Grab slots take no control, wyvern-riding slots require WYVERN, and transport slots
        // allow NONE or VEHICLE.
        if (role == Role.GRAB && control != Control.NONE
                || role == Role.WYVERN_RIDING && control != Control.WYVERN
                || role == Role.TRANSPORT && control == Control.WYVERN)
            throw new IllegalArgumentException("Control does not match attachment role");
    }

    /**
     * Slots clash on the same id, the same non-empty group, or both having control, so two VEHICLE
     * slots clash even in different groups.
     */
    public boolean conflicts(AttachmentSlot other) {
        return id.equals(other.id)
                || !exclusiveGroup.isEmpty() && exclusiveGroup.equals(other.exclusiveGroup)
                || control != Control.NONE && other.control != Control.NONE;
    }
}
