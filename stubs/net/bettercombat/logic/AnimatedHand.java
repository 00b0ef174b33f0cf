// Stand-in for the host's net.bettercombat.logic.AnimatedHand.
package net.bettercombat.logic;

public enum AnimatedHand { MAIN_HAND, OFF_HAND, TWO_HANDED }
