package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mhr.combat.Blights;
import dev.mhr.combat.CombatBody;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.guild.GuildLedger;
import dev.mhr.weapon.action.ActionNetwork;
import dev.mhr.weapon.action.HunterActions;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;

/** The one started host the tests share, on a server thread: the mod's registries fill once a run, as on a real server. */
final class Started {
    private static final ExecutorService SERVER_THREAD =
            Executors.newSingleThreadExecutor(r -> new Thread(SidedThreadGroups.SERVER, r, "Server thread"));
    private static final AABB EVERYWHERE = new AABB(-1e7, -1e4, -1e7, 1e7, 1e4, 1e7);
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

    /** Leaves the world and the player as the start made them, so each test starts alike: nothing but the player in the
     *  world, no block above the floor around the spawn, no contract taken; the player healed at the spawn, facing south,
     *  still and without input, riding nothing, no menu open, an empty pack, no effects or item cooldowns, in survival,
     *  and what the mod keeps of it (ailments and blights in its data, stamina, moves, the pouch, spiribirds) as a new
     *  player's, which the mod takes up as the player leaves and joins again with empty data. */
    static void reset() {
        onServer(() -> {
            ServerPlayer player = HOST.player;
            player.m_8127_();
            player.m_6915_();
            for (Entity e : HOST.level.m_6249_(null, EVERYWHERE, e -> !(e instanceof Player))) e.m_146870_();
            for (BlockPos pos : BlockPos.m_121976_(-16, 64, -16, 16, 80, 16))
                if (!HOST.level.m_8055_(pos).m_60795_()) HOST.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            GuildLedger.get(HOST.server).leave(player);
            StatusEngine.clear(player);
            Blights.cure(player);
            for (MobEffectInstance effect : List.copyOf(player.m_21220_())) player.m_21195_(effect.m_19544_());
            // The end of a knockdown or launch writes the player's get-up grace into its data, which is emptied after.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            CompoundTag data = player.getPersistentData();
            for (String key : List.copyOf(data.m_128431_())) data.m_128473_(key);
            player.m_5810_();
            player.m_150109_().m_6211_();
            // The longest cooldown the mod sets is 72000 ticks: its clock runs past it.
            for (int i = 0; i < 72000; i++) player.m_36335_().m_41518_();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            player.m_143403_(GameType.SURVIVAL);
            player.m_21153_(player.m_21233_());
            player.m_6021_(0.5, 64, 0.5);
            player.m_146922_(0);
            player.m_146926_(0);
            player.m_5616_(0);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0;
            player.f_19802_ = 0;
            player.m_21564_(0);
            player.m_21570_(0);
            player.m_6862_(false);
            player.m_6858_(false);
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

    /** The one entity of the type in the world. */
    static <T extends Entity> T only(Class<T> type) {
        List<T> found = onServer(() -> HOST.level.m_45976_(type, EVERYWHERE));
        assertEquals(1, found.size(), type.getSimpleName() + "s in the world");
        return found.get(0);
    }

    /** An entity of the type put in the world at x 64 z, readied first by the setup given (its AI held, its facing ...). */
    static <T extends Entity> T put(EntityType<T> type, double x, double z, Consumer<T> setup) {
        return onServer(() -> {
            T entity = type.m_20615_(HOST.level);
            entity.m_6034_(x, 64, z);
            setup.accept(entity);
            HOST.level.m_7967_(entity);
            return entity;
        });
    }

    /** Makes the player creative, whom no monster takes for prey, so the monsters stay where they are put. */
    static void creative() {
        onServer(() -> HOST.player.m_143403_(GameType.CREATIVE));
    }

    /** How many of the item the player's inventory holds. */
    static int count(Item item) {
        return onServer(() -> {
            Inventory inventory = HOST.player.m_150109_();
            int n = 0;
            for (int i = 0; i < inventory.m_6643_(); i++) if (inventory.m_8020_(i).m_150930_(item)) n += inventory.m_8020_(i).m_41613_();
            return n;
        });
    }

    /** A hit of the player's on a monster's part, as the hit pipeline lands it, past the monster's hurt cooldown: whether it landed. */
    static boolean hit(LivingEntity monster, int part, float amount) {
        return onServer(() -> {
            monster.f_19802_ = 0;
            return ((CombatBody) monster).hurtContact(HOST.player.m_269291_().m_269075_(HOST.player), amount, part, monster.m_20182_());
        });
    }

    /** Sends weapon key actions as the mod's client does and runs the server until the move they start has ended: the moves run. */
    static List<String> swing(int... actions) {
        List<String> moves = new ArrayList<>();
        onServer(() -> {
            for (int action : actions) ActionNetwork.CHANNEL.sendToServer(new ActionNetwork.Request(action, 0, 0));
            for (int i = 0; i < 200 && (moves.isEmpty() || HunterActions.state(HOST.player).active()); i++) {
                String move = HunterActions.state(HOST.player).move;
                if (moves.isEmpty() || !moves.get(moves.size() - 1).equals(move)) moves.add(move);
                HOST.server.m_5705_(() -> true);
            }
            return null;
        });
        return moves;
    }
}
