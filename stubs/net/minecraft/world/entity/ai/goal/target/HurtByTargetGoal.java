// Stand-in for the host's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob) {
        super(mob);
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        // Unlike the game, no ignored-attacker classes or targeting conditions; only m_6779_.
        LivingEntity attacker = mob.m_21188_();
        return attacker != null && mob.m_21213_() != timestamp && mob.m_6779_(attacker);
    }

    @Override
    public void m_8056_() {
        targetMob = mob.m_21188_();
        timestamp = mob.m_21213_();
        super.m_8056_();
    }
}
