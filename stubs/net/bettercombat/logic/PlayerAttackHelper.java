// Stand-in for the host's net.bettercombat.logic.PlayerAttackHelper.
package net.bettercombat.logic;

import net.bettercombat.api.AttackHand;
import net.minecraft.world.entity.player.Player;

public final class PlayerAttackHelper {
    private PlayerAttackHelper() {
    }

    public static AttackHand getCurrentAttack(Player player, int comboCount) {
        // Always null, unlike the real helper.
        return null;
    }
}
