// Stand-in for the host's software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer.
package software.bernie.geckolib.renderer.layer;

public class BlockAndItemGeoLayer<T> {
}
