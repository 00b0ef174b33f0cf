package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The client side, started as a client starts, loads every resource its registrations read; what it shows is English. */
class ClientResourcesTest {
    /** Each creature with native routes, and the table of its cues. */
    private static final Map<String, String> CUES = Map.of("khezu", "sound-cues", "arzuros", "sound-cues", "barroth", "sound-cues",
            "aknosom", "sound-cues", "tigrex", "sound_events", "zinogre", "action-sounds", "primordial_malzeno", "sound-cues");

    private static JsonObject json(String path) {
        return JsonParser.parseReader(new InputStreamReader(ClientResourcesTest.class.getResourceAsStream(path), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    @Test
    void theClientLoadsWhatItsRegistrationsReadAndACueSoundsARegisteredEvent() {
        // A missing shader or program, particle list, model or GeckoLib file, or a mesh its renderer cannot read, stops this start.
        ClientHost client = new ClientHost();
        // Every cue names a routed trigger, and every route a sound event its creature registered.
        CUES.forEach((species, table) -> {
            JsonObject routes = json("/data/mhr/" + species + "/sound-routing.json");
            for (var cues : json("/data/mhr/" + species + "/" + table + ".json").entrySet()) {
                for (JsonElement cue : cues.getValue().getAsJsonArray()) {
                    assertTrue(routes.has(cue.getAsJsonObject().get("trigger").getAsString()), species + " " + cue);
                }
            }
            for (var route : routes.entrySet()) for (JsonElement node : route.getValue().getAsJsonArray()) {
                ResourceLocation sound = new ResourceLocation("mhr", species + "/" + node.getAsJsonObject().get("sound").getAsString());
                assertTrue(ForgeRegistries.SOUND_EVENTS.containsKey(sound), sound::toString);
            }
        });
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            client.run("/summon mhr:aknosom 0 64 -6");
            client.run("/aknosom play @e[type=mhr:aknosom,limit=1] roar");
            client.tick();
            client.run("/summon mhr:barroth 0 64 -12");
            client.run("/barroth play @e[type=mhr:barroth,limit=1] roar");
            client.tick();
            // The review cases set a Tigrex roaring, then leaping, then a Valstrax fighting the player: it roars first.
            client.run("/mhrreview tigrex test roar");
            client.run("/tick 30");
            client.run("/mhrreview tigrex test leap");
            client.run("/tick 60");
            client.run("/mhrreview valstrax test combat");
            client.run("/tick 5");
            client.run("/mhrreview valstrax stop");
            client.run("/give mhr:whetstone");
            client.run("/tooltip");
        } finally {
            System.setOut(out);
        }
        String shown = printed.toString(StandardCharsets.UTF_8);
        for (String roar : new String[] {"aknosom/trigger_roar", "barroth/trigger_roar", "tigrex/trigger_roar", "valstrax/trigger_2110808665"}) {
            assertTrue(shown.contains("Sound mhr:" + roar), shown);
        }
        // The leap's wind sounds once, at its takeoff, not again in the air.
        assertEquals(1, shown.split("Sound mhr:tigrex/trigger_48507327", -1).length - 1, shown);
        assertTrue(shown.contains("Whetstone\nRestores a weapon's sharpness."), shown);
    }
}
