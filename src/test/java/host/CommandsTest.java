/*
 * Drives the mod's commands as typed text through Started.run and checks both the reply text and
 * the entity or player state they leave. The output each run returns is searched by the assertions
 * and also passed as their failure message. Started.only fetches the single entity of a class for
 * direct checks.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.creature.pukei_pukei.PukeiPukeiEntity;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.equipment.Sharpness;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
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
        // The action is read back from the entity itself, so the command must have reached the
        // Khezu, not only printed its translation key.
        assertEquals("roar", Started.only(KhezuEntity.class).action(), out);
    }

    @Test
    void aCreatureToolFreezesResumesAndReadiesAMonsterToRide() {
        String khezu = "@e[type=mhr:khezu,limit=1]";
        // A creative player is no target: the Khezu does not roar at it, and a player stunned by a roar cannot mount.
        Started.creative();
        // Frozen at roar tick 5, the Khezu still reports tick=5.0 after /tick 10, so a freeze
        // holds the pose across ticks.
        String out = Started.run("/summon mhr:khezu 0 64 4", "/tick 2", "/khezu freeze " + khezu + " roar 5", "/tick 10", "/khezu status " + khezu);
        assertTrue(out.contains("action=roar tick=5.0") && out.contains("freeze=true"), out);
        // After resume, status must show freeze=false, and an action named nothing must be refused
        // with the text checked below.
        out = Started.run("/khezu resume " + khezu, "/khezu status " + khezu, "/khezu play " + khezu + " nothing");
        assertTrue(out.contains("freeze=false") && out.contains("目标不是奇怪龙"), out);
        // A move that leaves it off the ground (a turn's root motion) refuses the readying: it is readied standing.
        KhezuEntity monster = Started.only(KhezuEntity.class);
        // Single ticks, at most 200, until m_20096_ on the server reports true for the Khezu.
        for (int i = 0; i < 200 && !Started.onServer(monster::m_20096_); i++) Started.run("/tick");
        out = Started.run("/khezu ride_ready " + khezu, "/give minecraft:air", "/tick 5", "/interact " + khezu);
        assertInstanceOf(KhezuEntity.class, Started.HOST.player.m_20202_(), out);
    }

    @Test
    void hitboxesInspectPoseAndStepAConfiguredSpecies() {
        String pukei = "@e[type=mhr:pukei_pukei,limit=1]";
        Started.run("/summon mhr:pukei_pukei 30 64 -30");
        String action = ((ConfiguredCombatBody) Started.only(PukeiPukeiEntity.class)).combatAction();
        String out = Started.run("/mhr_hitboxes pose " + pukei + " " + action + " 5", "/mhr_hitboxes inspect " + pukei,
                "/mhr_hitboxes step " + pukei + " 3", "/mhr_hitboxes inspect " + pukei, "/mhr_hitboxes inspect @s");
        // Posed at tick 5 and then stepped 3, the inspection moves from tick 5.0 to tick 8.0.
        assertTrue(out.contains(action + " tick 5.0") && out.contains(action + " tick 8.0"), out);
        assertTrue(out.contains("does not expose a combat body"), out);
    }

    @Test
    void sharpeningTakesTheReloadedDurationAndRestoresTheEdge() throws Exception {
        Path file = Path.of("config", "mhr-sharpness.json");
        String original = Files.readString(file, StandardCharsets.UTF_8);
        try {
            // Only the first sharpenTicks entry, with any spacing after its colon, is set to 40;
            // the assertion below expects 41 from it.
            Files.writeString(file, original.replaceFirst("\"sharpenTicks\": *[0-9]+", "\"sharpenTicks\": 40"), StandardCharsets.UTF_8);
            ItemStack sword = ToolsTest.heldSword(1);
            String out = Started.run("/mhr_sharpness_reload", "/mhr_sharpen");
            MobEffectInstance sharpening = Started.HOST.player.m_21124_(EquipmentModule.SHARPENING.get());
            assertEquals(41, sharpening == null ? 0 : sharpening.m_19557_(), out);
            out = Started.run("/tick 45");
            // Forty-five ticks outlast the 41-tick effect, after which the sword's remaining
            // sharpness must equal its capacity.
            assertEquals(Sharpness.capacity(sword), Sharpness.remaining(sword), out);
        } finally {
            // Writing back the original text and reloading runs even when an assertion fails, so
            // later tests read the unmodified duration.
            Files.writeString(file, original, StandardCharsets.UTF_8);
            Started.run("/mhr_sharpness_reload");
        }
    }

    @Test
    void reviewCasesInARowKeepTheWatcherAloftWadeTheShallowSceneAndReturnIt() {
        var player = Started.HOST.player;
        String out;
        try {
            // An observe case makes the watcher a spectator above the arena: it stays there, unhurt.
            out = Started.run("/mhrreview khezu test combat_turn");
            assertTrue(out.contains("MHR_REVIEW_STARTED species=khezu case=combat_turn"), out);
            double placed = player.m_20186_();
            out += Started.run("/tick 40", "/show @p");
            // The watcher's height may drift by at most half a block over 40 ticks, and its health
            // must stay at the maximum.
            assertEquals(placed, player.m_20186_(), 0.5, out);
            assertEquals(player.m_21233_(), player.m_21223_(), out);
            // In the shallow water scene the Khezu stands in water and wades by its shallow-water steps.
            out += Started.run("/mhrreview khezu test shallow", "/tick 5");
            assertTrue(Started.only(KhezuEntity.class).shallowWaterSteps(), out);
            assertTrue(Started.run("/mhrreview khezu test nothing").contains("nothing"), out);
        } finally {
            Started.run("/mhrreview khezu stop");
        }
        // Reached only when the try block completes; the stop in finally must bring the player
        // back to height 64.0.
        assertEquals(64.0, player.m_20186_(), out);
    }
}
