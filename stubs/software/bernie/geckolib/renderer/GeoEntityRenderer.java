// Stand-in for the host's software.bernie.geckolib.renderer.GeoEntityRenderer.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T> {
}
