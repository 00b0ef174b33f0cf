package host;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.combat.Blights;
import dev.mhr.creature.zinogre.ZinogreEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ZinogreTest {
    @BeforeEach
    void reset() {
        Started.reset();
        TigrexTest.standPlayer();
    }

    @AfterEach
    void settle() {
        new TigrexTest().settle();
    }

    @Test
    void itsThunderBallHurtsThePlayerWithThunderblight() {
        Started.run("/summon mhr:zinogre 0 64 12", "/zinogre action @e[type=mhr:zinogre,limit=1] thunder_ball");
        ZinogreEntity zinogre = Started.HOST.level.m_45976_(ZinogreEntity.class, new AABB(-50, 0, -50, 50, 200, 50)).get(0);
        for (int tick = 0; tick < 100 && Started.HOST.player.m_21223_() >= Started.HOST.player.m_21233_(); tick++) Started.run("/tick");
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_());
        assertSame(zinogre, Started.HOST.player.m_21188_());
        assertTrue(Blights.has(Started.HOST.player, Blights.Type.THUNDER));
    }
}
