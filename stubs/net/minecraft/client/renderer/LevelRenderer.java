// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer (the level's frame: dirty sections re-read, entities and particles drawn into plain buffers, the stage events).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final Set<Long> dirtySections = new HashSet<>();
    /** The entities the last frame drew outlined, printed when they change (the plain renderer shows no outline). */
    public List<String> outlined = List.of();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green,
            float blue, float alpha) {
    }

    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return 15728880;
    }

    /** Marks the section for rebuilding; the next frame reads its blocks again. */
    public void m_109770_(int x, int y, int z) {
        dirtySections.add(SectionPos.m_123209_(x, y, z));
    }

    /**
     * The level's part of a frame, in the host's order of stages; the camera's own entity draws only when the camera is detached,
     * an entity that asks for an outline into the outline buffer (white: no team colours here).
     */
    public void renderLevel(PoseStack pose, float partial, long nanos, Camera camera) {
        Frustum frustum = new Frustum();
        Matrix4f projection = new Matrix4f();
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, projection, partial, camera, frustum);
        for (long section : List.copyOf(dirtySections)) compile(SectionPos.m_123184_(section));
        dirtySections.clear();
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, pose, projection, partial, camera, frustum);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 at = camera.m_90583_();
        boolean detached = !minecraft.f_91066_.m_92176_().m_90612_();
        List<String> outlined = new ArrayList<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity == camera.m_90592_() && !detached || !minecraft.m_91290_().m_114397_(entity, frustum, at.f_82479_, at.f_82480_, at.f_82481_)) continue;
            double x = Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()), y = Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
                    z = Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_());
            MultiBufferSource target = buffers;
            if (entity.hasCustomOutlineRendering(minecraft.f_91074_)) {
                OutlineBufferSource outline = minecraft.m_91269_().m_110109_();
                outline.m_109929_(255, 255, 255, 255);
                target = outline;
                outlined.add(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()) + " #" + entity.m_19879_());
            }
            minecraft.m_91290_().m_114384_(entity, x - at.f_82479_, y - at.f_82480_, z - at.f_82481_, Mth.m_14179_(partial, entity.f_19859_, entity.m_146908_()),
                    partial, pose, target, 15728880);
        }
        if (!outlined.equals(this.outlined)) System.out.println("Outlined " + outlined);
        this.outlined = outlined;
        buffers.m_109911_();
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, projection, partial, camera, frustum);
        minecraft.f_91061_.render(pose, buffers, camera, partial);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, projection, partial, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, projection, partial, camera, frustum);
    }

    private static void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f projection, float partial, Camera camera, Frustum frustum) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, partial, camera, frustum));
    }

    /** A section's mesh is built from the block states its region reads; the plain renderer keeps no mesh. */
    private void compile(SectionPos section) {
        RenderChunkRegion region = new RenderChunkRegion(minecraft.f_91073_);
        BlockPos origin = new BlockPos(section.m_123170_() << 4, section.m_123206_() << 4, section.m_123222_() << 4);
        for (BlockPos pos : BlockPos.m_121976_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                origin.m_123341_() + 15, origin.m_123342_() + 15, origin.m_123343_() + 15)) {
            region.m_8055_(pos);
        }
    }
}
