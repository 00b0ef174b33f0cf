package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.entity.KhezuEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** The jobs the common mixins carry, through the start. */
class MixinTest {
    /** Applies the mixins as the test session opens, before test discovery loads any stand-in or mod class; on the client side in the client tests' JVM. */
    public static final class Session implements LauncherSessionListener {
        @Override
        public void launcherSessionOpened(LauncherSession session) {
            MixinHost.apply(Boolean.getBoolean("mhr.client") ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        }
    }

    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void monsterHealthPassesTheHostsAttributeCap() {
        String out = Started.run("/summon mhr:valstrax 0 64 8", "/show @e[type=mhr:valstrax,limit=1]");
        assertTrue(out.contains("health 1200.0/1200.0"), out);
    }

    @Test
    void aRoarStopsThePlayersOwnMovementUntilItEnds() {
        ServerPlayer player = Started.HOST.player;
        Started.run("/summon mhr:khezu 0 64 5", "/mhr action @e[type=mhr:khezu,limit=1] roar", "/tick 2");
        KhezuEntity khezu = Started.only(KhezuEntity.class);
        Started.onServer(() -> {
            // Only the roar is wanted of the Khezu, not its next attack.
            khezu.m_146870_();
            return null;
        });
        assertTrue(player.m_21023_(Mhr.ROAR_STUN.get()));
        assertEquals(0.0, walk(player, 5), 1.0E-9);
        Started.run("/tick 40");
        assertFalse(player.m_21023_(Mhr.ROAR_STUN.get()));
        assertTrue(walk(player, 5) > 0.01);
    }

    /** Gives the player forward input for some ticks and returns the square of how far it went across the ground. */
    private static double walk(ServerPlayer player, int ticks) {
        return Started.onServer(() -> {
            Vec3 from = player.m_20182_();
            for (int i = 0; i < ticks; i++) {
                player.m_21564_(1.0F);
                Started.HOST.server.m_5705_(() -> true);
            }
            return player.m_20182_().m_82546_(from).m_165925_();
        });
    }
}
