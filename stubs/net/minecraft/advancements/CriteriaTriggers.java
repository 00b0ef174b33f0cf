// Stand-in for the host's net.minecraft.advancements.CriteriaTriggers.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.critereon.ConsumeItemTrigger;
import net.minecraft.resources.ResourceLocation;

public final class CriteriaTriggers {
    private static final Map<ResourceLocation, CriterionTrigger<?>> CRITERIA = new HashMap<>();
    /**
     * Only this trigger is registered, unlike the host, which registers every vanilla trigger.
     */
    public static final ConsumeItemTrigger f_10592_ = m_10595_(new ConsumeItemTrigger());

    private CriteriaTriggers() { }

    public static <T extends CriterionTrigger<?>> T m_10595_(T trigger) {
        if (CRITERIA.putIfAbsent(trigger.m_7295_(), trigger) != null) throw new IllegalArgumentException("Duplicate criterion id " + trigger.m_7295_());
        return trigger;
    }

    public static CriterionTrigger<?> m_10597_(ResourceLocation id) {
        return CRITERIA.get(id);
    }
}
