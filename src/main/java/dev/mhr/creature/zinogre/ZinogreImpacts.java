/*
 * Chooses the hit response for a Zinogre attack from the action that landed it. Slam-type actions
 * go through ImpactResponse with SLAM. Three groups of uppers, charges and somersaults launch the
 * target through LaunchedEffect, each group with its own fixed pair of numbers. Every other action
 * falls back to KNOCKBACK, and the chosen call's boolean is returned unchanged.
 */
package dev.mhr.creature.zinogre;

import dev.mhr.combat.HitReaction;
import dev.mhr.combat.ImpactResponse;
import dev.mhr.combat.LaunchedEffect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ZinogreImpacts {
    public static boolean apply(String action, LivingEntity target, Vec3 horizontal, ZinogreEntity self) {
        return switch (action) {
            case "punch_left", "punch_right", "tail_slam", "back_slam", "back_slam_hold", "back_slam_end", "jump_attack", "jump_attack_land"
                    -> ImpactResponse.apply(HitReaction.SLAM, target, horizontal, self);
            case "upper", "upper_follow", "upper_right", "upper_right_follow"
                    -> LaunchedEffect.launch(target, horizontal, self, 0.48, 0.82);
            case "headbutt", "rush_start", "rush", "rush_end", "ride_launch"
                    -> LaunchedEffect.launch(target, horizontal, self, 0.72, 0.48);
            case "somersault", "somersault_land", "somersault_right", "somersault_right_land"
                    -> LaunchedEffect.launch(target, horizontal, self, 0.55, 0.64);
            default -> ImpactResponse.apply(HitReaction.KNOCKBACK, target, horizontal, self);
        };
    }

    private ZinogreImpacts() {}
}
