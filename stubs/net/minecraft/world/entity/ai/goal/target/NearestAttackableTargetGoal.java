// Stand-in for the host's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    @Nullable
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * mustSee and mustReach are taken but ignored, while the game's goal can demand line of sight
     * and a path to the target.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
        super(mob);
        this.targetType = targetType;
        randomInterval = interval;
        this.selector = selector;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && mob.m_217043_().m_188503_(randomInterval) != 0) return false;
        double range = mob.m_21133_(Attributes.f_22277_);
        targetMob = null;
        double best = range * range;
        for (T e : mob.m_9236_().m_45976_(targetType, mob.m_20191_().m_82377_(range, 4.0, range))) {
            if (e == mob || !mob.m_6779_(e) || selector != null && !selector.test(e)) continue;
            double d = mob.m_20280_(e);
            if (d < best) {
                best = d;
                targetMob = e;
            }
        }
        return targetMob != null;
    }
}
