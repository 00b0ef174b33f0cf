// Stand-in for the host's com.mojang.blaze3d.vertex.VertexSorting.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
