// Stand-in for the host's net.minecraft.world.entity.ai.control.BodyRotationControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * Unlike the game, only caps the body-head gap at 75°.
     */
    public void m_8121_() {
        float delta = Mth.m_14177_(mob.f_20885_ - mob.f_20883_);
        if (Math.abs(delta) > 75.0F) mob.f_20883_ += delta - Math.signum(delta) * 75.0F;
    }
}
