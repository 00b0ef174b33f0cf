// Stand-in for the host's net.minecraft.advancements.critereon.ContextAwarePredicate.
package net.minecraft.advancements.critereon;

public class ContextAwarePredicate {
}
