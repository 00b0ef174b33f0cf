// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (a frame: camera, level, hands, HUD and screen into plain buffers).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class GameRenderer {
    /**
     * Nothing assigns these two fields, so both getters always give null here, whereas the host's
     * getters give the shaders it has loaded.
     */
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer;
    private final ForgeGui gui;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
        this.gui = new ForgeGui(minecraft);
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public ItemInHandRenderer itemInHandRenderer() {
        return itemInHandRenderer;
    }

    public ForgeGui gui() {
        return gui;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    /** The block or entity under the crosshair, within the survival reach of 3 blocks to an entity. */
    public void m_109087_(float partial) {
        Entity viewer = minecraft.m_91288_();
        if (viewer == null || minecraft.f_91073_ == null) return;
        Vec3 eye = viewer.m_20299_(partial);
        Vec3 end = eye.m_82549_(viewer.m_20154_().m_82490_(3.0));
        // No block is traced in this stub: unless an entity is found, the result is the miss built
        // at the reach's end, and blocks never cut the entity search short as they do in the host.
        HitResult hit = BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274446_(end));
        double nearest = Double.MAX_VALUE;
        for (Entity e : minecraft.f_91073_.m_6249_(viewer, new AABB(eye, end).m_82400_(1.0), Entity::m_6087_)) {
            Vec3 at = e.m_20191_().m_82390_(eye) ? eye : e.m_20191_().m_82371_(eye, end).orElse(null);
            if (at != null && at.m_82557_(eye) < nearest) {
                nearest = at.m_82557_(eye);
                hit = new EntityHitResult(e, at);
            }
        }
        minecraft.f_91077_ = hit;
        minecraft.f_91076_ = hit instanceof EntityHitResult entityHit ? entityHit.m_82443_() : null;
    }

    /** One frame: the render tick events around the level (when one is open), the hands, the HUD, then the open screen. */
    public void m_109093_(float partial, long nanos, boolean renderLevel) {
        minecraft.setFrameTime(partial);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        if (renderLevel && minecraft.f_91073_ != null && minecraft.m_91288_() != null) {
            renderLevel(partial, nanos, new PoseStack());
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            gui.render(graphics, partial);
        }
        if (minecraft.f_91080_ != null) {
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            // The screen always gets 0, 0 as the mouse position here, where the host passes the
            // scaled cursor position.
            minecraft.f_91080_.m_88315_(graphics, 0, 0, partial);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.f_91080_, graphics, 0, 0, partial));
        }
        buffers.m_109911_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    private void renderLevel(float partial, long nanos, PoseStack pose) {
        m_109087_(partial);
        Entity viewer = minecraft.m_91288_();
        mainCamera.m_90575_(minecraft.f_91073_, viewer, !minecraft.f_91066_.m_92176_().m_90612_(), minecraft.f_91066_.m_92176_().m_90613_(), partial);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(mainCamera, partial, mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        minecraft.m_91106_().m_120361_(mainCamera);
        minecraft.f_91060_.renderLevel(pose, partial, nanos, mainCamera);
        if (minecraft.f_91066_.m_92176_().m_90612_()) {
            // The hands are always drawn full-bright here, whereas the host passes the light at
            // the player's position.
            itemInHandRenderer.m_109314_(partial, new PoseStack(), minecraft.m_91269_().m_110104_(), minecraft.f_91074_, 15728880);
        }
    }
}
