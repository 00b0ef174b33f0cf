// Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeMap.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
}
