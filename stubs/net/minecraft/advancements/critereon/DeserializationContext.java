// Stand-in for the host's net.minecraft.advancements.critereon.DeserializationContext.
package net.minecraft.advancements.critereon;

public class DeserializationContext {
}
