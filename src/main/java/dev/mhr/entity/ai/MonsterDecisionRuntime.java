package dev.mhr.entity.ai;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Pure predicates for the natural-AI boundary. */
public final class MonsterDecisionRuntime {
    public static boolean canRunNatural(MonsterControlArbiter.Owner owner, boolean persistentNoAi) {
        // Natural AI runs only when the arbiter picks NATURAL and the persistent no-AI flag is
        // off.
        return !persistentNoAi && owner == MonsterControlArbiter.Owner.NATURAL;
    }

    public static boolean targetable(LivingEntity candidate) {
        // A null candidate is never targetable. A Player also fails when m_7500_ is true.
        return candidate != null && candidate.m_6084_() && candidate.f_20919_ == 0
                && !candidate.m_213877_() && !candidate.m_5833_()
                && (!(candidate instanceof Player player) || !player.m_7500_());
    }

    public static boolean targetable(Mob hunter, LivingEntity candidate) {
        // Excludes the hunter itself and any candidate in a different level.
        return targetable(candidate) && candidate != hunter && candidate.m_9236_() == hunter.m_9236_()
                && !hunter.m_20363_(candidate) && !hunter.m_7307_(candidate);
    }

    /** True for a non-null current target that fails the caller's validity predicate. */
    public static boolean targetInvalid(LivingEntity target, Predicate<LivingEntity> valid) {
        return target != null && !valid.test(target);
    }

    /** A null current target counts as a change only when a target was bound before. */
    public static boolean targetChanged(UUID rememberedOwner, LivingEntity current) {
        // A remembered id with a null current target gives true. No remembered id always gives
        // false.
        return rememberedOwner != null && (current == null || !rememberedOwner.equals(current.m_20148_()));
    }

    private MonsterDecisionRuntime() {}
}
