// Stand-in for the host's net.minecraft.world.effect.MobEffectCategory.
package net.minecraft.world.effect;

public class MobEffectCategory {
}
