// Stand-in for the host's com.mojang.blaze3d.vertex.VertexFormatElement.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    final int size;

    VertexFormatElement(int size) {
        this.size = size;
    }
}
