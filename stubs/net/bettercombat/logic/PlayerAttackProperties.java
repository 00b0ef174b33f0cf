// Stand-in for the host's net.bettercombat.logic.PlayerAttackProperties.
package net.bettercombat.logic;

public interface PlayerAttackProperties {
    void setComboCount(int comboCount);
}
