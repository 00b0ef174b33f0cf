/*
 * Serves summoning arrivals by binding each lure request to one Valstrax assault entity, reporting
 * its state and aborting it. begin prefers an entity already bound to the request, then an idle
 * nearby one, and only then spawns a new one; progress and cancel later find that entity through
 * the request's actor id and act only while it is still bound to the same request id.
 */
package dev.mhr.creature.valstrax.assault;

import dev.mhr.MhrConfig;
import dev.mhr.creature.valstrax.summoning.ValstraxArrivalBackend;
import dev.mhr.creature.valstrax.summoning.ValstraxLureRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ValstraxAssaultBackend implements ValstraxArrivalBackend {
    @Override public boolean ready() { return ValstraxAssault.ENTITY.isPresent(); }

    @Override public Optional<UUID> begin(ServerLevel level, ValstraxLureRequest request,
                                          LivingEntity target) {
        List<ValstraxAssaultEntity> nearby = level.m_45976_(ValstraxAssaultEntity.class,
                target.m_20191_().m_82400_(112.0));
        // A repeated begin for the same request returns the entity already serving it instead of
        // binding another.
        for (ValstraxAssaultEntity existing : nearby) {
            if (request.id.equals(existing.requestId())) return Optional.of(existing.m_20148_());
        }
        // Otherwise an idle nearby entity is rebound, passing false here where a new entity below
        // passes true.
        for (ValstraxAssaultEntity reusable : nearby) {
            if (reusable.available() && reusable.beginArrival(request, target, false)) {
                return Optional.of(reusable.m_20148_());
            }
        }
        // The UUID is derived only from the request id, so a retry produces the same id; if the
        // level already holds something with that id, begin gives up rather than make a duplicate.
        UUID id = UUID.nameUUIDFromBytes(("mhr:valstrax:" + request.id)
                .getBytes(StandardCharsets.UTF_8));
        if (level.m_8791_(id) != null) return Optional.empty();
        ValstraxAssaultEntity assault = ValstraxAssault.ENTITY.get().m_20615_(level);
        if (assault == null) return Optional.empty();
        assault.m_20084_(id);
        assault.m_146884_(target.m_20182_());
        // Config health is applied before the next line, which reads the entity's value back.
        MhrConfig.applyHealth(assault);
        assault.m_21153_(assault.m_21233_());
        if (!assault.beginArrival(request, target, true)) return Optional.empty();
        // The new id is returned only if adding the entity to the level succeeds.
        return level.m_7967_(assault) ? Optional.of(id) : Optional.empty();
    }

    @Override public Progress progress(ServerLevel level, ValstraxLureRequest request) {
        if (!(level.m_8791_(request.actor()) instanceof ValstraxAssaultEntity assault)
                || !request.id.equals(assault.requestId()) || !assault.m_6084_()) {
            return Progress.FAILED;
        }
        // An entity that became available again without completing its impact was released, which
        // counts as failure; otherwise it is still active.
        return assault.impactCompleted() ? Progress.IMPACT_COMPLETED
                : assault.available() ? Progress.FAILED : Progress.ACTIVE;
    }

    @Override public void cancel(ServerLevel level, ValstraxLureRequest request) {
        // Aborts only an entity still bound to this request, leaving a reused one alone, and not
        // one already diving, whose assault carries on even if the target is lost.
        if (request.actor() != null
                && level.m_8791_(request.actor()) instanceof ValstraxAssaultEntity assault
                && request.id.equals(assault.requestId())
                && assault.stage() != ValstraxAssaultEntity.Stage.DIVE) {
            assault.abortAssault();
        }
    }
}
