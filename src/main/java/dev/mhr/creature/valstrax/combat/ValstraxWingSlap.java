/*
 * Turns wing-slam anchors, loaded from a JSON resource, into world-space rays for a Valstrax's
 * current move phase. The class initializer validates every anchor set and fails class loading
 * with IllegalStateException if any check fails. rays mirrors each anchor when the phase is
 * mirrored, turns it by the clip heading and offsets it from the Body bone. It then applies the
 * entity's world yaw and geometry origin.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ValstraxWingSlap {
    public static record Ray(Vec3 origin, Vec3 direction) {}
    /**
     * frame, origin and direction are filled by Gson from the resource.
     */
    private record Anchor(float frame, float[] origin, float[] direction) {}
    private static final Map<String, Anchor[]> ANCHORS;

    static {
        try (var in = ValstraxWingSlap.class.getResourceAsStream("/data/mhr/valstrax/wing_slam.json")) {
            var type = new TypeToken<Map<String, Anchor[]>>() {}.getType();
            ANCHORS = new Gson().fromJson(
                    new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), type);
            for (var anchors : ANCHORS.values()) {
                if (anchors.length != 3) {
                    throw new IllegalArgumentException("Wing slam must retain all three source shells");
                }
                for (var anchor : anchors) {
                    // Each anchor must be at frame 68 with three-component origin and direction.
                    if (anchor.frame != 68 || anchor.origin.length != 3 || anchor.direction.length != 3) {
                        throw new IllegalArgumentException("Wing slam anchor dimensions");
                    }
                    for (var value : anchor.origin) {
                        if (!Float.isFinite(value)) {
                            throw new IllegalArgumentException("Wing slam origin");
                        }
                    }
                    for (var value : anchor.direction) {
                        if (!Float.isFinite(value)) {
                            throw new IllegalArgumentException("Wing slam direction");
                        }
                    }
                    // Directions must be unit length within 0.001; for example (0.6, 0.8, 0)
                    // passes.
                    if (Math.abs(new Vector3f(anchor.direction).length() - 1) > 1.0E-3) {
                        throw new IllegalArgumentException("Wing slam direction length");
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure, including a missing resource or bad JSON, is rethrown here.
            throw new IllegalStateException("Missing source wing-slam anchors", exception);
        }
    }

    public static Ray[] rays(ValstraxAssaultEntity entity) {
        var phase = Objects.requireNonNull(entity.movePhase());
        // Only phase sources present as keys in the resource are supported.
        var anchors = Objects.requireNonNull(ANCHORS.get(phase.source()), "Unsupported wing slam");
        var rig = ValstraxAssaultRig.INSTANCE;
        var body = entity.poseMatrices(0)[rig.boneIndex("Body")].getTranslation(new Vector3f());
        // The rig heading is in degrees and is converted to radians here; 90 becomes π/2.
        var heading = rig.sourceHeading(phase.clip(), entity.activeSeconds(0),
                phase.mirror()) * (float) Math.PI / 180f;
        var world = ValstraxAssaultRig.world(entity.m_146908_());
        var result = new Ray[anchors.length];
        for (var i = 0; i < anchors.length; i++) {
            var p = new Vector3f(anchors[i].origin);
            var d = new Vector3f(anchors[i].direction);
            // Mirroring flips the first component before the heading rotation.
            if (phase.mirror()) {
                p.x = -p.x;
                d.x = -d.x;
            }
            p.rotateY(heading).add(body);
            d.rotateY(heading);
            world.transformPosition(p);
            // Directions are renormalized after the world transform.
            world.transformDirection(d).normalize();
            result[i] = new Ray(entity.geometryOrigin(0).m_82520_(p.x, p.y, p.z),
                    new Vec3(d.x, d.y, d.z));
        }
        return result;
    }

    private ValstraxWingSlap() {}
}
