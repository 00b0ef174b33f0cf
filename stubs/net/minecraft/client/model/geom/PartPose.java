// Stand-in for the host's net.minecraft.client.model.geom.PartPose.
package net.minecraft.client.model.geom;

public final class PartPose {
    public static final PartPose f_171404_ = m_171419_(0, 0, 0);
    public final float f_171405_;
    public final float f_171406_;
    /**
     * Package-private here, like the rotations; the real class makes all six fields public.
     */
    final float z;
    final float xRot;
    final float yRot;
    final float zRot;

    PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.f_171405_ = x;
        this.f_171406_ = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public static PartPose m_171419_(float x, float y, float z) {
        return new PartPose(x, y, z, 0, 0, 0);
    }
}
