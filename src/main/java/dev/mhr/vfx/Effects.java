/*
 * Loads the JSON files under the vfx data directory as EffectProfile presets on each resource
 * reload and plays them in server levels. reload adds a fresh listener on every reload event, and
 * m_5787_ passes the loaded map to apply. apply parses into a new map and publishes it with one
 * write to the volatile profiles field, so profile and emit see either the old set or the new one.
 */
package dev.mhr.vfx;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dev.mhr.CreatureOnlyRuntime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side effect presets loaded from the "vfx" data directory. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class Effects extends SimpleJsonResourceReloadListener {
    /**
     * These presets must be present after each reload unless disabledInDistribution excludes them.
     */
    public static final ResourceLocation MINING = id("gathering/mining");
    public static final ResourceLocation BONES = id("gathering/bones");
    public static final ResourceLocation FLASH = id("tools/flash");
    public static final ResourceLocation SONIC = id("tools/sonic");
    public static final ResourceLocation DUNG = id("tools/dung");
    private static volatile Map<ResourceLocation, EffectProfile> profiles = Map.of();

    public Effects() { super(new Gson(), "vfx"); }
    private static ResourceLocation id(String path) { return new ResourceLocation("mhr", path); }
    public static EffectProfile profile(ResourceLocation id) { return profiles.get(id); }

    protected void apply(Map<ResourceLocation, JsonElement> loaded, ResourceManager manager, ProfilerFiller profiler) {
        HashMap<ResourceLocation, EffectProfile> parsed = new HashMap<>();
        loaded.forEach((id, json) -> {
            // Excluded ids are skipped even when their files exist.
            if (disabledInDistribution(id)) return;
        try { parsed.put(id, EffectProfile.parse(json.getAsJsonObject())); }
        catch (RuntimeException error) {
                // One bad file aborts the whole reload, naming its id; profiles keeps its previous
                // map because the final assignment is not reached.
                throw new IllegalArgumentException("Invalid VFX definition " + id, error);
            }
        });
        for (ResourceLocation required : List.of(MINING, BONES, FLASH, SONIC, DUNG)) {
            if (!disabledInDistribution(required) && !parsed.containsKey(required)) {
                throw new IllegalArgumentException("Missing VFX definition " + required);
            }
        }
        // Map.copyOf makes the published map unmodifiable before the single volatile write.
        profiles = Map.copyOf(parsed);
    }

    private static boolean disabledInDistribution(ResourceLocation id) {
        // When CreatureOnlyRuntime.ENABLED is set, the mining and bone presets are neither loaded
        // nor required.
        return CreatureOnlyRuntime.ENABLED && (id.equals(MINING) || id.equals(BONES));
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) { event.addListener(new Effects()); }

    public static boolean emit(Level level, ResourceLocation id, Vec3 position) {
        // Returns false and does nothing for a non-server level, a non-finite coordinate or an
        // unknown id; it returns true after the bursts and any sound are sent.
        if (!(level instanceof ServerLevel server)
                || !Double.isFinite(position.f_82479_)
                || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)) return false;
        EffectProfile profile = profiles.get(id);
        if (profile == null) return false;
        for (EffectProfile.Burst burst : profile.bursts()) {
            server.m_8767_(burst.particle(), position.f_82479_, position.f_82480_, position.f_82481_, burst.count(),
                    burst.spread().f_82479_, burst.spread().f_82480_, burst.spread().f_82481_, burst.speed());
        }
        if (profile.sound() != null) server.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                profile.sound(), profile.channel(), profile.volume(), profile.pitch());
        return true;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> loaded, ResourceManager manager,
            ProfilerFiller profiler) {
        apply(loaded, manager, profiler);
    }
}
