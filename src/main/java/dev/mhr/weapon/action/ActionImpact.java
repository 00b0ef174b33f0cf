/*
 * Starts a hit-stop when an attack lands on the server. It picks a length, writes it into the
 * DualBlades or HunterActions state and syncs that state. It then spawns particles and plays a
 * sound at the hit point, both scaled by the length, and sends an Impact packet to the attacking
 * player. Non-server players return at once.
 */
package dev.mhr.weapon.action;

import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualNetwork;
import dev.mhr.weapon.dual.DualState;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Server-side hit-stop entry shared by Great Sword and Dual Blades actions. */
public final class ActionImpact {
    public static void landed(Player player, Vec3 point) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        boolean dual = DualBlades.equipped(serverPlayer);
        // Dual blades always get 1; HunterActions with gs true get 3 at chargeLevel 2 or more and
        // 2 otherwise; all other cases get 1.
        int stop = dual ? 1
                : HunterActions.gs(serverPlayer) ? (HunterActions.state(serverPlayer).chargeLevel >= 2 ? 3 : 2) : 1;
        if (dual) {
            DualState state = DualBlades.state(serverPlayer);
            // A running hit-stop is neither extended nor restarted, and no particles, sound or
            // packet follow.
            if (state.hitStop > 0) return;
            state.hitStop = stop; state.pausedThisTick = true; ++state.impactSequence;
            DualNetwork.sync(serverPlayer);
        } else {
            ActionState state = HunterActions.state(serverPlayer);
            if (state.hitStop > 0) return;
            state.hitStop = stop; state.pausedThisTick = true; ++state.impactSequence;
            ActionNetwork.sync(serverPlayer);
        }
        // Particle count is 3 + 2 × stop, so 9 for stop 3. Volume rises 0.10 per stop and non-dual
        // pitch falls 0.09 per stop, so stop 2 gives volume 0.75 and pitch 0.87. Stop 3 or more
        // selects the other sound.
        serverPlayer.m_284548_().m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                3 + stop * 2, 0.08, 0.08, 0.08, 0.025);
        serverPlayer.m_284548_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                stop >= 3 ? SoundEvents.f_12313_ : SoundEvents.f_12316_,
                SoundSource.PLAYERS, 0.55f + stop * 0.10f, dual ? 1.30f : 1.05f - stop * 0.09f);
        ActionNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                new ActionNetwork.Impact(serverPlayer.m_19879_(), serverPlayer.m_20148_(),
                        serverPlayer.m_9236_().m_46472_().m_135782_(), stop));
    }
    private ActionImpact() {}
}
