// Stand-in for the host's net.minecraft.client.Camera.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;
    private float yRot;
    private float xRot;

    /** At the entity's eyes, looking its way; a detached camera sits 4 blocks behind (or in front, mirrored). */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partial) {
        this.entity = entity;
        setAnglesInternal(entity.m_5675_(partial), entity.m_5686_(partial));
        Vec3 eye = entity.m_20299_(partial);
        m_90584_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        if (detached) {
            double zoom = m_90566_(4.0);
            m_90581_(position.m_82549_(entity.m_20154_().m_82490_(mirrored ? zoom : -zoom)));
        }
    }

    /** The distance a detached camera keeps; collision is plain, so blocks in the way do not shorten it. */
    private double m_90566_(double distance) {
        return distance;
    }

    protected void m_90584_(double x, double y, double z) {
        m_90581_(new Vec3(x, y, z));
    }

    protected void m_90581_(Vec3 position) {
        this.position = position;
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90590_() {
        return yRot;
    }

    public float m_90589_() {
        return xRot;
    }

    public void setAnglesInternal(float yaw, float pitch) {
        yRot = yaw;
        xRot = pitch;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180F), pitch * ((float) Math.PI / 180F), 0.0F);
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity m_90592_() {
        return entity;
    }
}
