// Stand-in for the host's com.mojang.blaze3d.vertex.BufferVertexConsumer.
package com.mojang.blaze3d.vertex;

public class BufferVertexConsumer {
}
