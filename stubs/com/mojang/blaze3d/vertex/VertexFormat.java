// Stand-in for the host's com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

public class VertexFormat {
    private final ImmutableMap<String, VertexFormatElement> elements;

    public VertexFormat(ImmutableMap<String, VertexFormatElement> elements) {
        this.elements = elements;
    }

    public int m_86020_() {
        int size = 0;
        for (VertexFormatElement e : elements.values()) size += e.size;
        return size;
    }

    /**
     * Unlike the real enum, these modes carry no GL mode or primitive lengths.
     */
    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
