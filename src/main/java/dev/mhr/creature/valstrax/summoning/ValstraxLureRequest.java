/*
 * Holds one lure's fixed clock and the stage it has reached. commit moves it from MARKED to
 * ARRIVING with an actor, finish moves ARRIVING to COMPLETE, and cancel ends any stage that is not
 * yet terminal. decide turns one tick's observations into the step the caller should take next.
 */
package dev.mhr.creature.valstrax.summoning;

import java.util.Objects;
import java.util.UUID;

public final class ValstraxLureRequest {
    public final UUID id;
    public final UUID owner;
    public final UUID target;
    public final boolean refundable;
    public final long createdAt;
    public final long readyAt;
    public final long expiresAt;
    private Stage stage;
    private UUID actor;

    public enum Stage { MARKED, ARRIVING, COMPLETE, CANCELLED }
    public enum Decision { WAIT, BEGIN_ARRIVAL, FINISH, CANCEL }

    /**
     * The clock must satisfy 0 ≤ createdAt ≤ readyAt < expiresAt: (100, 100, 101) passes, (100,
     * 200, 200) throws. ARRIVING and COMPLETE require an actor, so data loaded from disk can never
     * hold an arrival without one.
     */
    public ValstraxLureRequest(UUID id, UUID owner, UUID target, boolean refundable,
                               long createdAt, long readyAt, long expiresAt,
                               Stage stage, UUID actor) {
        this.id = Objects.requireNonNull(id);
        this.owner = Objects.requireNonNull(owner);
        this.target = Objects.requireNonNull(target);
        this.refundable = refundable;
        if (createdAt < 0 || readyAt < createdAt || expiresAt <= readyAt) {
            throw new IllegalArgumentException("Invalid lure clock");
        }
        this.createdAt = createdAt;
        this.readyAt = readyAt;
        this.expiresAt = expiresAt;
        this.stage = Objects.requireNonNull(stage);
        if ((stage == Stage.ARRIVING || stage == Stage.COMPLETE) && actor == null) {
            throw new IllegalArgumentException("Committed lure has no actor");
        }
        this.actor = actor;
    }

    public Stage stage() { return stage; }
    public UUID actor() { return actor; }
    public boolean terminal() { return stage == Stage.COMPLETE || stage == Stage.CANCELLED; }

    /**
     * Checks run in a fixed order. An impact that has already completed finishes the lure even
     * after expiry or with an invalid target, so a landed arrival is never cancelled. A clock
     * running before createdAt also cancels. For example, with created 100, ready 160 and expires
     * 400, a MARKED lure waits at tick 150, begins arrival at 160 and cancels at 400.
     */
    public Decision decide(long now, boolean targetValid, boolean actorValid, boolean impactCompleted) {
        if (terminal()) return Decision.WAIT;
        if (stage == Stage.ARRIVING && impactCompleted) return Decision.FINISH;
        if (now < createdAt || now >= expiresAt || !targetValid) return Decision.CANCEL;
        if (stage == Stage.ARRIVING) return actorValid ? Decision.WAIT : Decision.CANCEL;
        return now >= readyAt ? Decision.BEGIN_ARRIVAL : Decision.WAIT;
    }

    public void commit(UUID actor) {
        if (stage != Stage.MARKED) throw new IllegalStateException("Lure already committed");
        this.actor = Objects.requireNonNull(actor);
        this.stage = Stage.ARRIVING;
    }

    public void finish() {
        if (stage != Stage.ARRIVING) throw new IllegalStateException("No arrival to complete");
        stage = Stage.COMPLETE;
    }

    /**
     * Returns whether the stage actually changed, so the caller can tell a new cancellation from
     * one that was already terminal.
     */
    public boolean cancel() {
        if (terminal()) return false;
        stage = Stage.CANCELLED;
        return true;
    }
}
