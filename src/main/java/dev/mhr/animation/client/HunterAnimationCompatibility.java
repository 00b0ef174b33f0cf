/*
 * Connects hunter pose ownership to a PlayerModel and exposes the local animation mode. finish
 * asks HunterAnimator for the entity's owner; when there is one, it runs m_233569_ on seven parts,
 * clearing PlayerAnimator bends too when that mod is loaded. The owner then poses the model, and
 * finish calls m_104315_ on six further parts with the posed parts as sources. The /mhranimation
 * client command reports or switches HunterAnimationConfig.MODE, and Setup registers the
 * PlayerAnimator bridge during client setup.
 */
package dev.mhr.animation.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mhr.animation.HunterAnimationConfig;
import dev.mhr.compat.playeranimator.PlayerAnimatorBridge;
import dev.mhr.weapon.action.client.ActionPose;

import java.util.Locale;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class HunterAnimationCompatibility {
	public static boolean playerAnimatorLoaded() {
		return ModList.get().isLoaded("playeranimator");
	}

	public static void finish(PlayerModel<?> model, net.minecraft.world.entity.LivingEntity entity) {
		HunterAnimator.Owner owner = HunterAnimator.owner(entity);
		// With no owner the model is left exactly as it arrived.
		if (owner == HunterAnimator.Owner.NONE) return;
		for (ModelPart part : new ModelPart[]{
			model.f_102808_, model.f_102809_, model.f_102810_, model.f_102812_, model.f_102811_,
			model.f_102814_, model.f_102813_
		}) {
			// Runs on every listed part before the owner's apply, so the owner always works on
			// parts already passed through m_233569_ and, with PlayerAnimator loaded, with their
			// bend cleared.
			part.m_233569_();
			if (playerAnimatorLoaded()) PlayerAnimatorBridge.clearBend(part);
		}
		HunterAnimator.apply(model, entity, owner);
		// These calls must follow the owner's apply, since they read the parts it has just posed.
		model.f_102809_.m_104315_(model.f_102808_);
		model.f_103378_.m_104315_(model.f_102810_);
		model.f_103374_.m_104315_(model.f_102812_);
		model.f_103375_.m_104315_(model.f_102811_);
		model.f_103376_.m_104315_(model.f_102814_);
		model.f_103377_.m_104315_(model.f_102813_);
	}

	@SubscribeEvent
	public static void commands(
		RegisterClientCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> command =
			Commands.m_82127_("mhranimation").executes(context -> {
				context.getSource().m_288197_(
					() -> Component.m_237113_("MHR 玩家动画：" + HunterAnimationConfig.MODE.get()
						+ "；/mhranimation full 或 /mhranimation vanilla"), false);
				return 1;
			});
		// Adds one literal subcommand per Mode constant, named by its lowercase enum name.
		for (HunterAnimationConfig.Mode mode : HunterAnimationConfig.Mode.values()) {
			command.then(Commands.m_82127_(mode.name().toLowerCase(Locale.ROOT)).executes(context -> {
				// Local presentation only: never switch combat/network rules per viewer.
				HunterAnimationConfig.MODE.set(mode);
				// Saved right after it is set, and ActionPose.clearAll runs only after the new
				// mode is in place.
				HunterAnimationConfig.MODE.save();
				ActionPose.clearAll();
				context.getSource().m_288197_(
					() -> Component.m_237113_("MHR 玩家动画已切换：" + mode + "。仅改变本机显示，战斗判定保持不变。"),
					false);
				return 1;
			}));
		}
		event.getDispatcher().register(command);
	}

	public static final class Setup {
		@SubscribeEvent
		public static void setup(FMLClientSetupEvent event) {
			// PlayerAnimatorBridge is only called when ModList reports playeranimator, the same
			// check finish uses.
			if (playerAnimatorLoaded()) PlayerAnimatorBridge.register();
		}
	}

	private HunterAnimationCompatibility() {}
}
