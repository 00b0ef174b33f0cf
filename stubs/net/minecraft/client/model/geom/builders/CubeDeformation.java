// Stand-in for the host's net.minecraft.client.model.geom.builders.CubeDeformation.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);
    /**
     * One growth for all three axes; the real class keeps one per axis.
     */
    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
