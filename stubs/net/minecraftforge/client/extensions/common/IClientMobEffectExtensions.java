// Stand-in for the host's net.minecraftforge.client.extensions.common.IClientMobEffectExtensions.
package net.minecraftforge.client.extensions.common;

import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    /**
     * Forge's other hooks are absent.
     */
    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }
}
