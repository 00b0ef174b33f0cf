/*
 * Client-side wiring for the guild counter. While a GuildScreen is open, the HUD and first-person
 * hand renders are cancelled. receive copies server snapshot data into the open GuildMenu only
 * when the container ids match. Setup links the menu type to GuildScreen, and a player-shaped
 * renderer tilts four model parts according to the entity's greeting timer.
 */
package dev.mhr.guild.client;

import dev.mhr.guild.GuildMenu;
import dev.mhr.guild.GuildModule;
import dev.mhr.guild.GuildNetwork;
import dev.mhr.guild.HinoaEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class GuildClient {
    public static final class CounterPresentation {
        /**
         * Cancels RenderGuiEvent.Pre only while the current screen (f_91080_) is a GuildScreen.
         */
        @SubscribeEvent public static void hideHud(RenderGuiEvent.Pre event) {
            if (Minecraft.m_91087_().f_91080_ instanceof GuildScreen) event.setCanceled(true);
        }
        // Hiding the first-person hand stops the held item from drawing
        // over the guild screen.
        @SubscribeEvent public static void hideHand(RenderHandEvent event) {
            if (Minecraft.m_91087_().f_91080_ instanceof GuildScreen) event.setCanceled(true);
        }
    }

    public static void receive(GuildNetwork.Snapshot packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Drops the packet if there is no player, the open menu is not a GuildMenu, its f_38840_
        // differs from packet.menu(), or the data is null. In each of these cases the existing
        // clientData stays in place.
        if (player != null && player.f_36096_ instanceof GuildMenu menu
                && menu.f_38840_ == packet.menu() && packet.data() != null) {
            menu.clientData = packet.data();
        }
    }

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers registration onto the setup queue. The cast selects the
        // ScreenConstructor type for GuildScreen::new.
        event.enqueueWork(() -> MenuScreens.m_96206_(GuildModule.MENU.get(),
                (MenuScreens.ScreenConstructor<GuildMenu, GuildScreen>)GuildScreen::new));
    }

    @SubscribeEvent public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        // Player-shaped model that bows while the greeting timer runs.
        event.registerEntityRenderer(GuildModule.HINOA.get(), context ->
                new MobRenderer<HinoaEntity, PlayerModel<HinoaEntity>>(context,
                new PlayerModel<HinoaEntity>(context.m_174023_(ModelLayers.f_171162_), false) {
            @Override public void m_6973_(HinoaEntity entity, float limb, float amount,
                    float age, float yaw, float pitch) {
                super.m_6973_(entity, limb, amount, age, yaw, pitch);
                // The bow follows a sine over the 30-tick timer: 0 at 30 and at 0, and a peak of
                // 0.22 at 15, since sin(15/30·pi) = 1.
                float bow = (float) Math.sin(entity.greeting() / 30.0F * Math.PI) * 0.22F;
                // The offsets are added on top of the pose that super.m_6973_ has just set, so
                // they must come after that call.
                f_102810_.f_104203_ += bow;
                f_102808_.f_104203_ += bow;
                f_102812_.f_104203_ += bow;
                f_102811_.f_104203_ += bow;
                // Each paired part takes its base part via m_104315_ after the offset is added, so
                // it receives the bowed value.
                f_102809_.m_104315_(f_102808_);
                f_103378_.m_104315_(f_102810_);
                f_103374_.m_104315_(f_102812_);
                f_103375_.m_104315_(f_102811_);
            }
        }, 0.5F) {
            @Override public ResourceLocation m_5478_(HinoaEntity entity) {
                // Every Hinoa entity uses the same texture in the "mhr" namespace, whatever its
                // state.
                return new ResourceLocation("mhr", "textures/entity/hinoa/hinoa_skin.png");
            }
        });
    }
    private GuildClient() {}
}
