// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green,
            float blue, float alpha) {
    }

    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return 15728880;
    }

    public void m_109770_(int x, int y, int z) {
    }
}
