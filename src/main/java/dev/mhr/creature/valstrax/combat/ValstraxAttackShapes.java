/*
 * Builds hit capsules for Valstrax attacks from attack_shapes.json. An attack name maps to a shape
 * family, and a bit mask picks that family's left or right group. Each shape's two bone-local
 * points pass through the world matrix times the bone's pose matrix and become a capsule offset
 * from the entity origin. travel() measures how far matching capsules move between two sets, and
 * translate() shifts a volume.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;

import dev.mhr.combat.CombatVolume;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ValstraxAttackShapes {
    public record Shape(int type, String startBone, String endBone, float[] start, float[] end, float radius) {}
    private record Data(Map<String, String> requests, Map<String, Shape[]> groups) {}
    private static final Data DATA;

    static {
        // Each shape needs a positive finite radius, three-component start and end points, and a
        // type from 1 to 4. Both bone names go through boneIndex here, so any exception from that
        // lookup stops class loading.
        try (InputStream stream = Objects.requireNonNull(ValstraxAttackShapes.class.getResourceAsStream("/data/mhr/valstrax/attack_shapes.json")); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            DATA = new Gson().fromJson(reader, Data.class);
            for (Shape[] shapes : DATA.groups.values()) for (Shape shape : shapes) {
                if (shape.radius <= 0 || !Float.isFinite(shape.radius)
                        || shape.start.length != 3 || shape.end.length != 3
                        || shape.type < 1 || shape.type > 4) {
                    throw new IllegalArgumentException("Invalid native attack shape");
                }
                ValstraxAssaultRig.INSTANCE.boneIndex(shape.startBone);
                ValstraxAssaultRig.INSTANCE.boneIndex(shape.endBone);
            }
        } catch (Exception e) { throw new IllegalStateException("Missing native Valstrax attacks", e); }
    }

    /**
     * An unmapped attack gives an empty array. Palm uses mask bits 4 and 5, and every other family
     * uses bits 2 and 3. Left is tested first, so a mask with both bits set, such as 12 for a
     * non-palm family, returns the left group.
     */
    public static Shape[] shapes(String attack, int mask, boolean powered) {
        String family = DATA.requests.get(attack);
        if (family == null) return new Shape[0];
        if (powered && family.equals("wingSweep")) family = "wingSweepPowered";
        boolean palm = family.equals("palm");
        int left = palm ? 4 : 2, right = palm ? 5 : 3;
        if ((mask & 1 << left) != 0) return DATA.groups.get(family + "_left");
        if ((mask & 1 << right) != 0) return DATA.groups.get(family + "_right");
        return new Shape[0];
    }

    /**
     * The pose array is indexed by rig bone index. The capsule's body part comes from the start
     * bone. Its radius is scaled by source units and by the largest axis scale of either bone
     * matrix: radius 0.5, units 0.01 and scale 2 give 0.01.
     */
    public static List<CombatVolume> volumes(Matrix4f[] pose, Matrix4f world, Vec3 origin, String attack, int mask, boolean powered) {
        ArrayList<CombatVolume> result = new ArrayList<>();
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        float units = rig.nativeRig().data.sourceUnits();
        for (Shape shape : shapes(attack, mask, powered)) {
            Matrix4f first = new Matrix4f(world).mul(pose[rig.boneIndex(shape.startBone)]);
            Matrix4f last = new Matrix4f(world).mul(pose[rig.boneIndex(shape.endBone)]);
            Vector3f startPoint = point(first, shape.start, units);
            Vector3f endPoint = point(last, shape.end, units);
            Vector3f scaleA = first.getScale(new Vector3f()), scaleB = last.getScale(new Vector3f());
            float scale = Math.max(Math.max(scaleA.x, Math.max(scaleA.y, scaleA.z)), Math.max(scaleB.x, Math.max(scaleB.y, scaleB.z)));
            int part = rig.nativeRig().data.bones()[rig.boneIndex(shape.startBone)].part();
            result.add(CombatVolume.capsule(part, origin.m_82520_(startPoint.x, startPoint.y, startPoint.z),
                    origin.m_82520_(endPoint.x, endPoint.y, endPoint.z), shape.radius * units * scale));
        }
        return result;
    }

    /**
     * Scales all three components by units and negates z before applying the bone transform.
     */
    private static Vector3f point(Matrix4f transform, float[] point, float units) {
        return transform.transformPosition(new Vector3f(point[0] * units, point[1] * units, -point[2] * units));
    }
    /**
     * Volumes are paired by index up to the shorter list. Each pair scores the larger of its
     * start-to-start and end-to-end measures, with the target points shifted by delta, plus the
     * change in radius. The result is the largest score, or 0 when either list is empty.
     */
    public static double travel(List<CombatVolume> from, List<CombatVolume> to, Vec3 delta) {
        double distance = 0;
        for (int i = 0; i < Math.min(from.size(), to.size()); i++) {
            CombatVolume fromVolume = from.get(i);
            CombatVolume toVolume = to.get(i);
            distance = Math.max(distance, Math.max(fromVolume.capsuleStart().m_82554_(toVolume.capsuleStart().m_82549_(delta)),
                    fromVolume.capsuleEnd().m_82554_(toVolume.capsuleEnd().m_82549_(delta))) + Math.abs(fromVolume.capsuleRadius() - toVolume.capsuleRadius()));
        }
        return distance;
    }

    /**
     * Rounded volumes are rebuilt as capsules with both ends moved by delta. Other volumes move
     * only their world origin and keep their unit-cube mapping.
     */
    public static CombatVolume translate(CombatVolume volume, Vec3 delta) {
        return volume.rounded()
                ? CombatVolume.capsule(volume.part(), volume.capsuleStart().m_82549_(delta),
                volume.capsuleEnd().m_82549_(delta), volume.capsuleRadius())
                : new CombatVolume(volume.part(), volume.worldOrigin().m_82549_(delta), volume.unitCubeToRelative());
    }

    private ValstraxAttackShapes() {}
}
