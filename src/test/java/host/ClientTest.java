package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.hunter.HunterStamina;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client's jobs through the client start, in a JVM of their own (the mixins apply on the client side there). */
class ClientTest {
    private static final List<String> CREATURES = List.of("khezu", "arzuros", "barroth", "pukei_pukei", "aknosom", "tigrex",
            "zinogre", "valstrax", "primordial_malzeno", "ibushi_model", "felyne", "hinoa");
    private static ClientHost client;
    private static Throwable failed;

    @BeforeAll
    static void start() {
        try {
            client = new ClientHost();
            // The player lands on the floor.
            client.tick();
            client.tick();
        } catch (RuntimeException | Error e) {
            failed = e;
        }
    }

    /** A start that failed, on a missing client resource or anything else, fails every test here. */
    @BeforeEach
    void started() {
        assertNotNull(client, () -> ClientHost.causes(failed));
    }

    /** Each creature near the player, and the player seen from behind, is drawn by its renderer in a frame that does not fail. */
    @Test
    void renderersBuildAndDrawEveryCreatureAndThePlayer() {
        client.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        for (int i = 0; i < CREATURES.size(); i++) client.run("/summon mhr:" + CREATURES.get(i) + " " + (i * 8 - 44) + " 64 10");
        client.tick();
        Vec3 camera = client.minecraft.f_91063_.m_109153_().m_90583_();
        Set<ResourceLocation> drawn = new HashSet<>();
        for (Entity e : client.minecraft.f_91073_.m_104735_()) {
            if (client.minecraft.m_91290_().m_114397_(e, new Frustum(), camera.f_82479_, camera.f_82480_, camera.f_82481_)) {
                drawn.add(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
            }
        }
        client.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        for (String creature : CREATURES) assertTrue(drawn.contains(new ResourceLocation("mhr", creature)), creature + " " + drawn);
        assertTrue(drawn.contains(new ResourceLocation("minecraft", "player")), drawn::toString);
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
