/*
 * Walks from a direct attacker to the server player who should be credited. Each step follows a
 * projectile to its m_19749_ entity, a controlled ridden creature to its rider, or a tamed
 * companion (m_21824_) to its m_269323_ entity. Any other entity, or a chain that runs out, ends
 * the walk with null.
 */
package dev.mhr.hunting;

import dev.mhr.attachment.RideAttachments;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;

/** Resolves the player credited for an attack through projectiles, ridden creatures and tamed companions. */
public final class HuntCredit {
    @Nullable
    public static ServerPlayer player(Entity victim, DamageSource source) {
        // Prefers m_7639_ and falls back to m_7640_ only when the former is null.
        return player(victim, source.m_7639_() != null ? source.m_7639_() : source.m_7640_());
    }

    @Nullable
    public static ServerPlayer player(Entity victim, @Nullable Entity attacker) {
        // At most four entities are examined (depth 0 to 3), so a player reached only on a fifth
        // step yields null; this also ends any cycle.
        for (int depth = 0; attacker != null && depth < 4; depth++) {
            if (attacker instanceof ServerPlayer p) {
                // A player found here ends the walk for good: it is credited only if alive by
                // m_6084_, not m_213877_ or m_5833_, and in the victim's level.
                return p.m_6084_() && !p.m_213877_() && !p.m_5833_()
                        && p.m_9236_() == victim.m_9236_() ? p : null;
            }
            if (attacker instanceof Projectile projectile) attacker = projectile.m_19749_();
            else {
                RideController ride = RideControllers.of(attacker);
                // The ride check comes before the tame check, so a controlled mount that is also
                // tamed credits its rider.
                if (ride != null && ride.controlled()
                        && RideAttachments.rider(ride.entity()) instanceof ServerPlayer rider) attacker = rider;
                else if (attacker instanceof TamableAnimal companion && companion.m_21824_()) {
                    attacker = companion.m_269323_();
                } else return null;
            }
        }
        return null;
    }

    private HuntCredit() {}
}
