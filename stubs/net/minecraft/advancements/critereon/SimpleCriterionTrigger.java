// Stand-in for the host's net.minecraft.advancements.critereon.SimpleCriterionTrigger.
package net.minecraft.advancements.critereon;

public class SimpleCriterionTrigger<T> {
}
