/*
 * Defines the contract for whatever carries out a lure's arrival: begin yields an actor id or
 * empty, progress is polled while that actor runs, and cancel or complete ends it.
 */
package dev.mhr.creature.valstrax.summoning;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public interface ValstraxArrivalBackend {
    boolean ready();

    Optional<UUID> begin(ServerLevel level, ValstraxLureRequest request, LivingEntity target);

    Progress progress(ServerLevel level, ValstraxLureRequest request);

    void cancel(ServerLevel level, ValstraxLureRequest request);

    default void complete(ServerLevel level, ValstraxLureRequest request) {}

    enum Progress { ACTIVE, IMPACT_COMPLETED, FAILED }
}
