// Stand-in for the host's com.mojang.blaze3d.vertex.VertexBuffer.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
}
