// Stand-in for the host's net.minecraft.core.SectionPos.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /**
     * Uses the block-position packing here, unlike the game's own section layout.
     */
    public static long m_123209_(int x, int y, int z) {
        return BlockPos.m_121882_(x, y, z);
    }

    public static SectionPos m_123184_(long packed) {
        BlockPos p = BlockPos.m_122022_(packed);
        return new SectionPos(p.m_123341_(), p.m_123342_(), p.m_123343_());
    }

    public int m_123170_() {
        return m_123341_();
    }

    public int m_123206_() {
        return m_123342_();
    }

    public int m_123222_() {
        return m_123343_();
    }
}
