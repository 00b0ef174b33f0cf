/*
 * Adds a player render layer that draws weapons carried on the back. layers attaches it to the
 * renderer of every player skin, and models registers the long-sword sheath models for three
 * series. Each frame the layer draws the sheath through ActionPose, and then draws the sheathed
 * weapon on the body only when WeaponCarry.sheathed holds and ActionPose.renderBack did not
 * already draw it. Dual blades are drawn twice, from copies tagged MhrRenderSide 1 and 2, and
 * ValstraxWeaponGlow reads that tag to choose a glow model.
 */
package dev.mhr.weapon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.weapon.HuntingWeaponItem;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.action.client.ActionPose;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Quaternionf;

public final class WeaponCarryLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public WeaponCarryLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            var renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer player) player.m_115326_(new WeaponCarryLayer(player));
        }
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        for (String series : List.of("khezu", "tigrex", "valstrax")) {
            // Produces mhr:item/khezu_longsword_sheath and likewise for tigrex and valstrax, so
            // that those models are loaded.
            event.register(new ResourceLocation("mhr", "item/" + series + "_longsword_sheath"));
        }
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limb, float animation, float partial, float age, float yaw, float pitch) {
        if (player.m_20145_()) return;
        // The sheath is drawn before the sheathed check, so it also shows while the weapon is out.
        ActionPose.renderSheath(this.m_117386_(), player, pose, buffers, light);
        if (!WeaponCarry.sheathed(player)) return;
        // A true result means renderBack drew the weapon itself, and the default placement below
        // is skipped.
        if (ActionPose.renderBack(this.m_117386_(), player, pose, buffers, light)) return;
        ItemStack original = player.m_21205_();
        HuntingWeaponItem weapon = (HuntingWeaponItem) original.m_41720_();
        // count is 2 only for dual blades, which draw one blade on each side of the back.
        int count = weapon.kind() == HuntingWeaponItem.Kind.DUAL_BLADE ? 2 : 1;
        for (int side = 0; side < count; side++) {
            // The side tag goes onto the stack returned by m_41777_ rather than onto original, so
            // the player's real item is never tagged.
            ItemStack stack = original.m_41777_();
            if (count == 2) stack.m_41784_().m_128405_("MhrRenderSide", side + 1);
            // Each blade gets its own push and pop, so the first blade's transform never carries
            // into the second.
            pose.m_85836_();
            this.m_117386_().f_102810_.m_104299_(pose);
            // Offset onto the back, then tilt around Z (mirrored for the second blade).
            pose.m_85837_(count == 2 ? side == 0 ? -0.19D : 0.19D : 0D, .35D, .26D);
            // Worked values: a single weapon sits at x 0 with a 35 degree tilt; for dual blades
            // side 0 sits at -0.19 with 35 degrees and side 1 at 0.19 with -35 degrees.
            pose.m_252781_(new Quaternionf().rotationXYZ(0F, 0F, (float) Math.toRadians(count == 2 ? side == 0 ? 35 : -35 : 35)));
            Minecraft.m_91087_().m_91291_().m_269491_(player, stack, ItemDisplayContext.FIXED,
                    false, pose, buffers, player.m_9236_(), light, OverlayTexture.f_118083_, player.m_19879_());
            pose.m_85849_();
        }
    }
}
