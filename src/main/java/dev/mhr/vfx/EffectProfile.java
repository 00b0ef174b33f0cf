/*
 * Turns one JSON preset into particle bursts and an optional sound, throwing
 * IllegalArgumentException on anything outside fixed limits rather than clamping it. Each particle
 * must be a registered simple type or minecraft:block naming a registered block. number and
 * bounded apply the shared range check to counts, spreads, speed, volume and pitch.
 */
package dev.mhr.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Validated server-side preset; malformed data is rejected while parsing. */
public record EffectProfile(List<EffectProfile.Burst> bursts,
        SoundEvent sound, SoundSource channel, float volume, float pitch) {
    public record Burst(ParticleOptions particle, int count, Vec3 spread, double speed) {}

    /**
     * List.copyOf stores an unmodifiable copy and throws on null elements.
     */
    public EffectProfile { bursts = List.copyOf(bursts); }

    public static EffectProfile parse(JsonObject json) {
        // A missing field makes get return null, so the access throws; an absent required field
        // fails just like a bad one.
        if (json.get("schema").getAsInt() != 1) {
            throw new IllegalArgumentException("Unsupported VFX schema");
        }
        ArrayList<Burst> bursts = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("particles")) {
            JsonObject object = element.getAsJsonObject();
            ResourceLocation id = new ResourceLocation(object.get("type").getAsString());
            ParticleType<?> registered = ForgeRegistries.PARTICLE_TYPES.getValue(id);
            ParticleOptions particle;
            // Simple types carry no options, so the registered type itself is used; any other
            // registered type is refused unless the id is minecraft:block.
            if (registered instanceof SimpleParticleType simple) {
                particle = simple;
            } else if (id.equals(new ResourceLocation("minecraft", "block"))) {
                ResourceLocation blockId = new ResourceLocation(object.get("block").getAsString());
                if (!ForgeRegistries.BLOCKS.containsKey(blockId)) {
                    throw new IllegalArgumentException("Unknown VFX block " + blockId);
                }
                particle = new BlockParticleOption(ParticleTypes.f_123794_,
                        ForgeRegistries.BLOCKS.getValue(blockId).m_49966_());
            } else {
                throw new IllegalArgumentException("Unsupported VFX particle " + id);
            }
            double count = number(object, "count", 1, 128);
            // count is read as a double so 2.5 is rejected here; 3.0 passes and becomes 3.
            if (count != Math.floor(count)) throw new IllegalArgumentException("Fractional VFX count");
            JsonArray spread = object.getAsJsonArray("spread");
            if (spread.size() != 3) throw new IllegalArgumentException("VFX spread needs three axes");
            Vec3 spreadVec = new Vec3(bounded(spread.get(0).getAsDouble(), 0, 8),
                    bounded(spread.get(1).getAsDouble(), 0, 8),
                    bounded(spread.get(2).getAsDouble(), 0, 8));
            bursts.add(new Burst(particle, (int) count, spreadVec, number(object, "speed", 0, 1)));
        }
        // Totals are checked after all bursts: three bursts of 50 each pass alone, but their sum
        // of 150 fails.
        if (bursts.size() > 8 || bursts.stream().mapToInt(Burst::count).sum() > 128) {
            throw new IllegalArgumentException("VFX burst budget exceeded");
        }
        // Without a sound object the profile keeps a null sound, channel BLOCKS, volume 0 and
        // pitch 1.
        SoundEvent sound = null;
        SoundSource channel = SoundSource.BLOCKS;
        float volume = 0f;
        float pitch = 1f;
        if (json.has("sound")) {
            JsonObject object = json.getAsJsonObject("sound");
            ResourceLocation id = new ResourceLocation(object.get("id").getAsString());
            if (!ForgeRegistries.SOUND_EVENTS.containsKey(id)) {
                throw new IllegalArgumentException("Unknown VFX sound " + id);
            }
            sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
            // Upper-casing with Locale.ROOT matches the enum names, so "players" becomes PLAYERS;
            // an unknown name throws from valueOf.
            channel = SoundSource.valueOf(object.get("channel").getAsString().toUpperCase(Locale.ROOT));
            volume = (float) number(object, "volume", 0, 4);
            // Pitch must be at least 0.01, while volume may be zero.
            pitch = (float) number(object, "pitch", 0.01, 4);
        }
        return new EffectProfile(bursts, sound, channel, volume, pitch);
    }

    private static double number(JsonObject object, String name, double min, double max) {
        return bounded(object.get(name).getAsDouble(), min, max);
    }

    private static double bounded(double value, double min, double max) {
        // Every comparison with NaN is false, so the finiteness test is what rejects it.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("VFX number outside " + min + ".." + max);
        }
        return value;
    }
}
