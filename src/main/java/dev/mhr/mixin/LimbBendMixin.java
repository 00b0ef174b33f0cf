/*
 * Lets CurvedSkin and LimbBend take over drawing a model part's cubes, and keeps their per-part
 * state in step with vanilla's copy and reset of part poses. At compile time CurvedSkin is checked
 * first, so a part known to both is drawn by CurvedSkin, and either path cancels vanilla's cube
 * drawing. Copying a pose carries both states to this part, and resetting the pose clears both.
 */
package dev.mhr.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.animation.client.CurvedSkin;
import dev.mhr.client.LimbBend;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders curved or bent model parts in place of vanilla's cube compilation. */
@Mixin(ModelPart.class)
public abstract class LimbBendMixin {
    /**
     * The part's cube list, handed to whichever renderer takes over.
     */
    @Shadow
    @Final
    private List<ModelPart.Cube> f_104212_;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void mhr$bend(PoseStack.Pose pose, VertexConsumer consumer, int light,
            int overlay, float red, float green, float blue, float alpha,
            CallbackInfo ci) {
        ModelPart part = (ModelPart) (Object) this;
        if (CurvedSkin.has(part)) {
            CurvedSkin.render(part, f_104212_, pose, consumer,
                    light, overlay, red, green, blue, alpha);
            ci.cancel();
        } else if (LimbBend.get(part) != null) {
            // Reached only when CurvedSkin has nothing for the part and LimbBend.get returns
            // non-null.
            LimbBend.render(part, f_104212_, pose, consumer,
                    light, overlay, red, green, blue, alpha);
            ci.cancel();
        }
    }

    @Inject(method = "copyFrom", at = @At("TAIL"))
    private void mhr$copy(ModelPart source, CallbackInfo ci) {
        LimbBend.copy((ModelPart) (Object) this, source);
        CurvedSkin.copy((ModelPart) (Object) this, source);
    }

    @Inject(method = "resetPose", at = @At("TAIL"))
    private void mhr$reset(CallbackInfo ci) {
        LimbBend.clear((ModelPart) (Object) this);
        CurvedSkin.clear((ModelPart) (Object) this);
    }
}
