// Stand-in for the host's net.minecraft.client.sounds.SoundEngine: plays nothing; keeps the listener where the camera puts it.
package net.minecraft.client.sounds;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class SoundEngine {
    private Vec3 listener = Vec3.f_82478_;

    /** The listener moves to the camera's position. */
    public void m_120270_(Camera camera) {
        listener = camera.m_90583_();
    }
}
