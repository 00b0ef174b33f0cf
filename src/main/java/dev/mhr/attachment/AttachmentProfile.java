/*
 * Holds an entity's attachment slots by id in the order given, plus optional bindings keyed by
 * slot id that decide attaching, placement and release. The constructor validates both inputs once
 * and freezes them, and lookups return empty Optionals for unknown ids.
 */
package dev.mhr.attachment;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class AttachmentProfile {
    private final Map<String, AttachmentSlot> slots;
    private final Map<String, Binding> bindings;

    /**
     * Per-slot behavior; active falls back to attached unless an implementer overrides it.
     */
    public interface Binding {
        boolean canAttach(LivingEntity host, LivingEntity subject);

        Optional<Pose> pose(LivingEntity host, float partialTick);

        boolean attach(LivingEntity host, LivingEntity subject);

        boolean attached(LivingEntity host, LivingEntity subject);

        default boolean active(LivingEntity host, LivingEntity subject) {
            return attached(host, subject);
        }

        void detach(LivingEntity host, LivingEntity subject, Attachments.Release release);
    }

    public record Pose(Vec3 position, float yaw, float pitch, float roll) {
        public Pose(Vec3 position, float yaw, float pitch) {
            this(position, yaw, pitch, 0);
        }

        /**
         * Rejects a null position and any NaN or infinite coordinate or angle; the three-argument
         * form sets roll to 0.
         */
        public Pose {
            Objects.requireNonNull(position);
            if (!Double.isFinite(position.f_82479_)
                    || !Double.isFinite(position.f_82480_)
                    || !Double.isFinite(position.f_82481_)
                    || !Float.isFinite(yaw)
                    || !Float.isFinite(pitch)
                    || !Float.isFinite(roll))
                throw new IllegalArgumentException("Non-finite attachment pose");
        }
    }

    public interface Provider {
        AttachmentProfile attachmentProfile();

        /**
         * Grabbing from any source is refused unless an implementer overrides this.
         */
        default boolean allowsGrabFrom(LivingEntity source) {
            return false;
        }
    }

    /**
     * Throws on two slots sharing an id and on any binding key that names no slot; Map.copyOf also
     * throws on null keys or values.
     */
    public AttachmentProfile(Collection<AttachmentSlot> slots, Map<String, Binding> bindings) {
        var value = new LinkedHashMap<String, AttachmentSlot>();
        for (var slot : slots)
            if (value.putIfAbsent(slot.id(), slot) != null)
                throw new IllegalArgumentException("Duplicate attachment slot: " + slot.id());
        if (!value.keySet().containsAll(bindings.keySet()))
            throw new IllegalArgumentException("Unknown bound socket");
        this.slots = Collections.unmodifiableMap(value);
        this.bindings = Map.copyOf(bindings);
    }

    /**
     * Returns an unmodifiable view in the order the slots were given.
     */
    public Collection<AttachmentSlot> slots() {
        return slots.values();
    }

    public Optional<AttachmentSlot> slot(String id) {
        return Optional.ofNullable(slots.get(id));
    }

    public Optional<Binding> binding(String id) {
        return Optional.ofNullable(bindings.get(id));
    }
}
