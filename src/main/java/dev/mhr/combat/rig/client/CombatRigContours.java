/*
 * Gathers an entity's hurt volumes and keeps those the debug part filter allows. Each kept volume
 * is coloured by its part and drawn in descending order of a key computed from its bounds and the
 * camera. For ConfiguredCombatBody and ValstraxAssaultEntity instances, active attack volumes are
 * then drawn in a fixed red. Every volume is drawn relative to the entity's position for this
 * frame, either as six quads of a transformed unit cube or through RoundedContactDebug when it is
 * rounded. The outline buffer's colour is set before each volume's vertices and set back to opaque
 * white once all volumes are drawn.
 */
package dev.mhr.combat.rig.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.client.ValstraxCollisionDebug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws coloured outlines of hurt volumes and active attack volumes.
 */
public final class CombatRigContours {
    /**
     * Every volume uses this texture, and each vertex samples UV 0.5, 0.5, which is the centre of
     * the texture.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("mhr", "textures/debug/collision_white.png");
    // Unit cube faces; each corner index encodes x, y, z as bits 2, 1, 0.
    private static final int[][] FACES = {{0,2,6,4},{1,5,7,3},{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6}};

    private CombatRigContours() {}

    public static void render(PoseStack stack, Entity entity, CombatBody body, float partial) {
        Minecraft client = Minecraft.m_91087_();
        OutlineBufferSource buffer = client.m_91269_().m_110109_();
        Vec3 camera = client.f_91063_.m_109153_().m_90583_();
        ArrayList<Coloured> hurtboxes = new ArrayList<>();
        for (CombatVolume volume : body.poseVolumes(partial)) {
            if (CombatRigDebug.visible(entity, volume.part())) {
                hurtboxes.add(new Coloured(volume, CombatRigDebug.colour(entity, volume.part())));
            }
        }
        // Because of reversed(), the keys are in descending order: with keys 9 and 4, the box with
        // key 9 is drawn first.
        hurtboxes.sort(Comparator.comparingDouble((Coloured c) -> c.volume().bounds().m_82399_().m_82557_(camera)).reversed());
        draw(stack, entity, partial, hurtboxes);

        // This check and the Valstrax check below are independent, so an entity matching both has
        // both attack sets drawn.
        if (entity instanceof ConfiguredCombatBody configured) {
            ArrayList<Coloured> attacks = new ArrayList<>();
            for (CombatVolume volume : configured.activeAttackVolumes(partial)) {
                if (CombatRigDebug.visible(entity, volume.part())) {
                    // Attack volumes ignore part colours and always use this red, which matches
                    // the red attack-window line of the HUD legend.
                    attacks.add(new Coloured(volume, 0xFF5B50));
                }
            }
            draw(stack, entity, partial, attacks);
        }
        if (entity instanceof ValstraxAssaultEntity valstrax) {
            ArrayList<Coloured> attacks = new ArrayList<>();
            for (CombatVolume volume : ValstraxCollisionDebug.activeAttackVolumes(valstrax, partial)) {
                if (CombatRigDebug.visible(entity, volume.part())) {
                    attacks.add(new Coloured(volume, 0xFF5B50));
                }
            }
            draw(stack, entity, partial, attacks);
        }
        // Without this, the last volume's colour would remain set on the shared outline buffer.
        buffer.m_109929_(255, 255, 255, 255);
    }

    /**
     * The entity position is computed from partial once per call and shared by every volume in the
     * list.
     */
    private static void draw(PoseStack stack, Entity entity, float partial, List<Coloured> volumes) {
        OutlineBufferSource buffer = Minecraft.m_91087_().m_91269_().m_110109_();
        double x = Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_());
        double y = Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_());
        double z = Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_());
        for (Coloured coloured : volumes) {
            int colour = coloured.colour();
            // Unpacks 0xRRGGBB into channels; for example, 0xFF5B50 becomes 255, 91 and 80, always
            // at full alpha.
            buffer.m_109929_((colour >> 16) & 255, (colour >> 8) & 255, colour & 255, 255);
            VertexConsumer vertices = buffer.m_6299_(RenderType.m_110491_(WHITE));
            CombatVolume volume = coloured.volume();
            Vec3 origin = volume.worldOrigin();
            // Rounded volumes are drawn as capsule quads (lines = false) and skip the box path
            // entirely.
            if (volume.rounded()) {
                RoundedContactDebug.draw(stack, vertices, volume, new Vec3(x, y, z), false);
                continue;
            }
            // The matrix is built from the current pose, then translated by the world origin minus
            // the entity position, then multiplied by the volume's unit-cube transform, so cube
            // corners at 0 and 1 land on the volume.
            Matrix4f pose = new Matrix4f(stack.m_85850_().m_252922_())
                    .translate((float) (origin.f_82479_ - x), (float) (origin.f_82480_ - y), (float) (origin.f_82481_ - z))
                    .mul(volume.unitCubeToRelative());
            for (int[] face : FACES) {
                for (int index : face) {
                    // For example, corner 6 is binary 110, giving unit-cube point (1, 1, 0) before
                    // the pose is applied.
                    vertices.m_252986_(pose, (index >> 2) & 1, (index >> 1) & 1, index & 1).m_6122_(255,255,255,255).m_7421_(0.5f,0.5f).m_5752_();
                }
            }
        }
    }

    private record Coloured(CombatVolume volume, int colour) {}
}
