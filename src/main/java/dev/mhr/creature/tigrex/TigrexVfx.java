/*
 * Reads the effect profile JSON from the class path at class initialisation, scaled by the world
 * ratio and checked against the combat skeleton, and names the effect action for an entity.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.vfx.NodeEffectProfile;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Loads Tigrex's source-node effect profile once from resources. */
public final class TigrexVfx {
    public static final NodeEffectProfile PROFILE = load();

    private static NodeEffectProfile load() {
        String path = "/assets/mhr/vfx_nodes/tigrex/profile.json";
        // A missing resource or any read or validation failure becomes an IllegalStateException,
        // which fails initialisation of this class.
        try (InputStreamReader reader = new InputStreamReader(
                Objects.requireNonNull(TigrexVfx.class.getResourceAsStream(path)),
                StandardCharsets.UTF_8)) {
            NodeEffectProfile loaded = NodeEffectProfile.read(reader, TigrexEntity.WORLD_RATIO);
            loaded.validateSkeleton(TigrexCombatRig.SKELETON);
            return loaded;
        } catch (Exception invalid) {
            throw new IllegalStateException("Tigrex source-node pixel effects", invalid);
        }
    }

    public static String action(TigrexEntity entity) {
        // Returns an empty action while the entity is reviewing its source or its corpse is
        // fading; otherwise its native source name, with #mirror appended when mirrored.
        return entity.sourceReviewing() || entity.corpseLifecycle().fading() ? ""
                : entity.nativeSource() + (entity.mirrored() ? "#mirror" : "");
    }

    private TigrexVfx() {}
}
