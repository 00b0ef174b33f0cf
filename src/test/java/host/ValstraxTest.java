package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.valstrax.combat.ValstraxDragonblight;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ValstraxTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void dragonShotHurtsThePlayerWithDragonblight() {
        // Summoned facing +z, twelve blocks short of the player at the origin.
        String out = Started.run("/summon mhr:valstrax 0 64 -12", "/tick 5", "/mhr_valstrax_move dragon_shot", "/tick 25");
        assertTrue(Started.HOST.player.m_21223_() < Started.HOST.player.m_21233_(), out);
        assertTrue(Started.HOST.player.m_21023_(ValstraxDragonblight.EFFECT.get()), out);
    }
}
