// Stand-in for the host's software.bernie.geckolib.model.GeoModel.
package software.bernie.geckolib.model;

public class GeoModel<T> {
}
