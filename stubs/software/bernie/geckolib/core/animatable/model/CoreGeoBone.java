// Stand-in for the host's software.bernie.geckolib.core.animatable.model.CoreGeoBone.
package software.bernie.geckolib.core.animatable.model;

public class CoreGeoBone {
}
