/*
 * Drives the "native-contact" node-effect profile from a Valstrax assault entity. At class load, a
 * skeleton is built from every rig bone plus a trailing parentless bone named EffectEntity, and
 * the JSON profile is read and checked against it. Once register() has run, the adapter supplies
 * the profile with the entity's lower-cased sound motion as the action, its sound clock in ticks
 * as the age, and a world pose rebuilt from the rig's bone matrices for each requested age.
 */
package dev.mhr.creature.valstrax.assault.client;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.creature.valstrax.assault.ValstraxAssault;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultRig;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.client.NodeEffects;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class ValstraxContactEffects {
    /**
     * Must stay declared before PROFILE, because profile() validates against it during static
     * initialisation.
     */
    private static final Skeleton SKELETON = skeleton();
    private static final NodeEffectProfile PROFILE = profile();

    private static Skeleton skeleton() {
        ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
        ArrayList<Skeleton.Bone> bones = new ArrayList<>();
        for (int i = 0; i < rig.boneCount(); i++) {
            // Bone i keeps rig index i and the rig's parent index, so pose() can fill matrices by
            // the same index.
            bones.add(new Skeleton.Bone(rig.boneName(i), rig.boneParent(i), 0f, 0f, 0f));
        }
        // Extra bone at index boneCount(), which pose() fills with the mirror scale.
        bones.add(new Skeleton.Bone("EffectEntity", -1, 0f, 0f, 0f));
        return new Skeleton("mhr:valstrax-native-contact", bones);
    }

    private static NodeEffectProfile profile() {
        // A missing resource, a read error or a failed skeleton check all end class initialisation
        // with an IllegalStateException.
        try (InputStream stream = Objects.requireNonNull(ValstraxContactEffects.class
                .getResourceAsStream("/assets/mhr/vfx_nodes/valstrax_contact/profile.json"));
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            NodeEffectProfile result = NodeEffectProfile.read(reader);
            result.validateSkeleton(SKELETON);
            return result;
        } catch (Exception error) {
            throw new IllegalStateException("Valstrax contact profile", error);
        }
    }

    static void register() {
        NodeEffects.register((EntityType) ValstraxAssault.ENTITY.get(), "native-contact",
                new NodeEffects.Adapter<ValstraxAssaultEntity>() {
            @Override public NodeEffectProfile profile() {return PROFILE;}
            @Override public String action(ValstraxAssaultEntity e) {
                // When either check fails, the action is the empty string; Locale.ROOT keeps the
                // lower-casing independent of the default locale.
                return e.m_6084_() && !e.reviewFrozen() ? e.sourceSoundMotion().toLowerCase(Locale.ROOT) : "";
            }
            // Seconds become ticks at 20 per second, so 1.5 s gives an age of 30.
            @Override public float age(ValstraxAssaultEntity e, float partial) {return e.sourceSoundSeconds(partial) * 20f;}
            @Override public long generation(ValstraxAssaultEntity e) {return e.actionGeneration();}
            @Override public boolean firstFrame(ValstraxAssaultEntity e, float age) {
                // Ignores the age argument; any stage age up to 1.5 counts as the first frame.
                return e.stageAge(0f) <= 1.5f;
            }
            @Override public SkeletonPose.WorldPose pose(ValstraxAssaultEntity e, float age) {
                // Turns an effect age back into a partial tick. For example, current 40 and age(e,
                // 1) of 41 give rate 1, so age 40.25 yields 0.25. The 0.001 floor on rate avoids a
                // division by zero.
                float current = age(e, 0f);
                float rate = Math.max(0.001f, age(e, 1f) - current);
                float partial = Mth.m_14036_((age - current) / rate, -1f, 1f);
                ValstraxAssaultRig rig = ValstraxAssaultRig.INSTANCE;
                Matrix4f[] body = e.poseMatrices(partial);
                Matrix4f[] matrices = new Matrix4f[SKELETON.size()];
                Quaternionf[] rotations = new Quaternionf[matrices.length];
                for (int i = 0; i < rig.boneCount(); i++) {
                    // Native bones go through the source attachment with the mirror flag, and
                    // later bones copy body[i] so the returned array is left unchanged.
                    matrices[i] = i < rig.nativeBoneCount()
                            ? rig.nativeRig().sourceAttachment(body, i, e.mirrored(), new Matrix4f())
                            : new Matrix4f(body[i]);
                    rotations[i] = new Quaternionf();
                }
                // Identity for an unmirrored entity; otherwise X is negated.
                matrices[rig.boneCount()] = new Matrix4f().scale(e.mirrored() ? -1f : 1f, 1f, 1f);
                rotations[rig.boneCount()] = new Quaternionf();
                return SkeletonPose.WorldPose.fromMatrices(SKELETON, matrices, rotations);
            }
            @Override public Matrix4f modelToEntity(ValstraxAssaultEntity e, float partial) {
                return ValstraxAssaultRig.world(Mth.m_14189_(partial, e.f_19859_, e.m_146908_()));
            }
        });
    }

    private ValstraxContactEffects() {}
}
