// Stand-in for the host's net.minecraft.world.level.saveddata.SavedData.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /**
     * Empty here; the host's marks the data dirty so it is saved.
     */
    public void m_77762_() {
    }
}
