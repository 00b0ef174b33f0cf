package host;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.felyne.FelyneEntity;
import dev.mhr.creature.felyne.FelyneGadget;
import dev.mhr.creature.felyne.FelyneSkill;
import dev.mhr.entity.KhezuEntity;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FelyneTest {
    private static final AABB AROUND = new AABB(-50, 0, -50, 50, 200, 50);

    @BeforeEach
    void reset() {
        Started.reset();
    }

    /** A Felyne two blocks south, tamed with fish as a player does: each fish tames it one time in three. */
    private static FelyneEntity tamed() {
        Started.run("/summon mhr:felyne 0 64 2", "/give minecraft:cod 64");
        FelyneEntity cat = Started.only(FelyneEntity.class);
        for (int i = 0; i < 64 && !cat.m_21824_(); i++) Started.run("/interact @e[type=mhr:felyne,limit=1]");
        return cat;
    }

    @Test
    void fishTamesAFelyneAndMatatabiBoostsIt() {
        FelyneEntity cat = tamed();
        assertTrue(cat.m_21830_(Started.HOST.player));
        String out = Started.run("/give mhr:felyne/matatabi", "/interact @e[type=mhr:felyne,limit=1]");
        assertTrue(cat.m_21023_(MobEffects.f_19600_), out);
        assertTrue(cat.supportBoosted());
        out = Started.run("/give mhr:felyne/matatabi", "/interact @e[type=mhr:felyne,limit=1]", "/show @p");
        assertTrue(out.contains("message.mhr.felyne.matatabi_wait") && out.contains("1 felyne/matatabi"), out);
    }

    @Test
    void theHerbFromTheMenuHealsThePlayer() {
        FelyneEntity cat = tamed();
        Started.onServer(() -> {
            Started.HOST.player.m_21153_(10);
            return null;
        });
        // The menu opens on a right-click; role 0's first skill is the herb, cast by hand with automatic skills off.
        String out = Started.run("/interact @e[type=mhr:felyne,limit=1]", "/button 0", "/button 42", "/tick 20", "/button 20", "/tick 200");
        assertTrue(Started.HOST.level.m_45976_(FelyneGadget.class, AROUND).stream().anyMatch(g -> g.kind() == FelyneSkill.HERB), out);
        // Once grown, the herb heals 1 every 2 seconds.
        assertTrue(Started.HOST.player.m_21223_() >= 12, out);
        assertTrue(cat.cooldown(FelyneSkill.HERB) > 0);
    }

    @Test
    void aTamedFelyneAttacksTheTargetChosenInItsMenu() {
        FelyneEntity cat = tamed();
        Started.run("/summon minecraft:zombie 0 64 3");
        Zombie zombie = Started.only(Zombie.class);
        // Automatic combat off: the cat fights only the enemy picked in the menu (button 50) and set on (button 12).
        String out = Started.run("/interact @e[type=mhr:felyne,limit=1]", "/button 42", "/button 50", "/button 12", "/tick 40");
        assertTrue(zombie.m_21223_() < 20, out);
        assertSame(cat, zombie.m_21188_());
    }

    @Test
    void aPlayersMineHurtsAKhezu() {
        String out = Started.run("/give mhr:felyne/tool_mine", "/useon 0 63 5", "/summon mhr:khezu 0 64 7", "/tick 10",
                "/show @e[type=mhr:khezu,limit=1]");
        KhezuEntity khezu = Started.only(KhezuEntity.class);
        assertTrue(khezu.m_21223_() < khezu.m_21233_(), out);
    }
}
