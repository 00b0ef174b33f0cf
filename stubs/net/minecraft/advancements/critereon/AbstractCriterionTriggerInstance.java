// Stand-in for the host's net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance.
package net.minecraft.advancements.critereon;

public class AbstractCriterionTriggerInstance {
}
