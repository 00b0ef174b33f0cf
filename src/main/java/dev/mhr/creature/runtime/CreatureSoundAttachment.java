/*
 * Implementations return a Vec3 position for the given bone name.
 */
package dev.mhr.creature.runtime;

import net.minecraft.world.phys.Vec3;

public interface CreatureSoundAttachment {
    Vec3 soundBonePosition(String bone);
}
