// Stand-in for the host's net.minecraft.advancements.CriterionTrigger.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public interface CriterionTrigger<T> {
    ResourceLocation m_7295_();
}
