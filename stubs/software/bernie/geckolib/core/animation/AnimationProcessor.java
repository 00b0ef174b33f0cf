// Stand-in for the host's software.bernie.geckolib.core.animation.AnimationProcessor.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new HashMap<>();

    /** The bones of the model being animated. */
    public void setActiveModel(java.util.List<? extends CoreGeoBone> model) {
        // This stub keeps only the listed bones, while GeckoLib also registers each child bone.
        bones.clear();
        for (CoreGeoBone bone : model) bones.put(bone.getName(), bone);
    }

    public CoreGeoBone getBone(String boneName) {
        return bones.get(boneName);
    }
}
