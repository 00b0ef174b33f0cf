// Stand-in for the host's net.minecraft.advancements.critereon.SerializationContext.
package net.minecraft.advancements.critereon;

public class SerializationContext {
}
