/*
 * Drives the game host through Started. Each test resets it, sets up state on the server thread,
 * runs commands as the player and checks the printed output or the world. The cases cover the
 * guild board's menu spawning a Khezu quarry, and the gathering feature placing a node. They also
 * cover a slain Primordial Malzeno awarding its advancement and an edited config file reaching the
 * next summon.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.creature.primordial_malzeno.PrimordialEntity;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.gathering.GatheringFeature;
import dev.mhr.gathering.GatheringModule;
import dev.mhr.guild.GuildBoard;
import dev.mhr.guild.GuildMenu;
import dev.mhr.guild.GuildModule;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The host's rules that the jobs rest on, reached through the example's player actions. */
class ActionsTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    @Test
    void aButtonOfTheOpenMenuReachesItAndTheQuarrySpawnsOnTheFloor() {
        BlockPos board = new BlockPos(-4, 64, 4);
        Started.onServer(() -> {
            GuildBoard block = (GuildBoard) GuildModule.BOARD.get();
            // Part 1 is the board's root cell, set facing north so that its front is the face the
            // /useon command clicks.
            BlockState state = block.m_49966_().m_61124_(GuildBoard.f_54117_, Direction.NORTH).m_61124_(GuildBoard.PART, 1);
            Started.HOST.level.m_7731_(board, state, 3);
            block.m_6402_(Started.HOST.level, board, state, Started.HOST.player, ItemStack.f_41583_);
            return null;
        });
        // The hand is emptied first, then the board is used from its north face and the open
        // menu's button 0 is pressed.
        String out = Started.run("/give minecraft:air", "/useon -4 64 4 north", "/button 0");
        assertInstanceOf(GuildMenu.class, Started.HOST.player.f_36096_, out);
        assertTrue(out.contains("Button 0 of GuildMenu: true"), out);
        // The search reaches 160 blocks from the board, which covers the largest distance the
        // check allows, 132.
        List<KhezuEntity> quarry = Started.HOST.level.m_45976_(KhezuEntity.class, new AABB(board).m_82400_(160));
        assertEquals(1, quarry.size(), out);
        // The quarry's own height stands in for the board's, so only horizontal distance counts.
        // Its height is checked on its own and must be exactly 64.
        double distance = Math.sqrt(quarry.get(0).m_20275_(board.m_123341_(), quarry.get(0).m_20186_(), board.m_123343_()));
        assertTrue(distance > 60 && distance < 132 && quarry.get(0).m_20186_() == 64, out);
    }

    @Test
    void theGatheringFeaturePlacesANodeOnTheFirstSubstrateFloorBelow() {
        BlockPos origin = new BlockPos(-8, 68, 8);
        GatheringFeature.Config config = new GatheringFeature.Config(GatheringModule.MINING.get().m_49966_(), new ResourceLocation("mhr", "gathering_substrate"), 1, 6);
        // The feature runs with a random source seeded 3, so each run places the same way.
        boolean placed = Started.onServer(() -> GatheringModule.FEATURE.get().m_142674_(new FeaturePlaceContext<>(Started.HOST.level, RandomSource.m_216335_(3), origin, config)));
        List<BlockPos> nodes = new ArrayList<>();
        // The scan covers x and z from -3 to 3 and y from 62 to 68, which is the origin's height
        // and six below, and it collects every mining node found.
        for (int x = -3; x <= 3; x++) for (int y = -6; y <= 0; y++) for (int z = -3; z <= 3; z++)
            if (Started.HOST.level.m_8055_(origin.m_7918_(x, y, z)).m_60713_(GatheringModule.MINING.get())) nodes.add(origin.m_7918_(x, y, z));
        assertTrue(placed);
        assertEquals(1, nodes.size());
        // There must be exactly one node, at y 64, four below the starting height of 68.
        assertEquals(64, nodes.get(0).m_123342_());
    }

    @Test
    void aPrimordialMalzenoSlainByThePlayerGivesItsHuntAdvancement() {
        Started.run("/summon mhr:primordial_malzeno 0 64 4", "/tick 2");
        PrimordialEntity malzeno = Started.only(PrimordialEntity.class);
        Started.onServer(() -> {
            // Health is set to 0.01 so that the single attack below kills it.
            malzeno.m_21153_(0.01F);
            return null;
        });
        // Forty ticks let the death award the hunt advancement before /show prints the player.
        String out = Started.run("/give minecraft:air", "/look 0 0", "/attack @e[type=mhr:primordial_malzeno,limit=1]", "/tick 40", "/show @s");
        assertTrue(out.contains("mhr:hunting/primordial_malzeno"), out);
    }

    @Test
    void aChangedConfigValueReachesTheNextSummon() throws Exception {
        Path file = Path.of("config", "mhr-health.toml");
        // The original text is kept so the finally block can write it back whether or not the
        // assertion passes.
        String original = Files.readString(file, StandardCharsets.UTF_8);
        try {
            // Only the first khezu entry's number is replaced. The summon after the write must use
            // the new value as its full health.
            Files.writeString(file, original.replaceFirst("khezu = [0-9.]+", "khezu = 640.0"), StandardCharsets.UTF_8);
            String out = Started.run("/summon mhr:khezu 40 64 40", "/show @e[type=mhr:khezu,limit=1]");
            assertTrue(out.contains("health 640.0/640.0"), out);
        } finally {
            Files.writeString(file, original, StandardCharsets.UTF_8);
        }
    }
}
