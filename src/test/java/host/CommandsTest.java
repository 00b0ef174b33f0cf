package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void modCommandAnswersThroughTheDispatcher() {
        String out = Started.run("/summon mhr:khezu 300 64 300", "/mhr action @e[type=mhr:khezu,sort=nearest,limit=1] roar");
        assertTrue(out.contains("command.mhr.action"), out);
    }
}
