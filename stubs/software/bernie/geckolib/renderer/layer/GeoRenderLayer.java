// Stand-in for the host's software.bernie.geckolib.renderer.layer.GeoRenderLayer.
package software.bernie.geckolib.renderer.layer;

public class GeoRenderLayer<T> {
}
