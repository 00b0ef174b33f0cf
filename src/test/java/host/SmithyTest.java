package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.mhr.armor.HunterArmor;
import dev.mhr.smithy.SmithyMenu;
import dev.mhr.smithy.SmithyNetwork;
import dev.mhr.smithy.SmithyRecipe;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The smithy's forge and upgrade, asked for as the smithy screen asks over the mod's channel. */
class SmithyTest {
    @BeforeEach
    void reset() {
        Started.reset();
        Started.onServer(() -> {
            Started.HOST.player.m_6034_(-39.5, 64, 40.5);
            return null;
        });
    }

    /** Sends one request for a recipe as the screen does, for the menu the player has open. */
    private static void request(SmithyNetwork.Operation operation, String recipe) {
        Started.onServer(() -> {
            SmithyNetwork.CHANNEL.sendToServer(new SmithyNetwork.Request(Started.HOST.player.f_36096_.f_38840_, operation, new ResourceLocation("mhr", recipe), 0));
            return null;
        });
    }

    /** Every stack of the pack as "count id stage", skipping empty slots. */
    private static List<String> pack() {
        Inventory inventory = Started.HOST.player.m_150109_();
        List<String> stacks = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) stacks.add(stack.m_41613_() + " " + stack.m_41720_() + " " + SmithyRecipe.stage(stack));
        }
        return stacks;
    }

    @Test
    void materialsGivenByHandForgeThenUpgradeDualBlades() {
        String out = Started.run("/give mhr:smithy", "/useon -40 63 43", "/give mhr:khezu_hide 6", "/give mhr:electro_sac 3", "/give mhr:iron_ore 3",
                "/give mhr:machalite_ore 2", "/give minecraft:air", "/useon -40 64 43");
        assertInstanceOf(SmithyMenu.class, Started.HOST.player.f_36096_, out);
        assertEquals(30, ((SmithyMenu) Started.HOST.player.f_36096_).recipes().size());
        // The screen's Armor tab lists the recipes of kind armor: one for each piece of the armor catalog.
        assertEquals(HunterArmor.ALL.stream().map(RegistryObject::get).collect(Collectors.toSet()),
                ((SmithyMenu) Started.HOST.player.f_36096_).recipes().stream().filter(r -> r.kind().equals("armor")).map(r -> r.weapons().get(0)).collect(Collectors.toSet()));
        // An upgrade with nothing to upgrade, and a forge of a recipe other than the selected one, leave the pack as it was.
        List<String> gathered = pack();
        request(SmithyNetwork.Operation.SELECT, "khezu_dual_blades_upgrade");
        request(SmithyNetwork.Operation.UPGRADE, "khezu_dual_blades_upgrade");
        request(SmithyNetwork.Operation.FORGE, "khezu_dual_blades");
        assertEquals(gathered, pack());
        request(SmithyNetwork.Operation.SELECT, "khezu_dual_blades");
        request(SmithyNetwork.Operation.FORGE, "khezu_dual_blades");
        request(SmithyNetwork.Operation.SELECT, "khezu_dual_blades_upgrade");
        request(SmithyNetwork.Operation.UPGRADE, "khezu_dual_blades_upgrade");
        assertEquals(List.of("1 khezu_dual_blades 1"), pack());
    }
}
