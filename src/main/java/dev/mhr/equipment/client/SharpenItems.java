/*
 * Draws the main-hand item along the line between two hand positions, plus a small whetstone near
 * the other hand, while Actions has a state for the entity. render builds a frame of three
 * perpendicular axes from the right-to-left vector and turns it into one rotation. Both items use
 * that rotation, each drawn through draw inside its own m_85836_/m_85849_ pair.
 */
package dev.mhr.equipment.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.equipment.EquipmentModule;
import dev.mhr.weapon.PairAppearance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SharpenItems {
    /**
     * right is where the blade starts and left is where the whetstone sits. The method draws
     * nothing when Actions has no state for the actor.
     */
    public static void render(LivingEntity actor, PoseStack pose, MultiBufferSource buffers, int light, Vector3f right, Vector3f left, float partial) {
        Actions.State state = Actions.get(actor);
        if (state == null) return;
        float progress = state.progress(partial);
        Vector3f edge = new Vector3f(left).sub(right);
        float length = edge.length();
        // When the hands are closer than 0.03 there is no usable direction, so nothing is drawn
        // rather than normalizing a near-zero vector.
        if (length < 0.03F) return;
        edge.normalize();
        // Axis perpendicular to the blade, preferring world Z and falling back to Y when the blade points along Z
        Vector3f side = new Vector3f(0, 0, 1).sub(new Vector3f(edge).mul(edge.z));
        // Example: a blade along (0,0,1) leaves Z minus its projection at zero length, so Y minus
        // its projection is used instead, here (0,1,0).
        if (side.lengthSquared() < 0.001F) side.set(0, 1, 0).sub(new Vector3f(edge).mul(edge.y));
        side.normalize();
        // guard is perpendicular to both side and edge, which completes the frame.
        Vector3f guard = new Vector3f(side).cross(edge).normalize();
        // Rotate the item's diagonal onto the blade direction
        Vector3f diagonal = new Vector3f(edge).sub(guard).mul(0.70710677F);
        Vector3f normal = new Vector3f(edge).add(guard).mul(0.70710677F);
        // The matrix columns send the item's X, Y and Z axes to diagonal, normal and side. The
        // item's (1,1,0)/√2 diagonal then maps to ((edge−guard)+(edge+guard))/2 = edge.
        Quaternionf oriented = new Quaternionf().setFromNormalized(new Matrix3f(diagonal, normal, side));
        pose.m_85836_();
        pose.m_252880_(right.x, right.y, right.z);
        pose.m_252781_(oriented);
        pose.m_85841_(1.05F, 1.05F, 1.05F);
        // The shift runs along the item's diagonal, which now lies on edge:
        // 0.25·1.05·(diagonal+normal) = 0.2625·√2·edge, about 0.37 from right toward left.
        pose.m_85837_(0.25D, 0.25D, 0);
        draw(actor, PairAppearance.hand(actor, InteractionHand.MAIN_HAND, actor.m_21205_()), pose, buffers, light);
        pose.m_85849_();
        // The whetstone appears only for progress strictly between 0.07 and 0.96, so it is absent
        // at the start and end of the action.
        if (progress > 0.07F && progress < 0.96F) {
            // The stone is offset 0.045 along side from left and reuses the blade rotation at 0.45
            // scale.
            Vector3f stone = new Vector3f(left).add(new Vector3f(side).mul(0.045F));
            pose.m_85836_();
            pose.m_252880_(stone.x, stone.y, stone.z);
            pose.m_252781_(oriented);
            pose.m_85841_(0.45F, 0.45F, 0.45F);
            draw(actor, new ItemStack(EquipmentModule.WHETSTONE.get()), pose, buffers, light);
            pose.m_85849_();
        }
    }

    private static void draw(LivingEntity actor, ItemStack item, PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft.m_91087_().m_91291_().m_269128_(item, ItemDisplayContext.NONE, light, OverlayTexture.f_118083_, pose, buffers, actor.m_9236_(), actor.m_19879_());
    }

}
