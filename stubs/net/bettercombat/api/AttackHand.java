// Stand-in for the host's net.bettercombat.api.AttackHand.
package net.bettercombat.api;

public record AttackHand(int combo, boolean isOffHand) {
}
