// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean renderHitBoxes;

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public void m_114473_(boolean value) {
        renderHitBoxes = value;
    }

    public boolean m_114377_() {
        return renderHitBoxes;
    }
}
