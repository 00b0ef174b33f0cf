/*
 * Sends wirebug requests over WirebugNetwork.CHANNEL from the server thread, as the client would,
 * then checks the player's WirebugState and movement as the world is ticked with /tick.
 * Started.reset runs before each test, and each request carries an action constant and two zero
 * values.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.wirebug.WirebugNetwork;
import dev.mhr.wirebug.WirebugState;
import dev.mhr.wirebug.Wirebugs;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The wirebug, requested as its client sends it over the mod's channel. */
class WirebugTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    /**
     * The lambda returns null only because Started.onServer expects a callback that gives a
     * result.
     */
    private static void request(int action) {
        Started.onServer(() -> {
            WirebugNetwork.CHANNEL.sendToServer(new WirebugNetwork.Request(action, 0, 0));
            return null;
        });
    }

    @Test
    void aCastPullsThePlayerAndSpendsAStockThatRecovers() {
        // Ticking one full RECHARGE first lets every slot fill, so the stock is full before the
        // cast.
        Started.run("/tick " + WirebugState.RECHARGE);
        WirebugState state = Wirebugs.state(Started.HOST.player);
        assertEquals(state.slots(), state.available());
        Vec3 from = Started.HOST.player.m_20182_();
        request(Wirebugs.UP);
        // The stock drops by one as soon as the request is handled, before any tick runs.
        assertEquals(state.slots() - 1, state.available());
        String out = Started.run("/tick 11", "/show @s");
        assertEquals(WirebugState.Phase.COAST, state.phase, out);
        Vec3 to = Started.HOST.player.m_20182_();
        // Both compared coordinates must have grown by more than 4 since the cast began.
        assertTrue(to.f_82480_ > from.f_82480_ + 4 && to.f_82481_ > from.f_82481_ + 4, out);
        request(Wirebugs.HANG);
        assertEquals(WirebugState.Phase.HANG, state.phase, out);
        // A second full RECHARGE must give the spent stock back, and m_20096_ must then hold.
        out = Started.run("/tick " + WirebugState.RECHARGE, "/show @s");
        assertEquals(state.slots(), state.available(), out);
        assertTrue(Started.HOST.player.m_20096_(), out);
    }
}
