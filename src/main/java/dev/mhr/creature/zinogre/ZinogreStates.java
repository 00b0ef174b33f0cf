/*
 * Runs the powered timer and the discharge that ends it. chargeChanged arms 2400 ticks while the
 * host is powered, and tick counts that down and calls discharge at zero. discharge clears the
 * charge and starts the discharge action right away when the host is controlled naturally or by
 * script, grounded, and not in an airborne action. Otherwise the discharge is left pending until
 * tick sees a safe moment during locomotion or recovery. remaining, pending and restore carry this
 * state across saves.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.entity.ai.MonsterControlArbiter;

final class ZinogreStates {
    private final ZinogreEntity host;
    private int powerTicks;
    private boolean dischargePending;

    ZinogreStates(ZinogreEntity host) {
        this.host = host;
    }

    void chargeChanged() {
        powerTicks = host.powered() ? 2400 : 0;
        if (host.powered()) {
            dischargePending = false;
        }
    }

    void discharge() {
        host.setCharge(0);
        dischargePending = true;
        // An airborne action defers the discharge; tick retries it once the host is grounded and
        // moving or recovering.
        if (safe() && !ZinogrePoses.airborne(host.action())) {
            startDischarge();
        }
    }

    void tick() {
        // The pre-decrement means discharge fires on the tick the counter reaches 0, that is 2400
        // ticks after arming.
        if (host.powered() && --powerTicks <= 0) discharge();
        if (dischargePending && safe() && (host.locomotion() || host.recovering())) {
            startDischarge();
        }
    }

    private boolean safe() {
        MonsterControlArbiter.Owner owner = host.controlOwner();
        return (owner == MonsterControlArbiter.Owner.NATURAL || owner == MonsterControlArbiter.Owner.SCRIPT)
            && (host.m_20096_() || host.supportedGround());
    }

    private void startDischarge() {
        dischargePending = false;
        host.cancelMovement();
        host.startAction("discharge");
    }

    int remaining() {
        return powerTicks;
    }

    boolean pending() {
        return dischargePending;
    }

    void restore(int remaining, boolean pending) {
        // Saved values are clamped to 0..2400, so 5000 becomes 2400 and -3 becomes 0; an unpowered
        // host always gets 0.
        powerTicks = host.powered() ? Math.max(0, Math.min(2400, remaining)) : 0;
        // A powered host with no time left is treated as already discharged, so its charge is
        // cleared and the discharge is queued.
        dischargePending = pending || host.powered() && powerTicks == 0;
        if (host.powered() && powerTicks == 0) {
            host.setCharge(0);
        }
    }
}
