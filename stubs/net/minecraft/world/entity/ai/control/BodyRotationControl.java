// Stand-in for the host's net.minecraft.world.entity.ai.control.BodyRotationControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void m_8121_() {
        float delta = ((mob.f_20885_ - mob.f_20883_) % 360.0F + 540.0F) % 360.0F - 180.0F;
        if (Math.abs(delta) > 75.0F) mob.f_20883_ += delta - Math.signum(delta) * 75.0F;
    }
}
