/*
 * Holds pure checks with no state: whether an entity may be lured, and whether a new lure clashes
 * with an existing one.
 */
package dev.mhr.creature.valstrax.summoning;

public final class ValstraxLurePolicy {
    private ValstraxLurePolicy() {}

    public static boolean allows(boolean living, boolean alive, boolean spectator, boolean creative,
                                 boolean ownerPresent, boolean sameDimension, boolean targetPlayer,
                                 boolean samePlayer, boolean serverPvp, boolean playerCanHarmPlayer) {
        if (!living || !alive || spectator || creative || !ownerPresent || !sameDimension) return false;
        // Targets that are not players need only the checks above. A player target must also be a
        // different player, the server must have PvP on, and the owner must be allowed to harm
        // that player.
        if (!targetPlayer) return true;
        return !samePlayer && serverPvp && playerCanHarmPlayer;
    }

    /**
     * Compares squared distances so no square root is needed. With a separation of 8, a squared
     * distance of 63 clashes and 64 does not. NaN, infinite or negative distances, and a
     * separation of zero or less, throw.
     */
    public static boolean conflicts(boolean sameOwner, boolean sameTarget, double distanceSquared, double separation) {
        if (!Double.isFinite(distanceSquared) || distanceSquared < 0 || separation <= 0) {
            throw new IllegalArgumentException("Invalid summon range");
        }
        return sameOwner || sameTarget || distanceSquared < separation * separation;
    }
}
