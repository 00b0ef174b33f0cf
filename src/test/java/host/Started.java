package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;

/** The one started host the tests share, on a server thread: the mod's registries fill once a run, as on a real server. */
final class Started {
    private static final ExecutorService SERVER_THREAD =
            Executors.newSingleThreadExecutor(r -> new Thread(SidedThreadGroups.SERVER, r, "Server thread"));
    static final ExampleHost HOST = onServer(ExampleHost::new);

    private Started() {
    }

    static <T> T onServer(Callable<T> work) {
        try {
            return SERVER_THREAD.submit(work).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Clears the world of everything but the player and the player's pack, heals the player, stops its input and motion and ends its effects, so each test starts alike. */
    static void reset() {
        onServer(() -> {
            AABB everywhere = new AABB(-1e7, -1e4, -1e7, 1e7, 1e4, 1e7);
            for (Entity e : HOST.level.m_6249_(null, everywhere, e -> !(e instanceof Player))) e.m_146870_();
            HOST.player.m_21153_(HOST.player.m_21233_());
            HOST.player.m_150109_().m_6211_();
            HOST.player.m_21564_(0);
            HOST.player.m_21570_(0);
            HOST.player.m_20256_(Vec3.f_82478_);
            for (MobEffectInstance effect : List.copyOf(HOST.player.m_21220_())) HOST.player.m_21195_(effect.m_19544_());
            HOST.player.m_143403_(GameType.SURVIVAL);
            // One tick lets the host drop the modifiers of the stacks just cleared, as it does on an equipment change.
            HOST.server.m_5705_(() -> true);
            return null;
        });
    }

    /** Runs typed lines as the player and returns what the host printed. */
    static String run(String... lines) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            onServer(() -> {
                for (String line : lines) HOST.run(line);
                return null;
            });
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
