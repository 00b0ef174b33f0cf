/*
 * Forge event handlers for mod id mhr shield riders and mounts. A rider on a controlled mount it
 * belongs to ignores attacks and falls, an evading controlled mount ignores attacks, and damage to
 * some mounts is cut to 5%. afterHit turns a mount's hit into launch contact or a punisher topple.
 */
package dev.mhr.hunting;

import dev.mhr.attachment.RideAttachments;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.MonsterKnockdown;
import dev.mhr.creature.barroth.BarrothEntity;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.entity.KhezuEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhr")
public final class RideProtection {
	/**
	 * Whether the rider sits on a controlled mount it belongs to; on the client, whether
	 * it is the mount's controlling passenger.
	 */
	public static boolean protectsRider(LivingEntity rider) {
		var controller = RideControllers.of(rider.m_20202_());
		return controller != null && controller.controlled() && (rider.m_9236_().f_46443_ ? controller.entity().m_146895_() == rider : RideAttachments.owns(controller.entity(), rider));
	}

	/**
	 * Highest priority, so the cancel lands before lower-priority handlers see the attack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void attack(LivingAttackEvent event) {
		var victim = event.getEntity();
		if (victim.m_9236_().f_46443_)
			return;
		if (protectsRider(victim)) {
			event.setCanceled(true);
			return;
		}
		// Uses the victim's own controller when the victim is a mount. Otherwise it uses the
		// vehicle's controller, kept only if the mount's attachments own the victim.
		var own = RideControllers.of(victim);
		if (own == null) {
			own = RideControllers.of(victim.m_20202_());
			if (own != null && !RideAttachments.owns(own.entity(), victim))
				own = null;
		}
		if (own != null && own.controlled() && own.evading())
			event.setCanceled(true);
	}

	/**
	 * Runs on both sides, and also clears the stored fall distance.
	 */
	@SubscribeEvent
	public static void falling(LivingFallEvent event) {
		var rider = event.getEntity();
		var controller = RideControllers.of(rider.m_20202_());
		if (controller != null && controller.controlled() && RideAttachments.owns(controller.entity(), rider)) {
			rider.f_19789_ = 0;
			event.setCanceled(true);
		}
	}

	/**
	 * Lowest priority, so the cut applies to whatever amount the other handlers left.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingDamageEvent event) {
		var hunted = event.getEntity();
		if (hunted.m_9236_().f_46443_)
			return;
		var ride = RideControllers.of(hunted);
		if (ride != null && ride.ready()) {
			// A ready mount takes 5% of the damage, so 40 becomes 2.
			event.setAmount(event.getAmount() * 0.05f);
			return;
		}
		if (!(hunted instanceof BarrothEntity) && !(hunted instanceof KhezuEntity) && !(hunted instanceof TigrexEntity) && !(hunted instanceof ValstraxAssaultEntity))
			return;
		var source = event.getSource();
		// Damage is cut only when no player is the attacker, the direct source or a projectile's
		// owner, and only while the mount is controlled.
		if (!(source.m_7639_() instanceof Player) && !(source.m_7640_() instanceof Player) && !(source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof Player) && ride != null && ride.controlled())
			event.setAmount(event.getAmount() * 0.05f);
	}

	public static void afterHit(AttackContext.Hit hit) {
		// The attacker must itself have a ride controller, so this reacts only to hits dealt by a
		// controlled mount.
		if (!(hit.source().m_7639_() instanceof LivingEntity player))
			return;
		var ride = RideControllers.of(player);
		if (ride == null || !ride.controlled())
			return;
		if (ride.launching())
			RideTransfer.contact(player, hit.target());
		else if (ride.punisherAvailable() && !(hit.target() instanceof Player))
			MonsterKnockdown.mountedTopple(player, hit.target());
	}

	private RideProtection() {}
}
