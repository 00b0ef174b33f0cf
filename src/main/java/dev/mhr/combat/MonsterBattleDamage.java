/*
 * High-priority Forge hurt listener that multiplies the damage by 5 when a server-side non-player
 * target is hurt by a monster of the "mhr" namespace. The attacker is the source's causing entity
 * or, when that is null and the direct entity is a projectile, the projectile's owner. For
 * example, 4 damage becomes 20.
 */
package dev.mhr.combat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Multiplies damage that this mod's monsters deal to non-player entities. */
@Mod.EventBusSubscriber(modid = "mhr")
public final class MonsterBattleDamage {
	public static final float NON_PLAYER_MULTIPLIER = 5.0F;

	private static boolean modMonster(Entity entity) {
		// A null attacker fails the instanceof test and yields false. Otherwise the entity must be
		// a Mob that is also a Monster or a MonsterCombatant.
		if (!(entity instanceof Mob) || !(entity instanceof Monster) && !(entity instanceof MonsterCombatant)) return false;
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return id != null && id.m_135827_().equals("mhr");
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void hurt(LivingHurtEvent event) {
		if (event.getEntity() instanceof Player || event.getEntity().m_9236_().f_46443_) {
			return;
		}
		Entity attacker = event.getSource().m_7639_();
		if (attacker == null && event.getSource().m_7640_() instanceof Projectile projectile) {
			attacker = projectile.m_19749_();
		}
		// Self-inflicted damage is excluded even from these monsters.
		if (attacker != event.getEntity() && modMonster(attacker)) event.setAmount(event.getAmount()
				* NON_PLAYER_MULTIPLIER);
	}

	private MonsterBattleDamage() {}
}
