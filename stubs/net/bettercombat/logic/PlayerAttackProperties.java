// Stand-in for the host's net.bettercombat.logic.PlayerAttackProperties.
package net.bettercombat.logic;

public class PlayerAttackProperties {
}
