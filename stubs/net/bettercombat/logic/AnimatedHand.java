// Stand-in for the host's net.bettercombat.logic.AnimatedHand.
package net.bettercombat.logic;

public class AnimatedHand {
}
