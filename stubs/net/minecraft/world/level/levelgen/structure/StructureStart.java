// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructureStart.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public final class StructureStart {
    private final List<StructurePiece> pieces;

    StructureStart(List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public boolean m_73603_() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> m_73602_() {
        return pieces;
    }

    public BoundingBox m_73601_() {
        BoundingBox first = pieces.get(0).m_73547_();
        int x1 = first.m_162395_(), y1 = first.m_162396_(), z1 = first.m_162398_();
        // The top is the first piece's bottom y, where the host's box spans every piece's full
        // height.
        int x2 = first.m_162399_(), y2 = y1, z2 = first.m_162401_();
        for (StructurePiece p : pieces) {
            BoundingBox b = p.m_73547_();
            x1 = Math.min(x1, b.m_162395_());
            y1 = Math.min(y1, b.m_162396_());
            z1 = Math.min(z1, b.m_162398_());
            x2 = Math.max(x2, b.m_162399_());
            z2 = Math.max(z2, b.m_162401_());
        }
        return new BoundingBox(x1, y1, z1, x2, y2, z2);
    }
}
