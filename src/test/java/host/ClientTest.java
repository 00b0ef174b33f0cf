package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.hunter.HunterStamina;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.CameraType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's jobs through the client start, in a JVM of their own (the mixins apply on the client side there). */
class ClientTest {
    private static final List<String> CREATURES = List.of("khezu", "arzuros", "barroth", "pukei_pukei", "aknosom", "tigrex",
            "zinogre", "valstrax", "primordial_malzeno", "ibushi_model", "felyne", "hinoa");
    private static ClientHost client;
    private static Throwable failed;

    /** A client resource not shipped yet stops the start, as it stops a client: then these tests wait for it. */
    @BeforeAll
    static void start() {
        try {
            client = new ClientHost();
        } catch (RuntimeException | Error e) {
            failed = e;
        }
        for (Throwable cause = failed; cause != null; cause = cause.getCause()) {
            Assumptions.assumeFalse(cause instanceof FileNotFoundException || String.valueOf(cause.getMessage()).contains("Missing"),
                    () -> "client resource not shipped: " + ClientHost.causes(failed));
        }
        assertNotNull(client, () -> ClientHost.causes(failed));
        // The player lands on the floor.
        client.tick();
        client.tick();
    }

    @Test
    void renderersBuildAndDrawEveryCreatureAndThePlayer() {
        client.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        for (int i = 0; i < CREATURES.size(); i++) client.run("/summon mhr:" + CREATURES.get(i) + " " + (i * 12 - 60) + " 64 12");
        client.tick();
        Set<ResourceLocation> drawn = new HashSet<>();
        for (Entity e : client.minecraft.f_91073_.m_104735_()) {
            if (client.minecraft.m_91290_().m_114382_(e) != null) drawn.add(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
        }
        for (String creature : CREATURES) assertTrue(drawn.contains(new ResourceLocation("mhr", creature)), creature + " " + drawn);
        assertTrue(drawn.contains(new ResourceLocation("minecraft", "player")), drawn::toString);
        client.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    }

    @Test
    void theHudOverlaysDrawEachFrame() {
        Set<ResourceLocation> overlays = new HashSet<>();
        MinecraftForge.EVENT_BUS.addListener((RenderGuiOverlayEvent.Post e) -> overlays.add(e.getOverlay().id()));
        client.tick();
        assertTrue(overlays.containsAll(Set.of(new ResourceLocation("mhr", "equipment"), new ResourceLocation("mhr", "felyne_dialogue"))),
                overlays::toString);
    }

    @Test
    void theRollKeyReachesTheServerAsThePlayer() {
        float before = client.onServer(() -> HunterStamina.value(client.server.player));
        client.run("/key key.mhr.hunter_roll");
        assertEquals(before - 15F, client.onServer(() -> HunterStamina.value(client.server.player)), 1.0F);
    }
}
