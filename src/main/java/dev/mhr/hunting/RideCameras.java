/*
 * Loads per-creature riding camera offsets once, when the class initialises, and answers camera
 * height and distance for a ride. Each query looks up the ridden entity's type path, chooses
 * either the run offset or a stance offset, and scales the chosen value by the profile's base
 * scale converted with CreatureScale. A missing or unreadable resource fails class initialisation,
 * and a creature without a profile throws on every query.
 */
package dev.mhr.hunting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.combat.CreatureScale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;

/** Riding camera offsets per creature type, read from bundled JSON. */
public final class RideCameras {
    /**
     * Height and distance as read from the data, before scaling by the profile's base scale.
     */
    private record Offset(double height, double distance) {}
    private record Profile(float baseScale, Offset idle, Offset run,
            Map<Integer, Offset> stances) {}
    /**
     * Keyed by entity type path without namespace, and filled only by the static initializer.
     */
    private static final Map<String, Profile> PROFILES = new HashMap<>();

    static {
        // Read from the classpath. Stance keys are parsed as integers, so a non-numeric key fails
        // initialisation with NumberFormatException.
        try (InputStream input = RideCameras.class.getResourceAsStream(
                "/data/mhr/riding/cameras.json")) {
            if (input == null) throw new IllegalStateException(
                    "Missing native riding camera data");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(
                    input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, com.google.gson.JsonElement> entry
                    : data.entrySet()) {
                JsonObject row = entry.getValue().getAsJsonObject();
                Map<Integer, Offset> stances = new HashMap<>();
                for (Map.Entry<String, com.google.gson.JsonElement> stance
                        : row.getAsJsonObject("stances").entrySet())
                    stances.put(Integer.parseInt(stance.getKey()),
                            offset(stance.getValue()));
                PROFILES.put(entry.getKey(), new Profile(
                        row.get("base_scale").getAsFloat(),
                        offset(row.get("idle")), offset(row.get("run")), stances));
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Expects an array of at least three numbers and uses elements 1 and 2 as height and distance;
     * element 0 is not read.
     */
    private static Offset offset(JsonElement value) {
        JsonArray array = value.getAsJsonArray();
        return new Offset(array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }
    private static Profile profile(RideController ride) {
        // Only the path of the registry key is used, so entity types in different namespaces with
        // the same path share one profile.
        String id = BuiltInRegistries.f_256780_.m_7981_(ride.entity().m_6095_()).m_135815_();
        Profile profile = PROFILES.get(id);
        if (profile == null) throw new IllegalArgumentException(
                "Missing camera profile " + id);
        return profile;
    }
    /**
     * The run offset applies only while moving and neither evading nor punishing. Otherwise the
     * current camera stance's offset is used, falling back to idle for stances without an entry.
     */
    private static Offset selected(RideController ride, Profile profile) {
        return ride.moving() && !ride.evading() && !ride.punishing()
                ? profile.run()
                : profile.stances().getOrDefault(ride.cameraStance(), profile.idle());
    }

    /**
     * The profile is looked up again on every call, so an entity without a profile throws here as
     * well as in distance.
     */
    public static double height(RideController ride) {
        Profile profile = profile(ride);
        return selected(ride, profile).height() * CreatureScale.sourceToBlocks(profile.baseScale());
    }

    /**
     * Uses the same selection as height, so the two values always describe the same ride state.
     */
    public static double distance(RideController ride) {
        Profile profile = profile(ride);
        return selected(ride, profile).distance() * CreatureScale.sourceToBlocks(profile.baseScale());
    }
    private RideCameras() {}
}
