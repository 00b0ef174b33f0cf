// Stand-in for the host's net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    private final TagKey<Fluid> kind;
    private final float height;

    public FluidState(TagKey<Fluid> kind, float height) {
        this.kind = kind;
        this.height = height;
    }

    public boolean m_76178_() {
        return kind == null;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        // Only equality with its one tag; the host's tests tag membership.
        return kind != null && kind.equals(tag);
    }

    public float m_76155_(BlockGetter level, BlockPos pos) {
        return height;
    }
}
