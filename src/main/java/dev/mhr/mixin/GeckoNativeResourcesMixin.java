/*
 * For resources in the mhr namespace only, the GeckoLib cache's loading filter rejects files under
 * geo/ that lack .geo.json and files under animations/ that lack .animation.json. Other namespaces
 * and other paths are left to GeckoLib's own check.
 */
package dev.mhr.mixin;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.GeckoLibCache;

@Mixin(value = GeckoLibCache.class, remap = false)
public abstract class GeckoNativeResourcesMixin {
    @Inject(method = "lambda$loadResources$3", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mhr$onlyGeckoFormats(
            ResourceLocation id, CallbackInfoReturnable<Boolean> result
    ) {
        // Any namespace other than mhr falls straight through to the filter's own logic.
        if (!id.m_135827_().equals("mhr")) return;
        String path = id.m_135815_();
        // For example, geo/x.json is rejected, while geo/x.geo.json continues to the normal check.
        if ((path.startsWith("geo/") && !path.endsWith(".geo.json")) ||
                (path.startsWith("animations/") && !path.endsWith(".animation.json")))
            result.setReturnValue(false);
    }

}
