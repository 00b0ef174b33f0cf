package dev.mhr.hunting;

/** Entity whose corpse is governed by a {@link CorpseLifecycle}. */
public interface CorpseBody {
    /**
     * Carving uses this to refuse starting on a corpse that can no longer be interacted with.
     */
    CorpseLifecycle corpseLifecycle();
}
