/*
 * Tracks a corpse's claim window and fade-out on the server. Once the owner ticks it with terminal
 * set, a 6000-tick deadline starts; the fade begins when the deadline passes or 40 ticks after all
 * carves are claimed, but never while a carve session targets the entity. The fade start tick
 * lives in a synced long, with -1 meaning not fading; clients read it for alpha, and the server
 * removes the entity 60 ticks later.
 */
package dev.mhr.hunting;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

/** Server-timed claim/fade state for a corpse. */
public final class CorpseLifecycle {
    public static final int FADE_TICKS = 60;
    public static final int CLAIMED_DELAY = 40;
    private final Entity entity;
    private final EntityDataAccessor<Long> fade;
    /**
     * Both are world-time ticks; -1 means not started, or not yet all claimed.
     */
    private long deadline = -1, completedAt = -1;

    public CorpseLifecycle(Entity entity, EntityDataAccessor<Long> fade) {
        this.entity = entity;
        this.fade = fade;
    }

    public void begin() {
        // Only the first call sets the deadline, so repeated ticks do not push it back.
        if (!entity.m_9236_().f_46443_ && deadline < 0) deadline = now() + 6_000;
    }

    public void beginFromElapsed(int elapsedTicks) {
        if (!entity.m_9236_().f_46443_ && deadline < 0) {
            // Restores a deadline from ticks already spent: 1000 elapsed gives 5000 left, and more
            // than 6000 gives a deadline of now, which has already expired.
            deadline = now() + Math.max(0, 6_000 - Math.max(0, elapsedTicks));
        }
    }

    private long now() { return entity.m_9236_().m_46467_(); }

    public boolean fading() { return entity.m_20088_().m_135370_(fade) >= 0; }
    /**
     * Before begin runs, a negative deadline means the corpse can be used with no time limit.
     */
    public boolean canInteract() { return !entity.m_213877_() && !fading() && (deadline < 0 || now() < deadline); }

    /** Like {@link #canInteract()} but ignores the deadline, so a running carve can finish. */
    public boolean canFinish() {
        return !entity.m_213877_() && !fading();
    }

    public float alpha(float partial) {
        long start = entity.m_20088_().m_135370_(fade);
        // Fades linearly over 60 ticks: with the fade starting at tick 100, tick 130 and partial
        // 0.5 give 1 - 30.5/60, about 0.49.
        return start < 0 ? 1f : Math.max(0f, 1f - (now() - start + partial) / FADE_TICKS);
    }

    /** Runs the claim deadline and the fade once {@code terminal} is set. */
    public void tick(boolean terminal, boolean allClaimed) {
        if (entity.m_9236_().f_46443_ || !terminal) return;
        begin();
        if (fading()) {
            if (now() - entity.m_20088_().m_135370_(fade) >= FADE_TICKS) entity.m_146870_();
            return;
        }
        // Records only the first tick all carves were claimed, so the 40-tick delay is not reset.
        if (allClaimed && completedAt < 0) completedAt = now();
        // A running carve session postpones the fade past both the deadline and the claimed delay.
        if ((now() >= deadline || completedAt >= 0 && now() - completedAt >= CLAIMED_DELAY)
                && !Carving.hasSession(entity)) {
            entity.m_20088_().m_135381_(fade, now());
            entity.m_20153_();
        }
    }

    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Deadline", deadline);
        tag.m_128356_("Completed", completedAt);
        tag.m_128356_("Fade", entity.m_20088_().m_135370_(fade));
        root.m_128365_("MhrCorpse", tag);
    }

    public void load(CompoundTag root) {
        // Without the saved tag the current deadline, completion time and fade value are kept.
        if (!root.m_128441_("MhrCorpse")) return;
        CompoundTag tag = root.m_128469_("MhrCorpse");
        deadline = tag.m_128454_("Deadline");
        completedAt = tag.m_128454_("Completed");
        entity.m_20088_().m_135381_(fade, tag.m_128454_("Fade"));
    }
}
