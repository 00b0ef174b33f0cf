// Stand-in for the host's net.minecraft.world.entity.ai.Brain (the mod's mobs use goals, so it holds no behaviours).
package net.minecraft.world.entity.ai;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class Brain<E extends LivingEntity> {
    public void m_21933_(ServerLevel level, LivingEntity owner) {
    }
}
