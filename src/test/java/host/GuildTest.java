/*
 * Exercises the guild quest menu and a monster's boss bar through host commands: a quest board and
 * a guild item are placed with /useon, menu buttons are pressed with /button, and the output
 * reports whether each press succeeded. Reward claims are checked against the player's inventory
 * and the /show listing.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.arzuros.ArzurosEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuildTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void aContractFromHinoaIsRewardedWhenItsQuarryIsSlain() {
        String out = Started.run("/give mhr:quest_board", "/useon 4 63 -2 up", "/give mhr:guild_invitation", "/useon 4 64 -2 north",
                "/summon mhr:arzuros 0 64 3", "/interact @e[type=mhr:hinoa,limit=1]", "/button 1");
        assertTrue(out.contains("Button 1 of GuildMenu: true"), out);
        ArzurosEntity quarry = Started.only(ArzurosEntity.class);
        // A single blow both credits and slays the quarry.
        Started.onServer(() -> { quarry.m_21153_(0.1F); return null; });
        // Button 1001 is pressed after the quarry dies and must succeed, with two tranq bombs
        // showing in the inventory listing.
        out = Started.run("/give minecraft:air", "/look 0 10", "/attack @e[type=mhr:arzuros,limit=1]", "/tick 20", "/button 1001", "/show @s");
        assertTrue(!quarry.m_6084_() && out.contains("Button 1001 of GuildMenu: true") && out.contains("2 tranq_bomb"), out);
    }

    @Test
    void aRewardThatDoesNotFitIsKeptUntilASlotIsFree() {
        Inventory inventory = Started.HOST.player.m_150109_();
        String out = Started.run("/give mhr:quest_board", "/useon 4 63 -2 up", "/give mhr:monster_bone_s 3", "/useon 4 64 -2 north",
                "/button 2", "/tick 3", "/button 1000", "/tick 3");
        assertTrue(out.contains("Button 1000 of GuildMenu: true"), out);
        // Sixty-four of one item in each of the 36 slots leaves no room for the reward.
        Started.onServer(() -> { for (int i = 0; i < 36; i++) inventory.m_6836_(i, new ItemStack(Items.f_42403_, 64)); return null; });
        out = Started.run("/button 1001", "/tick 3");
        // The claim fails and slot 5 keeps its 64 items, so nothing was overwritten.
        assertTrue(out.contains("Button 1001 of GuildMenu: false") && inventory.m_8020_(5).m_41613_() == 64, out);
        Started.onServer(() -> { inventory.m_6836_(5, ItemStack.f_41583_); return null; });
        out = Started.run("/button 1001", "/show @s");
        // With slot 5 emptied, the kept reward is claimed and lands there as one whetstone.
        assertTrue(out.contains("Button 1001 of GuildMenu: true") && out.contains("5: 1 whetstone"), out);
    }

    @Test
    void aMonstersBossBarFollowsItsHealthOnTheHuntersScreen() {
        String out = Started.run("/summon mhr:valstrax 0 64 -6", "/show @s");
        assertTrue(out.contains("boss bars [entity.mhr.valstrax 1.00]"), out);
        ValstraxAssaultEntity valstrax = Started.only(ValstraxAssaultEntity.class);
        Started.onServer(() -> { valstrax.m_21153_(valstrax.m_21233_() / 2); return null; });
        out = Started.run("/tick 1", "/show @s");
        // Halving health shows 0.50 on the bar after a single tick.
        assertTrue(out.contains("boss bars [entity.mhr.valstrax 0.50]"), out);
        Started.onServer(() -> { valstrax.m_146870_(); return null; });
        // No tick runs between m_146870_ and this check, yet the list is already empty.
        assertTrue(Started.run("/show @s").contains("boss bars []"));
    }
}
