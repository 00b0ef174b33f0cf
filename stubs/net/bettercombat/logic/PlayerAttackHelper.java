// Stand-in for the host's net.bettercombat.logic.PlayerAttackHelper.
package net.bettercombat.logic;

public class PlayerAttackHelper {
}
